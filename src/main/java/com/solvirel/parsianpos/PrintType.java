/*
 * Holds three public string constants, each valued as its own name.
 */
package com.solvirel.parsianpos;

public class PrintType {
    public static final String receiptBitMap = "receiptBitMap";
    public static final String checkPaper = "checkPaper";
    public static final String printType = "printType";
}
