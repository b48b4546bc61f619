/*
 * Launches a payment in an external app through a VIEW URI and tracks its outcome in static fields
 * shared by all instances. startTransaction refuses while a payment is in progress or an unread
 * result exists; otherwise it builds the request URI and sets isProcessing.
 * PrimumNativeActivity.onNewIntent later calls onSumupResponse, which stores the callback query
 * and sets hasTransaction. getTransactionResult hands that query out once and clears the state so
 * the next payment can start; reset clears everything, and each new instance calls it.
 */
package com.cysavio.primum;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class SumupEPayHelper {
    private static final String TAG = "primum.SumupEPayHelper";

    private static final int TRANSACTION_ERROR_NONE = 0;
    private static final int TRANSACTION_ERROR_BUSY = 1;
    private static final int TRANSACTION_ERROR_BAD_ARGUMENTS = 2;
    private static final int TRANSACTION_ERROR_NO_SUMUP_APP= 3;
    private static final int TRANSACTION_ERROR_EXCEPTION = 4;

    private static final String SUMUP_PAYMENT_PACKAGE = "com.sumup.payment";

    /**
     * Static, so the activity's static callback and every instance share one transaction state.
     */
    private static boolean isProcessing = false;
    private static boolean hasTransaction = false;
    private static String transactionResult = "";
    private static double transactionAmount = 0;


    public SumupEPayHelper() {
        reset();
    }

    public int startTransaction(Context context, String url, String key, String appId, double amount, String currency) {
        int errorCode = TRANSACTION_ERROR_NONE;

        Log.d(TAG, "startTransaction called");
        if (isProcessing || hasTransaction) {
            errorCode = TRANSACTION_ERROR_BUSY;
        } else if ("".equals(url) || "".equals(key) || amount <= 0.0 || "".equals(currency)) {
            errorCode = TRANSACTION_ERROR_BAD_ARGUMENTS;
        } else {
            if(!isSumUpAppInstalled(context, url)){
                return TRANSACTION_ERROR_NO_SUMUP_APP;
            }

            // The amount is formatted with two decimals in the default locale, then commas become
            // dots: 12.5 gives 12.50, or 12,50 in a comma locale and then 12.50. The callback URI
            // brings the response back through onNewIntent.
            String uriToSend = url + "?affiliate-key=" + key +
                    "&app-id=" + appId +
                    "&amount=" + String.format("%.2f", amount).replaceAll(",", ".") +
                    "&currency=" + currency +
                    "&callback=primumsumup://result";


            try {
                Intent iSumupPay = new Intent(Intent.ACTION_VIEW, Uri.parse(uriToSend));
                context.startActivity(iSumupPay);
                // State changes only after the activity starts, so a failed launch leaves the
                // helper free for a retry.
                isProcessing = true;
                transactionAmount = amount;
            } catch (Exception e) {
                Log.e(TAG, "Error on startTransaction "+e.getMessage());
                errorCode = TRANSACTION_ERROR_EXCEPTION;
            }
        }
        return errorCode;
    }

    public static void onSumupResponse(Uri data) {
        Log.d(TAG, "onSumupResponse called");
        String returnParams = "";
        if (data != null) {
            returnParams = data.getQuery();
        }
        transactionResult = returnParams;
        hasTransaction = true;
        isProcessing = false;

        Log.d(TAG, "Transaction Result: " + returnParams);
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public boolean hasTransaction() {
        return hasTransaction;
    }

    /**
     * Reading the result also clears it, so a second call returns an empty string and
     * hasTransaction reports false.
     */
    public String getTransactionResult() {
        String tr = transactionResult;
        transactionResult = "";
        hasTransaction = false;
        isProcessing = false;
        return tr;
    }

    public double getTransactionAmount() {
        return transactionAmount;
    }

    public void reset() {
        hasTransaction = false;
        isProcessing = false;
        transactionResult = "";
        transactionAmount = 0;
    }

    /**
     * Checks that some activity resolves an intent whose action is the payment package name and
     * whose data is the payment URL.
     */
    private boolean isSumUpAppInstalled(Context context, String url){
        Intent iSumUp = new Intent(SUMUP_PAYMENT_PACKAGE, Uri.parse(url));
        PackageManager pm = context.getPackageManager();
        return pm.resolveActivity(iSumUp, 0) != null;
    }
}
