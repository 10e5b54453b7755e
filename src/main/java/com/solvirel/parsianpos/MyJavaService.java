package com.solvirel.parsianpos;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// An IntentService must always have a constructor that calls the super constructor.
// The string supplied is used to name the worker thread, which is important only for debugging.
public class MyJavaService extends IntentService {
    private static final String TAG = "MyJavaService";
    public static int iTotalPay=0;

    public MyJavaService() {
        super("MyJavaService");
    }

    // This method handles the intent received from B4A
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check if the intent is not null and process it
        if (intent != null) {
            // Retrieve the action from the intent
            String Type = intent.getAction();
            // Logs the received action for debugging purposes
            Log.d(TAG, "Received Type: " + Type);
            if("Print".equals(Type)) {
                print(intent);
            } else if ("SendMessage".equals(Type)) {
                String result = "Received data: Hello From Java";
                String imagepath=intent.getStringExtra("imagepath");
                Log.d(TAG, "Received imagepath: " + imagepath);
                // Sends the result back to B4A
                sendResultToB4A(result, Type);
            } else if ("Sale".equals(Type)) {
                String CompanyName=intent.getStringExtra("CompanyName");
                String AMOUNT=intent.getStringExtra("AMOUNT");
                String SignCode=intent.getStringExtra("SignCode");
                String additionalData=intent.getStringExtra("additionalData");
                String result=Sale(CompanyName,AMOUNT,SignCode,additionalData);
                Log.d(TAG, "Received result: " + result);
                sendResultToB4A(result, Type);
            }
        }
    }

    private String Sale(String CompanyName, String AMOUNT, String SignCode, String additionalData) {
        if (CompanyName.equals("")) {
            return "نام شرکت را وارد کنید.";
        } else if(AMOUNT.equals("")) {
            return "مبلغ را وارد کنید.";
        } else {
            try {
                iTotalPay = Integer.parseInt(AMOUNT);
            } catch (NumberFormatException e) {
                return "مبلغ اشتباه است";
            }
            if (!SignCode.equals("") && ((SignCode.length() < 3) | (SignCode.length() > 9)))
                return "طول ساین کد اشتباه است";

            String PaymentType = "CARD";
            if (!PaymentType.equals("") & !PaymentType.toUpperCase().equals("CARD") & !PaymentType.toUpperCase().equals("QR"))
                return "نوع پرداخت باید CARD یا QR باشد. و یا اینکه خالی رها شود.";

            Util.sendTransaction(this, CompanyName,"0", "1", "0", PaymentType, AMOUNT, SignCode, "1", null, additionalData, 0, null);
            return "OK";
        }
    }

    private void print(Intent intent) {
        int connectionType = 0;
        final String imagepath = intent.getStringExtra("imagepath");
        final String CompanyName = intent.getStringExtra("CompanyName");
        Log.d(TAG, "Received imagepath: " + imagepath);
        Log.d(TAG, "Received CompanyName: " + CompanyName);
        try
        {
            // Stream
            InputStream opstream = new FileInputStream(imagepath);

            // create instance from input stream
            Bitmap bmp = BitmapFactory.decodeStream(opstream);
            opstream.close();
            List<Bitmap> listBMP=new ArrayList<Bitmap>();
            listBMP.add(bmp);

            Util.printBitMap(this, CompanyName, listBMP, connectionType, null);
        } catch (IOException ioex)  {
            // The calling app is told why nothing was printed.
            sendResultToB4A(ioex.getMessage(), "Print");
        }
    }

    // A helper method to create an intent and send the result back to B4A
    private void sendResultToB4A(String result, String type) {
        // Create an intent that will be sent back to Basic4Android
        Intent resultIntent = new Intent();
        ComponentName cName = new ComponentName("ir.solvirel.pakhsh", "ir.solvirel.pakhsh.myreceiver");
        resultIntent.setComponent(cName); // Set the target component
        resultIntent.setAction("ACTION_SEND"); // Custom action to identify the response in B4A
        resultIntent.putExtra("type_key", type);
        resultIntent.putExtra("result_key", result); // Add the result to the intent
        // Send the broadcast
        sendBroadcast(resultIntent);
    }

    // Returns the data with a "Processed: " prefix
    private String performSomeTask(String data) {
        return "Processed: " + data;
    }

    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
