package com.fenlalio.smartsdk;

/**
 * Stand-in for the myPOS terminal SDK, which no registry serves: whether the terminal prints a
 * receipt after a payment or refund.
 */
public enum ReceiptPrintMode
{
    AUTOMATICALLY,
    NO_RECEIPT
}
