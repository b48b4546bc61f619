package com.cysavio.primum.integrations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fenlalio.smartsdk.Currency;
import com.fenlalio.smartsdk.MyPOSAPI;
import com.fenlalio.smartsdk.MyPOSPayment;
import com.fenlalio.smartsdk.MyPOSRefund;
import com.fenlalio.smartsdk.ReceiptPrintMode;

import java.util.UUID;

/**
 * Implementation of the MyPOS terminal integration
 */
public class MyPOSHelper extends IntegrationResultRequester
{
    /**
     * Payment and refund go IDLE, then WAITING, then HAS_TRANSACTION, and back to IDLE through
     * getResult. Printing goes IDLE, then WAITING_PRINTER, then HAS_PRINT_RESULT, and back to IDLE
     * through getPrinterStarted. IDLE is 0, so any busy state returned by a start method is
     * nonzero.
     */
    private static final int MYPOS_STATE_IDLE = 0;
    private static final int MYPOS_STATE_WAITING_PAYMENT = 1;
    private static final int MYPOS_STATE_WAITING_REFUND = 2;
    private static final int MYPOS_STATE_WAITING_PRINTER = 3;
    private static final int MYPOS_STATE_HAS_TRANSACTION = 4;
    private static final int MYPOS_STATE_HAS_PRINT_RESULT = 5;

    private int transactionResult;
    private int printerStatus;
    private boolean printingStarted;
    private BroadcastReceiver mReceiver;

    /**
     * Inner class, so it writes the outer helper's fields. It sets the print-result state whatever
     * the current state is, and unregisters itself, so the next print registers it again on the
     * activity passed then.
     */
    public class PrinterResultBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Stores the printer result delivered by the PRINTING_DONE broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Absent extras leave -1 and false.
            printerStatus = intent.getIntExtra("printer_status", -1);
            printingStarted = intent.getBooleanExtra("printing_started", false);
            deviceState = MYPOS_STATE_HAS_PRINT_RESULT;
            context.unregisterReceiver(this);
            mReceiver = null;
        }
    }

    public MyPOSHelper()
    {
        Log.d("primum", "Registering MyPOS helper...");

        // A second instance fails here because the code is taken, so results are never routed to
        // it.
        boolean success = IntegrationController.registerResultRequester(this);
        if (!success)
        {
            Log.w("primum", "MyPOS helper already registered or another registered helper is using the same request code.");
        }

        this.deviceState = MYPOS_STATE_IDLE;
        this.transactionResult = -1;
        this.printerStatus = -1;
        this.printingStarted = false;
    }

    /**
     * Start a new payment process on the MyPOS terminal.
     * @param act Activity reference
     * @param totalPrice total price
     * @param printReceipt print receipt automatically
     * @return success of requesting the payment
     */
    public int startPayment(Activity act, double totalPrice, boolean printReceipt)
    {
        return this.startPayment(act, totalPrice, printReceipt, Currency.EUR);
    }

    /**
     * Start a new payment process on the MyPOS terminal.
     * @param act activity reference
     * @param totalPrice the total price
     * @param printReceipt whether to print receipt automatically
     * @param currency the currency for the transaction
     * @return success of requesting the payment
     */
    public int startPayment(Activity act, double totalPrice, boolean printReceipt, Currency currency)
    {
        // 0 means the request was sent; otherwise the current busy state is returned.
        int result = 0;

        if (this.deviceState != MYPOS_STATE_IDLE)
        {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + this.deviceState + ")");
            result = this.deviceState;
        }
        else
        {
            // Create the call to start the payment process
            MyPOSPayment payment = MyPOSPayment.builder()
                    .productAmount(totalPrice)
                    .currency(currency)
                    .foreignTransactionId(UUID.randomUUID().toString())
                    .build();

            // Each request carries a fresh random UUID as its foreign transaction id. The request
            // code brings the result back through IntegrationController to onResult.
            MyPOSAPI.openPaymentActivity(act, payment, this.getRequestCode(), true,
                    (printReceipt ? ReceiptPrintMode.AUTOMATICALLY : ReceiptPrintMode.NO_RECEIPT));

            // Set only after launching; onResult moves it on when the activity returns.
            this.deviceState = MYPOS_STATE_WAITING_PAYMENT;
        }

        return result;
    }

    /**
     * Start a new refund process on the MyPOS terminal.
     * @param act activity reference
     * @param refundAmount the total price to be returned
     * @param printReceipt whether to print receipt automatically
     * @return success of requesting the refund
     */
    public int startRefund(Activity act, double refundAmount, boolean printReceipt)
    {
        return this.startRefund(act, refundAmount, printReceipt, Currency.EUR);
    }

    /**
     * Start a new refund process on the MyPOS terminal.
     * @param act Activity reference
     * @param refundAmount the total price to be returned
     * @param printReceipt whether to print receipt automatically
     * @param currency the currency for the transaction
     * @return success of requesting the refund
     */
    public int startRefund(Activity act, double refundAmount, boolean printReceipt, Currency currency)
    {
        int result = 0;

        if (this.deviceState != MYPOS_STATE_IDLE)
        {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + this.deviceState + ")");
            result = this.deviceState;
        }
        else
        {
            // Create the call to start the refund process
            MyPOSRefund refund = MyPOSRefund.builder()
                    .refundAmount(refundAmount)
                    .currency(currency)
                    .foreignTransactionId(UUID.randomUUID().toString())
                    .build();

            MyPOSAPI.openRefundActivity(act, refund, this.getRequestCode(), true,
                    (printReceipt ? ReceiptPrintMode.AUTOMATICALLY : ReceiptPrintMode.NO_RECEIPT));

            this.deviceState = MYPOS_STATE_WAITING_REFUND;
        }

        return result;
    }

    /**
     * Request a cancel of the current transaction
     */
    public void cancelTransaction()
    {

        // Resets local state only; nothing is sent to the terminal. A later result arriving in
        // IDLE is logged and dropped.
        if (this.deviceState == MYPOS_STATE_WAITING_PAYMENT || this.deviceState == MYPOS_STATE_WAITING_REFUND)
        {
            this.deviceState = MYPOS_STATE_IDLE;
        }
    }

    /**
     * Get the transaction result
     * @return the result status from MyPOS
     */
    public int getResult()
    {
        // Always resets to IDLE, even if no result arrived; check hasResult first.
        this.deviceState = MYPOS_STATE_IDLE;
        return this.transactionResult;
    }

    /**
     * Check if the helper is ready to provide a result.
     * @return true: result available, false otherwise
     */
    @Override
    public boolean hasResult()
    {
        // True only between onResult and the next getResult.
        return this.deviceState == MYPOS_STATE_HAS_TRANSACTION;
    }

    /**
     * Receive the transaction result from the MyPOS activity.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data)
    {
        // A mismatched code resets to IDLE and abandons any pending operation.
        if (requestCode != this.getRequestCode())
        {
            Log.e("primum", "MyPOS Helper error. Invalid request code received on callback 'onResult'.");
            this.deviceState = MYPOS_STATE_IDLE;
        }
        else
        {
            // Any non-idle state, including waiting for the printer, accepts a transaction result.
            if (this.deviceState == MYPOS_STATE_IDLE)
            {
                Log.e("primum", "MyPOS Helper unexpected call on onResult. POS state is on IDLE state.");
            }
            else
            {
                // A cancelled activity may return no data; that and a missing status extra yield 3.
                this.transactionResult = data == null ? 3 : data.getIntExtra("status", 3);
                Log.i("primum", String.format("Received transaction result %d from API", this.transactionResult));
                this.deviceState = MYPOS_STATE_HAS_TRANSACTION;
            }
        }
    }

    /**
     * Get the request code associated with this helper
     * @return the request code
     */
    @Override
    public int getRequestCode()
    {
        return IntegrationConstants.REQUEST_CODE_MYPOS;
    }

    /**
     * Request to print the last receipt
     * @param act the activity
     * @return success of requesting the print
     */
    public int printLastReceipt(Activity act)
    {
        return printLastReceipt(act, true);
    }

    /**
     * Request to print the last receipt
     * @param act the activity
     * @param customerCopy print the receipt for this customer. Default is true
     * @return success of requesting the print
     */
    public int printLastReceipt(Activity act, boolean customerCopy)
    {
        int result = 0;
        // The filter is used only when the receiver is not yet registered.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.fenlalio.broadcast.PRINTING_DONE");

        // Check device state
        if (this.deviceState != MYPOS_STATE_IDLE)
        {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + this.deviceState + ")");
            result = this.deviceState;
        }
        else
        {
            try {
                // A failed registration clears mReceiver again, so a later print retries it.
                if (mReceiver == null)
                {
                    Log.i("primum", "Registering broadcast receiver for com.fenlalio.broadcast.PRINTING_DONE");
                    mReceiver = new PrinterResultBroadcastReceiver();
                    act.registerReceiver(mReceiver, iFilter);
                }
            } catch (Exception e) {
                // Printing still proceeds. Without a registered receiver no PRINTING_DONE arrives,
                // and the state stays WAITING_PRINTER.
                Log.w("primum", "Registration of broadcast receiver failed. Already registered?");
                mReceiver = null;
            }

            Intent intent = new Intent("com.fenlalio.action.PRINT_LAST_TRANSACTION_RECEIPT");
            intent.putExtra("print_customer_receipt", customerCopy);
            act.sendBroadcast(intent);

            this.deviceState = MYPOS_STATE_WAITING_PRINTER;
        }

        return result;
    }

    /**
     * Request to print a given string passed to this method
     * @param act the activity
     * @param escapedText the text to print (NOTE: internal quotes must be escaped)
     * @return success of requesting the print
     */
    public int printCustom(Activity act, String escapedText)
    {
        int result = 0;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.fenlalio.broadcast.PRINTING_DONE");

        // Check device state
        if (this.deviceState != MYPOS_STATE_IDLE)
        {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + this.deviceState + ")");
            result = this.deviceState;
        }
        else if (escapedText == null)
        {
            Log.e("primum", "MyPOS could not print text. String object is NULL");
            // -1 cannot collide with busy states, which are positive.
            result = -1;
        }
        else
        {
            try {
                if (mReceiver == null)
                {
                    Log.i("primum", "Registering broadcast receiver for com.fenlalio.broadcast.PRINTING_DONE");
                    mReceiver = new PrinterResultBroadcastReceiver();
                    act.registerReceiver(mReceiver, iFilter);
                }
            } catch (Exception e) {
                Log.w("primum", "Registration of broadcast receiver failed. Already registered?");
                mReceiver = null;
            }

            Intent data = new Intent("com.fenlalio.action.PRINT");
            // Text is inserted verbatim inside JSON quotes. An unescaped quote or backslash breaks
            // the array, so pass \" rather than ".
            String jsonPrintArray = "[{\"type\":\"TEXT\",\"text\":\"" + escapedText + "\",\"doubleWidth\":false,\"doubleHeight\":false}]";
            data.putExtra("commands", jsonPrintArray);

            act.sendBroadcast(data);

            this.deviceState = MYPOS_STATE_WAITING_PRINTER;
        }

        return result;
    }

    /**
     * Check if a printer result has been received.
     * @return true: printer result available, false otherwise
     */
    public boolean hasPrinterResult()
    {
        // Becomes true only when a PRINTING_DONE broadcast reaches the receiver.
        return (this.deviceState == MYPOS_STATE_HAS_PRINT_RESULT);
    }

    /**
     * Reading this resets the state to IDLE, so read getPrinterStatus before or after as needed.
     */
    public boolean getPrinterStarted()
    {
        this.deviceState = MYPOS_STATE_IDLE;
        return printingStarted;
    }

    /**
     * Does not change state; stays -1 until a broadcast supplies printer_status.
     */
    public int getPrinterStatus()
    {
        return printerStatus;
    }
}
