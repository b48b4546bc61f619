package com.fenlalio.smartsdk;

import android.os.Bundle;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: a refund, made through builder().
 */
public class MyPOSRefund extends MyPOSRequest
{
    private MyPOSRefund(Bundle extras)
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

        public Builder refundAmount(double refundAmount)
        {
            extras.putDouble("refund_amount", refundAmount);
            return this;
        }

        public MyPOSRefund build()
        {
            return new MyPOSRefund(extras);
        }
    }
}
