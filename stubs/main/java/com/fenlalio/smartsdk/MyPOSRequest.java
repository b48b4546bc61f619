package com.fenlalio.smartsdk;

import android.os.Bundle;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: what a payment and a refund share.
 * Their builders keep the fields as the extras that MyPOSAPI hands to the terminal.
 */
abstract class MyPOSRequest
{
    final Bundle extras;

    MyPOSRequest(Bundle extras)
    {
        this.extras = extras;
    }

    abstract static class Builder<B extends Builder<B>>
    {
        final Bundle extras = new Bundle();

        abstract B self();

        public B currency(Currency currency)
        {
            extras.putString("currency", currency.name());
            return self();
        }

        public B foreignTransactionId(String foreignTransactionId)
        {
            extras.putString("foreign_transaction_id", foreignTransactionId);
            return self();
        }
    }
}
