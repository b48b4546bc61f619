package com.fenlalio.smartsdk;

/**
 * BGN: Bulgarian Lev <br>
 * CHF: Swiss Franc <br>
 * EUR: Euro <br>
 * GBP: British Pound Sterling <br>
 * USD: United States Dollar <br>
 * RON: Romanian Leu <br>
 * HRK: Croatian Kuna <br>
 */
public enum Currency
{
    /**
     * Declaration order fixes each constant's ordinal; reordering changes ordinal() values.
     */
    GBP,
    EUR,
    BGN,
    CHF,
    USD,
    RON,
    HRK
}
