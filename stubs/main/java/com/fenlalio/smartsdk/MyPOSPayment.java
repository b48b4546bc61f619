package com.fenlalio.smartsdk;

import android.os.Bundle;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: a payment, whose fields the
 * builder keeps as the extras that MyPOSAPI hands to the terminal.
 */
public class MyPOSPayment
{
    final Bundle extras;

    private MyPOSPayment(Bundle extras)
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

        public Builder productAmount(double productAmount)
        {
            extras.putDouble("product_amount", productAmount);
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

        public MyPOSPayment build()
        {
            return new MyPOSPayment(extras);
        }
    }
}
