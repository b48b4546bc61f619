package com.fenlalio.smartsdk;

import android.os.Bundle;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: a refund, whose fields the
 * builder keeps as the extras that MyPOSAPI hands to the terminal.
 */
public class MyPOSRefund
{
    final Bundle extras;

    private MyPOSRefund(Bundle extras)
    {
        this.extras = extras;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final Bundle extras = new Bundle();

        public Builder refundAmount(double refundAmount)
        {
            extras.putDouble("refund_amount", refundAmount);
            return this;
        }

        public Builder currency(Currency currency)
        {
            extras.putString("currency", currency.name());
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId)
        {
            extras.putString("foreign_transaction_id", foreignTransactionId);
            return this;
        }

        public MyPOSRefund build()
        {
            return new MyPOSRefund(extras);
        }
    }
}
