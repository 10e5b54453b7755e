package com.solvirel.parsianpos;

/**
 * One reply of the payment app, as MyBroadCast reads it from the broadcast's extras.
 */
public class Response {
    public String compName, ER, MS, TO, SC, BR, CP, PS, MI, RS, TS, TF, GC, _RRN, SN, DT, trxType, CN, TN, AM, BL, RB;
    public String[] GI;

    /**
     * One "Label : value" line for each transaction field that is set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendLine(builder, "TransactionType", trxType);
        appendLine(builder, "CardNumber", CN);
        appendLine(builder, "RRN", _RRN);
        appendLine(builder, "SerialNumber", SN);
        appendLine(builder, "DateTime", DT);
        appendLine(builder, "TerminalNumber", TN);
        appendLine(builder, "Amount", AM);
        appendLine(builder, "Balance", BL);
        appendLine(builder, "RealBalance", RB);
        return builder.toString();
    }

    private static void appendLine(StringBuilder builder, String label, String value) {
        if (value != null)
            builder.append(label).append(" : ").append(value).append("\n");
    }
}
