package com.cysavio.primum.integrations;

import android.content.Intent;

/**
 * A subclass needs a request code unique among registered requesters, since results are routed by
 * that code and duplicates are refused.
 */
public abstract class IntegrationResultRequester
{
    /**
     * Reference to the state the device will be waiting for a callback
     */
    protected int deviceState;

    /**
     * Receive the result for this integration helper.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public abstract void onResult(int requestCode, int resultCode, final Intent data);

    /**
     * Get the request code associated with this helper
     * @return the request code
     */
    public abstract int getRequestCode();

    /**
     * Check if the helper is ready to provide a result.
     * @return true: result available, false otherwise
     */
    public abstract boolean hasResult();

}
