/*
 * Turns a result broadcast into a Response, builds one readable summary and puts it in
 * MainActivity's text view. All extras are read up front, then an if-else chain picks the first
 * one present in a fixed priority order, so only one section is appended after the name and
 * message lines. Card, sale and last-transaction results also write the RRN and a response code
 * into MainActivity's static fields. MainActivity's static views must be set when a broadcast
 * arrives.
 */
package com.solvirel.parsianpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.List;

public class MyBroadCast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AAAAAAAA","******** MyBroadCast ********");
        Response response = new Response();

        response.compName=intent.getStringExtra("CompanyName");
        response.ER = intent.getStringExtra("Error");
        response.MS =intent.getStringExtra("Message");
        response.TO=intent.getStringExtra("TimeOut");
        response.SC=intent.getStringExtra("SwipeCard");
        response.BR=intent.getStringExtra("BarCodeStatus");
        response.CP=intent.getStringExtra("CheckPaper");
        response.PS=intent.getStringExtra("PrintStatus");
        response.MI=intent.getStringExtra("MifareResult");
        response.RS=intent.getStringExtra("ResponseCode");
        response.GI=intent.getStringArrayExtra("GetInfo");
        response.TS=intent.getStringExtra("getLastSaleSuccessfulTrx");
        response.TF=intent.getStringExtra("getLastSaleFailedTrx");
        response.GC=intent.getStringExtra("CardInfo");

        StringBuilder builder = new StringBuilder();
        // Cleared only by the SwipeCard branch, which leaves the result view untouched.
        boolean showDigitalResult=true;
        builder.append("Hi I got your message : \n");
        builder.append("compName : ").append(response.compName).append("\n");
        builder.append("Message : ").append(response.MS).append("\n");
        // The order of this chain is the priority: an intent carrying both Error and PrintStatus
        // shows only the error, because later branches are skipped.
        if(response.ER!=null){
            builder.append("Error : ").append(response.ER);
        }
        else if(response.SC!=null){
            builder.append("SwipeCard : ").append(response.SC);
            showDigitalResult=false;
        }
        else if(response.TO!=null){
            builder.append("TimeOut : ").append(response.TO);
        }
        else if(response.BR!=null){
            builder.append("BarCodeStatus : ").append(response.BR);
        }else if(response.CP!=null){
            builder.append("CheckPaper : ").append(response.CP);
        }else if(response.PS!=null){
            builder.append("PrintStatus : ").append(response.PS);
        }else if(response.GI!=null){
            // GetInfo must hold at least five entries in this order; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            builder.append("MerchantInfo : \n");
            builder.append("merchantName :").append(response.GI[0]).append("\n");
            builder.append("merchantTell :").append(response.GI[1]).append("\n");
            builder.append("terminalID :").append(response.GI[2]).append("\n");
            builder.append("serialNumber :").append(response.GI[3]).append("\n");
            builder.append("modelName :").append(response.GI[4]);
        }else if(response.GC!=null) {
            // A CardListener extra takes precedence over the TNumber, MaskedPAN and MD5PAN set; if
            // those are absent, StringBuilder appends the text "null" for each.
            String CardListener = intent.getStringExtra("CardListener");

            if (CardListener != null) {
                Log.e("AAAAAAAA", "******** CardListener : " + CardListener);
                builder.append("CardInfo : \n");
                builder.append("CardListener :").append(CardListener);
            } else {
                String TNumber = intent.getStringExtra("TNumber");
                String MaskedPAN = intent.getStringExtra("MaskedPAN");
                String MD5PAN = intent.getStringExtra("MD5PAN");

                builder.append("CardInfo : \n");
                builder.append("Terminal Number :").append(TNumber).append("\n");
                builder.append("MaskedPAN :").append(MaskedPAN).append("\n");
                builder.append("MD5PAN :").append(MD5PAN);
            }
        }else if(response.MI!=null){
            // When getMifare returns null, the raw MifareResult string is shown instead.
            List<Mifare> mifares = Mifare.getMifare(response.MI);
            if(mifares !=null) {
                int len = mifares.size();
                builder.append("MifareResult len : ").append(len).append("\n");
                for (int i = 0; i < len; i++) {
                    // An entry is listed only when its auth result is "0" and its read or write
                    // result is "0". The len line still counts every entry, so "len : 3" may be
                    // followed by a single line.
                    if (mifares.get(i).authRetVal.equals("0")
                            && (mifares.get(i).readRetVal.equals("0") | mifares.get(i).writeRetVal.equals("0"))) {
                        builder.append(mifares.get(i).toResultLine()).append("\n");
                    }
                }
            }
            else
                builder.append(response.MI).append("\n");
        }else if(response.RS!=null){
            builder.append("ResponseCode : ").append(response.RS).append("\n");
            // Response code "05" is treated as a QR payment outcome, not a card transaction, and
            // leaves MainActivity's RRN and RS unchanged.
            if(response.RS.equals("05")){
                String ResultQR = intent.getStringExtra("QR_Result");

                // A missing QR_Result appends the cancellation text. Any value other than
                // "success" or "failed" appends nothing after the response code line.
                if(ResultQR!=null) {
                    if (ResultQR.equals("success")) {
                        // Defaults to 0 when QR_AM is absent, so the check below then passes only
                        // if MainActivity.iTotalPay is also 0.
                        int AmountPaid = intent.getIntExtra("QR_AM", 0);
                        response._RRN = intent.getStringExtra("RRN");
                        response.SN = intent.getStringExtra("SerialNumber");
                        response.DT = intent.getStringExtra("DateTime");

                        // The paid amount must equal the amount stored in MainActivity.iTotalPay:
                        // 150000 paid against 150000 shows the reference, serial and date-time
                        // lines; any difference appends the alternative message instead.
                        if (AmountPaid == MainActivity.iTotalPay) {
                            builder.append("پرداخت QR موفق بوده است.").append("\n");
                            builder.append("شماره مرجع : ").append(response._RRN).append("\n");
                            builder.append("شماره سریال : ").append(response.SN).append("\n");
                            builder.append("تاریخ-زمان : ").append(response.DT).append("\n");
                        } else
                            builder.append("عدم تطابق مبلغ پرداختی و مبلغ استعلام شده");
                    } else if (ResultQR.equals("failed"))
                        builder.append("پرداخت QR ناموفق بوده است.");
                }else
                    builder.append("Transaction Cancelled");
            }
            else {
                response.trxType = intent.getStringExtra("TransactionType");
                response.CN = intent.getStringExtra("CardNumber");
                response._RRN = intent.getStringExtra("RRN");
                response.SN = intent.getStringExtra("SerialNumber");
                response.DT = intent.getStringExtra("DateTime");
                response.TN = intent.getStringExtra("TerminalNumber");

                // TransactionType must be present, because a switch on a null String throws
                // NullPointerException. Only Sale, BillPayment and Balance update MainActivity.RRN
                // and MainActivity.RS. Any other type just appends the Response text.
                switch (response.trxType) {
                    case "Sale":
                    case "BillPayment":
                        response.AM = intent.getStringExtra("Amount");
                        MainActivity.RRN = response._RRN;
                        MainActivity.RS = response.RS;
                        break;
                    case "Balance":
                        response.BL = intent.getStringExtra("Balance");
                        response.RB = intent.getStringExtra("RealBalance");
                        MainActivity.RRN = response._RRN;
                        MainActivity.RS = response.RS;
                        break;
                }
                builder.append(response.toString());
            }
        } else if(response.TS!=null){
            // Only a SUCCESS status adds details; any other value leaves just the name and message
            // lines.
            if(response.TS.equals("SUCCESS")) {
                response.CN = intent.getStringExtra("CardNumber");
                response._RRN = intent.getStringExtra("RRN");
                response.AM = intent.getStringExtra("Amount");
                response.SN = intent.getStringExtra("SerialNumber");
                response.DT = intent.getStringExtra("DateTime");
                response.TN = intent.getStringExtra("TerminalNumber");

                // Stores the fixed code "00" here, while the failed-sale branch below stores "99".
                // MainActivity.RS therefore tells which of the two lookups ran last.
                MainActivity.RRN = response._RRN;
                MainActivity.RS = "00";
                builder.append(response.toString());
            }
        }else if(response.TF!=null){
            if(response.TF.equals("SUCCESS")) {
                response.CN = intent.getStringExtra("CardNumber");
                response._RRN = intent.getStringExtra("RRN");
                response.AM = intent.getStringExtra("Amount");
                response.SN = intent.getStringExtra("SerialNumber");
                response.DT = intent.getStringExtra("DateTime");
                response.TN = intent.getStringExtra("TerminalNumber");

                MainActivity.RRN = response._RRN;
                MainActivity.RS = "99";
                builder.append(response.toString());
            }
        }
        // Logged for every broadcast, including SwipeCard results that are not displayed.
        Log.e("AAAAAAAA","******** response : "+response.toString());

        // Hides MainActivity.sc and shows scTxt with the summary. A null static view here throws
        // NullPointerException.
        if(showDigitalResult){
            MainActivity.sc.setVisibility(View.GONE);
            MainActivity.txt.setText(builder.toString());
            MainActivity.scTxt.setVisibility(View.VISIBLE);
        }

    }
}
