/*
 * Drives a test screen that sends payment-terminal requests, built from form fields, to another
 * app over one of two transports. onCreate binds the views and wires the option checkboxes that
 * produce three "0"/"1" flag strings. It also wires two mutually exclusive transport boxes: one
 * registers a broadcast receiver for an intent action, the other starts a foreground service in
 * another package and opens a ClientWebSocket to a loopback port. Each click handler first asks
 * checkConnectionType for 0, 1 or -1 and stops on -1. It then validates only the fields it needs
 * and makes one Util call, passing the connection type and the current clientWebSocket. A
 * launching intent with the Sale action pre-fills company name, amount and additional data.
 */
package com.solvirel.parsianpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are shared between the listeners set up in onCreate and the click handlers. The three
 * flag strings mirror the option boxes and are passed to Util, while clientWebSocket and
 * myBroadCast hold whichever transport was last chosen.
 */
public class MainActivity extends BootActivity {

    /**
     * These views are static, so each onCreate overwrites them with the views of the newest
     * instance of this activity.
     */
    public static ScrollView sc, scTxt;
    public static TextView txt;
    public EditText txtAmount, txtSC, txtPaymentType, txtID, txtGovID, txtCompanyName, txtAdditionalData, blNum, blValue, keyA, keyB;
    public CheckBox autoAdvRvs, needPrint, needCustomerPrint, intentChBox, webScChBox;
    /**
     * Set from the parsed amount by the three sale handlers just before the request is sent. It
     * keeps its previous value when the amount fails to parse, because those handlers return
     * first.
     */
    public static int iTotalPay = 0;
    public static String RRN = "";
    public static String RS = "";
    private static boolean flashOff = true;
    /**
     * Overwritten from txtCompanyName at the start of every handler that needs it, so it always
     * holds the text read by the most recent request.
     */
    private String CompanyName;
    /**
     * Stays null until the websocket box is ticked. Every Util call receives it, including calls
     * made while the intent transport is selected.
     */
    private ClientWebSocket clientWebSocket = null;
    private MyBroadCast myBroadCast;
    /**
     * These defaults ("1", "1", "0") are the same values the txt click listener restores, so the
     * flags and the boxes start and reset in agreement.
     */
    private String autoAdvRvsFlag = "1";
    private String needPrintFlag = "1";
    private String needCustomerPrintFlag = "0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView txtAppVer = findViewById(R.id.txtAppVer);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The tag records, as a Boolean, whether this app's version code is at least 90; for
            // example, a version code of 89 is tagged false.
            txtAppVer.setText("نسخه : " + packageInfo.versionName);
            txtAppVer.setTag(packageInfo.versionCode >= 90);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AAAAA", "******* PackageManager : " + e.getMessage());
        }
        sc = findViewById(R.id.sc);
        scTxt = findViewById(R.id.scTxt);
        txt = findViewById(R.id.txt);
        // This listener reads autoAdvRvs and the other option boxes, which are assigned further
        // down. That works because it only runs on a click, after onCreate has finished. Each
        // click shows sc, hides scTxt, and returns all three boxes and their flags to the
        // defaults.
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sc.setVisibility(View.VISIBLE);
                autoAdvRvs.setEnabled(true);
                needPrint.setEnabled(true);
                needCustomerPrint.setEnabled(true);
                autoAdvRvs.setChecked(true);
                needPrint.setChecked(true);
                needCustomerPrint.setChecked(false);
                autoAdvRvsFlag = "1";
                needPrintFlag = "1";
                needCustomerPrintFlag = "0";
                scTxt.setVisibility(View.GONE);
            }
        });

        autoAdvRvs = findViewById(R.id.autoAdvRvs);
        needPrint = findViewById(R.id.needPrint);
        needCustomerPrint = findViewById(R.id.needCustomerPrint);

        // Unticking auto advice/reverse forces both print options off and disabled and sets all
        // three flags to "0", so a request can never carry a print flag of "1" while this flag is
        // "0".
        autoAdvRvs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checking only re-enables print. needPrint stays unchecked and its flag stays
                // "0" until it is tapped itself, and customer print stays disabled until then.
                if (autoAdvRvs.isChecked()) {
                    autoAdvRvsFlag = "1";
                    needPrint.setEnabled(true);
                    needCustomerPrint.setEnabled(needPrint.isChecked());
                } else {
                    needPrint.setEnabled(false);
                    needPrint.setChecked(false);
                    needCustomerPrint.setEnabled(false);
                    needCustomerPrint.setChecked(false);
                    autoAdvRvsFlag = "0";
                    needPrintFlag = "0";
                    needCustomerPrintFlag = "0";
                }
            }
        });

        // Unticking print also unticks and disables customer print and sets both flags to "0".
        // Ticking print enables customer print but leaves it unticked, so the customer copy must
        // be chosen again.
        needPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needPrint.isChecked()) {
                    needPrintFlag = "1";
                    needCustomerPrint.setEnabled(true);
                    needCustomerPrint.setChecked(false);
                } else {
                    needPrintFlag = "0";
                    needCustomerPrintFlag = "0";
                    needCustomerPrint.setChecked(false);
                    needCustomerPrint.setEnabled(false);
                }
            }
        });

        needCustomerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer-print flag simply follows this box's checked state, and the box can
                // only be tapped while print is ticked.
                if (needCustomerPrint.isChecked())
                    needCustomerPrintFlag = "1";
                else
                    needCustomerPrintFlag = "0";
            }
        });

        txtCompanyName = findViewById(R.id.txtCompanyName);
        txtAmount = findViewById(R.id.txtAmount);
        txtSC = findViewById(R.id.txtSC);
        txtPaymentType = findViewById(R.id.txtPaymentType);
        txtID = findViewById(R.id.txtID);
        txtGovID = findViewById(R.id.txtGovID);
        txtAdditionalData = findViewById(R.id.txtAdditionalData);
        blNum = findViewById(R.id.blNum);
        blValue = findViewById(R.id.blValue);
        keyA = findViewById(R.id.keyA);
        keyB = findViewById(R.id.keyB);
        // Each of the four long-click listeners fills its field with a fixed sample value.
        // Returning false leaves the long press unconsumed, so the EditText's own long-press
        // handling still follows.
        blNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                blNum.setText("23");
                return false;
            }
        });
        blValue.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This sample is 32 characters long, the same width that
                // onClickTestMIFARECardWrite pads block values to, so it is sent without padding.
                blValue.setText("AAAAAAAAAAAAFF078000BBBBBBBBBBBB");
                return false;
            }
        });
        keyA.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                keyA.setText("FFFFFFFFFFFF");
                return false;
            }
        });
        keyB.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                keyB.setText("FFFFFFFFFFFF");
                return false;
            }
        });
        intentChBox = findViewById(R.id.intentChBox);
        webScChBox = findViewById(R.id.webScChBox);

        // The two transport boxes are kept mutually exclusive. Ticking one box unticks the other
        // with setChecked, which does not fire its OnClickListener; unticking one box clicks the
        // other, so the transport that becomes chosen runs its own setup code.
        intentChBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the intent transport closes any open websocket client and registers a
                // new receiver for the broadcast action. The reference is kept so the websocket
                // box and onDestroy can unregister it.
                if (intentChBox.isChecked()) {
                    if (clientWebSocket != null)
                        clientWebSocket.close();

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.normebex.ThirdCompany");
                    myBroadCast = new MyBroadCast();
                    registerReceiver(myBroadCast, intentFilter);
                }
                if (intentChBox.isChecked())
                    webScChBox.setChecked(false);
                else
                    webScChBox.performClick();
            }
        });

        webScChBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webScChBox.isChecked()) {
                    if (myBroadCast != null) {
                        // The field is cleared right after unregistering, so neither a later tick
                        // of this box nor onDestroy unregisters the same receiver a second time.
                        unregisterReceiver(myBroadCast);
                        myBroadCast = null;
                    }

                    try {
                        Intent intent = new Intent();
                        // The service is started with an explicit component, which addresses one
                        // service class in another package, before the client is created.
                        ComponentName cName = new ComponentName("com.normebex.websocket", "com.normebex.websocket.WebSocketService");
                        intent.setComponent(cName);
                        startForegroundService(intent);
                        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                        // The client connects to the loopback address, so the service it talks to
                        // must be listening on port 1372 of this same device.
                        URI uri = new URI("ws://127.0.0.1:1372/");
                        clientWebSocket = new ClientWebSocket(uri);
                        // The client receives the activity before connect(), so its callbacks have it.
                        clientWebSocket.activity = MainActivity.this;
                        clientWebSocket.connect();
                    } catch (URISyntaxException e) {
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                if (webScChBox.isChecked())
                    intentChBox.setChecked(false);
                else
                    intentChBox.performClick();
            }
        });

        // Only the Sale action pre-fills the form; a launch with any other action leaves the
        // fields as the layout defines them. The extras are read by their string keys, and a
        // missing extra comes back as null.
        Intent intent = getIntent();
        String Type = intent.getAction();
        if ("com.solvirel.parsianpos.Sale".equals(Type)) {
            Log.d("Intent from B4a", "Received Type: " + Type);
            String CompanyName = intent.getStringExtra("CompanyName");
            String AMOUNT = intent.getStringExtra("AMOUNT");
            intent.getStringExtra("SignCode");
            String additionalData = intent.getStringExtra("additionalData");
            txtCompanyName.setText(CompanyName);
            txtAmount.setText(AMOUNT);
            txtAdditionalData.setText(additionalData);
        }
    }

    /**
     * Sends the result and its type as two string extras in an explicit broadcast with action
     * ACTION_SEND. Because the intent names one receiver class in another package, only that
     * component gets the broadcast.
     */
    private void sendResultToB4A(String result, String type) {
        Intent resultIntent = new Intent();
        ComponentName cName = new ComponentName("ir.solvirel.pakhsh", "ir.solvirel.pakhsh.myreceiver");
        resultIntent.setComponent(cName);
        resultIntent.setAction("ACTION_SEND");
        resultIntent.putExtra("type_key", type);
        resultIntent.putExtra("result_key", result);
        sendBroadcast(resultIntent);
    }

    /**
     * Returns 0 for the intent transport, 1 for the websocket transport and -1 when neither is
     * ticked. If both were ticked, the intent check runs first and wins. Every handler passes this
     * number on as connectionType.
     */
    private int checkConnectionType(){
        if (intentChBox.isChecked())
            return 0;
        else if (webScChBox.isChecked())
            return 1;
        else
            return -1;
    }
    /**
     * Checks run in a fixed order: transport, company name, non-empty amount, integer parse,
     * sign-code length, payment type. Each of the first five stops at its own toast when it fails.
     * The amount goes out as the original text, not the parsed int, so "0050" is sent as "0050"
     * while iTotalPay holds 50.
     */
    public void onClickSale(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        String AMOUNT = txtAmount.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else if (AMOUNT.equals(""))
            Toast.makeText(this, "مبلغ را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            // AMOUNT must parse as an int. Text with non-digits, or a value above 2147483647,
            // is refused.
            try {
                iTotalPay = Integer.parseInt(AMOUNT);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "مبلغ اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            String SignCode = txtSC.getText().toString();
            // An empty sign code is allowed. Otherwise the length must be 3 to 9, so "12" and a
            // 10-character code are refused while "123" passes.
            if (!SignCode.equals("") && (SignCode.length() < 3 | SignCode.length() > 9)) {
                Toast.makeText(this, "طول ساین کد اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            String PaymentType = txtPaymentType.getText().toString();
            // CARD and QR match in any letter case because the text is upper-cased first, so "qr"
            // passes, and an empty field passes too.
            if (PaymentType != null && !PaymentType.equals("") & !PaymentType.toUpperCase().equals("CARD") & !PaymentType.toUpperCase().equals("QR")) {
                Toast.makeText(this, "نوع پرداخت باید CARD یا QR باشد. و یا اینکه خالی رها شود.", Toast.LENGTH_LONG).show();
            }
            String additionalData = txtAdditionalData.getText().toString();
            // The two nulls fill the sale-ID and government-ID slots, which onClickSaleByID and
            // onClickGovSale fill instead.
            Util.sendTransaction(this, CompanyName, autoAdvRvsFlag, needPrintFlag, needCustomerPrintFlag, PaymentType, AMOUNT, SignCode, null, null, additionalData, connectionType, clientWebSocket);
        }
    }

    /**
     * Same checks and call as onClickSale, plus a required non-empty ID, which is passed in the
     * sale-ID slot.
     */
    public void onClickSaleByID(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        String AMOUNT = txtAmount.getText().toString();
        String SaleID = txtID.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else if (AMOUNT.equals(""))
            Toast.makeText(this, "مبلغ را وارد کنید.", Toast.LENGTH_LONG).show();
        else if (SaleID.equals(""))
            Toast.makeText(this, "شناسه را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            try {
                iTotalPay = Integer.parseInt(AMOUNT);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "مبلغ اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            String SignCode = txtSC.getText().toString();
            if (!SignCode.equals("") && (SignCode.length() < 3 | SignCode.length() > 9)) {
                Toast.makeText(this, "طول ساین کد اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            String PaymentType = txtPaymentType.getText().toString();
            if (PaymentType != null && !PaymentType.equals("") & !PaymentType.toUpperCase().equals("CARD") & !PaymentType.toUpperCase().equals("QR")) {
                Toast.makeText(this, "نوع پرداخت باید CARD یا QR باشد. و یا اینکه خالی رها شود.", Toast.LENGTH_LONG).show();
            }
            String additionalData = txtAdditionalData.getText().toString();
            Util.sendTransaction(this, CompanyName, autoAdvRvsFlag, needPrintFlag, needCustomerPrintFlag, PaymentType, AMOUNT, SignCode, SaleID, null, additionalData, connectionType, clientWebSocket);
        }
    }

    /**
     * Same checks and call as onClickSale, plus a required non-empty government ID, which is
     * passed in the slot after the sale-ID slot.
     */
    public void onClickGovSale(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        String AMOUNT = txtAmount.getText().toString();
        String govID = txtGovID.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else if (AMOUNT.equals(""))
            Toast.makeText(this, "مبلغ را وارد کنید.", Toast.LENGTH_LONG).show();
        else if (govID.equals(""))
            Toast.makeText(this, "شناسه دولتی را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            try {
                iTotalPay = Integer.parseInt(AMOUNT);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "مبلغ اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            String SignCode = txtSC.getText().toString();
            if (!SignCode.equals("") && (SignCode.length() < 3 | SignCode.length() > 9)) {
                Toast.makeText(this, "طول ساین کد اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            String PaymentType = txtPaymentType.getText().toString();
            if (PaymentType != null && !PaymentType.equals("") & !PaymentType.toUpperCase().equals("CARD") & !PaymentType.toUpperCase().equals("QR")) {
                Toast.makeText(this, "نوع پرداخت باید CARD یا QR باشد. و یا اینکه خالی رها شود.", Toast.LENGTH_LONG).show();
            }
            String additionalData = txtAdditionalData.getText().toString();
            Util.sendTransaction(this, CompanyName, autoAdvRvsFlag, needPrintFlag, needCustomerPrintFlag, PaymentType, AMOUNT, SignCode, null, govID, additionalData, connectionType, clientWebSocket);
        }
    }

    /**
     * One handler serves two buttons and picks the request kind from the clicked view's id. For
     * any other id, trx stays "" and is still sent.
     */
    public void onClickSendAdviceReverse(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            String trx = "";
            if (view.getId() == R.id.btnAdvice) {
                trx = "Advice";
            } else if (view.getId() == R.id.btnReverse) {
                trx = "Reverse";
            }
            // Only the two print flags are passed here; autoAdvRvsFlag is not part of this
            // request.
            Util.sendAdvRvs(this, CompanyName, trx, needPrintFlag, needCustomerPrintFlag, connectionType, clientWebSocket);
        }
    }

    /**
     * Needs only a company name. The payment type goes through the same CARD/QR/empty check as the
     * sale handlers and is passed along.
     */
    public void onClickBalance(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            String PaymentType = txtPaymentType.getText().toString();
            if (PaymentType != null && !PaymentType.equals("") & !PaymentType.toUpperCase().equals("CARD") & !PaymentType.toUpperCase().equals("QR")) {
                Toast.makeText(this, "نوع پرداخت باید CARD یا QR باشد. و یا اینکه خالی رها شود.", Toast.LENGTH_LONG).show();
            }
            Util.balance(this, CompanyName, PaymentType, connectionType, clientWebSocket);
        }
    }

    /**
     * Works only when the installed package looked up here has a version code above 79, so 80 is
     * the first accepted value. If the package is not installed, getPackageInfo throws
     * NameNotFoundException, which the general catch turns into a toast of its message.
     */
    public void onClickGetLastSuccessfulSale(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.normebex.smartpos", 0);
            if (packageInfo.versionCode > 79) {
                CompanyName = txtCompanyName.getText().toString();
                if (CompanyName.equals(""))
                    Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
                else {
                    Util.getLastTransactionSuccessful(this, CompanyName, connectionType, clientWebSocket);
                }
            } else {
                Toast.makeText(this, "این قابلیت برای نسخه پرداخت های بعد از 1.3.7 دردسترس است.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same version gate and company check as onClickGetLastSuccessfulSale, but asks Util for the
     * last failed transaction.
     */
    public void onClickGetLastFailedSale(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.normebex.smartpos", 0);
            if (packageInfo.versionCode > 79) {
                CompanyName = txtCompanyName.getText().toString();
                if (CompanyName.equals(""))
                    Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
                else {
                    Util.getLastTransactionFailed(this, CompanyName, connectionType, clientWebSocket);
                }
            } else {
                Toast.makeText(this, "این قابلیت برای نسخه پرداخت های بعد از 1.3.7 دردسترس است.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    public void onClickPrintBitMap(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            try {
                // The image is read from a fixed path on shared storage. A missing file, or one
                // that can't be saved for printing, raises an IOException, whose message is shown.
                InputStream is = new FileInputStream("/storage/emulated/0/1.jpg");
                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image, and in that case the list holds four nulls.
                Bitmap bitMap = BitmapFactory.decodeStream(is);
                is.close();
                // The list holds four references to the same decoded bitmap, so one image is
                // passed to Util.printBitMap four times.
                List<Bitmap> bitMapList = new ArrayList<>();
                bitMapList.add(bitMap);
                bitMapList.add(bitMap);
                bitMapList.add(bitMap);
                bitMapList.add(bitMap);
                Util.printBitMap(this, CompanyName, bitMapList, connectionType, clientWebSocket);
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Needs only the transport and a company name before asking Util to check the printer paper.
     */
    public void onClickCheckPaper(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            Util.checkPaper(this, CompanyName, connectionType, clientWebSocket);
        }
    }

    /**
     * Needs only the transport and a company name before asking Util to read a barcode.
     */
    public void onClickBarCode(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals(""))
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        else {
            Util.readBarCode(this, CompanyName, connectionType, clientWebSocket);
        }
    }

    /**
     * Each required field is checked in order, and the method returns at the first empty one with
     * its own toast. A read needs no block value. It sends a single Mifare entry with opTyp "1",
     * while the write handler uses "2".
     */
    public void onClickTestMIFARECardRead(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals("")) {
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        String _blNum = blNum.getText().toString();
        if (_blNum.equals("")) {
            Toast.makeText(this, "شماره بلاک را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        String _keyA = keyA.getText().toString();
        if (_keyA.equals("")) {
            Toast.makeText(this, "کلیدA را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        String _keyB = keyB.getText().toString();
        if (_keyB.equals("")) {
            Toast.makeText(this, "کلیدB را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        List<Mifare> mifareList = new ArrayList<>();
        Mifare rMifare = new Mifare();
        rMifare.keyA = _keyA;
        rMifare.keyB = _keyB;
        rMifare.blNum = _blNum;
        rMifare.opTyp = "1";
        mifareList.add(rMifare);
        // The prompt to present the card is shown before the request is sent.
        Toast.makeText(this, "کارت خود را بالای دستگاه قرار دهید.", Toast.LENGTH_LONG).show();
        Util.readWriteMifareCard(this, CompanyName, mifareList, connectionType, clientWebSocket);
    }

    /**
     * Uses the same field checks as the read handler, then builds one write entry with opTyp "2"
     * carrying the padded block value. An empty value field shows a toast and sends nothing.
     */
    public void onClickTestMIFARECardWrite(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals("")) {
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        String _blNum = blNum.getText().toString();
        if (_blNum.equals("")) {
            Toast.makeText(this, "شماره بلاک را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        String _keyA = keyA.getText().toString();
        if (_keyA.equals("")) {
            Toast.makeText(this, "کلیدA را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        String _keyB = keyB.getText().toString();
        if (_keyB.equals("")) {
            Toast.makeText(this, "کلیدB را وارد کنید.", Toast.LENGTH_LONG).show();
            return;
        }

        List<Mifare> mifareList = new ArrayList<>();

        String _blValue = blValue.getText().toString();
        if (!_blValue.equals("")) {
            int _len = _blValue.length();
            // The value is padded on the left with zeros to 32 characters. For example, "FF"
            // (length 2) gets 30 zeros. A value already 32 characters or longer makes the loop run
            // zero times and is sent unchanged.
            for (int i = 0; i < 32 - _len; i++) {
                _blValue = "0" + _blValue;
            }
            Mifare wMifare = new Mifare();
            wMifare.keyA = _keyA;
            wMifare.keyB = _keyB;
            wMifare.blNum = _blNum;
            wMifare.opTyp = "2";
            wMifare.data = _blValue;
            mifareList.add(wMifare);
            Toast.makeText(this, "کارت خود را بالای دستگاه قرار دهید.", Toast.LENGTH_LONG).show();
            Util.readWriteMifareCard(this, CompanyName, mifareList, connectionType, clientWebSocket);
        } else
            Toast.makeText(this, "مقدار مورد نظر جهت نوشتن روی کارت را وارد کنید.", Toast.LENGTH_LONG).show();
    }

    /**
     * Needs only the transport and a company name before asking Util for information through the
     * chosen connection.
     */
    public void onClickGetInfo(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals("")) {
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        } else {
            Util.getInfo(this, CompanyName, connectionType, clientWebSocket);
        }
    }

    /**
     * A toast prompting the user to swipe a card is shown first, then Util is asked for the card's
     * details.
     */
    public void onClickGetCardInfo(View view) {
        int connectionType = checkConnectionType();
        if(connectionType == -1){
            Toast.makeText(this, "نوع ارتباط را مشخص کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        CompanyName = txtCompanyName.getText().toString();
        if (CompanyName.equals("")) {
            Toast.makeText(this, "نام شرکت را وارد کنید.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "لطفا کارت بکشید.", Toast.LENGTH_LONG).show();
            Util.getCardInfo(this, CompanyName, connectionType, clientWebSocket);
        }
    }

    /**
     * Alternates between Util.openFlash and Util.closeFlash. Because flashOff starts true, the
     * first press in a fresh process calls openFlash.
     */
    public void onClickTurnOnOFF(View view) {
        // flashOff is static, so the on/off position is shared by every instance of this activity.
        if (flashOff) {
            Util.openFlash();
            flashOff = false;
        } else {
            Util.closeFlash();
            flashOff = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if it is still held. The websocket box clears the
        // reference when it unregisters. The websocket client, if any, is closed.
        if (myBroadCast != null)
            unregisterReceiver(myBroadCast);
        if (clientWebSocket != null)
            clientWebSocket.close();
    }
}
