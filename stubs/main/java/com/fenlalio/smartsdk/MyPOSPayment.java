package com.fenlalio.smartsdk;

import android.os.Bundle;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: a payment, made through builder().
 */
public class MyPOSPayment extends MyPOSRequest
{
    private MyPOSPayment(Bundle extras)
    {
        super(extras);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder extends MyPOSRequest.Builder<Builder>
    {
        @Override
        Builder self()
        {
            return this;
        }

        public Builder productAmount(double productAmount)
        {
            extras.putDouble("product_amount", productAmount);
            return this;
        }

        public MyPOSPayment build()
        {
            return new MyPOSPayment(extras);
        }
    }
}
