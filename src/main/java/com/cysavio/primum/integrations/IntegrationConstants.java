/*
 * Request codes that tell integration helpers' activity results apart when the controller matches
 * them.
 */
package com.cysavio.primum.integrations;

public class IntegrationConstants
{
    /**
     * Helper codes count up from this base: SumUp gets 0x10000 and MyPOS gets 0x10001.
     */
    public static final int REQUEST_CODE_HELPERS_BASE  = 0x10000;
    public static final int REQUEST_CODE_SUMUP         = REQUEST_CODE_HELPERS_BASE;
    public static final int REQUEST_CODE_MYPOS         = REQUEST_CODE_HELPERS_BASE + 1;
}
