package com.fenlalio.smartsdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: it starts the terminal's payment
 * or refund activity for result, with the request's fields and the call's options as extras. The
 * terminal answers through the caller's onActivityResult.
 */
public class MyPOSAPI
{
    private static final String ACTION_PAYMENT = "com.fenlalio.action.PAYMENT";
    private static final String ACTION_REFUND = "com.fenlalio.action.REFUND";

    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode,
                                           boolean option, ReceiptPrintMode printMode)
    {
        open(activity, ACTION_PAYMENT, payment, requestCode, option, printMode);
    }

    public static void openRefundActivity(Activity activity, MyPOSRefund refund, int requestCode,
                                          boolean option, ReceiptPrintMode printMode)
    {
        open(activity, ACTION_REFUND, refund, requestCode, option, printMode);
    }

    private static void open(Activity activity, String action, MyPOSRequest request, int requestCode,
                             boolean option, ReceiptPrintMode printMode)
    {
        Intent intent = new Intent(action);
        intent.putExtras(request.extras);
        intent.putExtra("option", option);
        intent.putExtra("receipt_print_mode", printMode.name());
        activity.startActivityForResult(intent, requestCode);
    }
}
