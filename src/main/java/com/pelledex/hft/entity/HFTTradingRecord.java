/*
 * Holds an NFC result code and result data as package-private strings.
 */
package com.pelledex.hft.entity;

public class HFTTradingRecord {
    String nfcResultCode;
    String nfcResultData;
}
