/*
 * Builds point-of-sale requests (sale, reversal or advice, balance, receipt printing,
 * last-transaction queries, paper check, barcode, Mifare card, merchant and card info) and hands
 * each one to the payment app or to a socket peer. On the intent path, the three transaction
 * methods start an activity by action string, while the others start a foreground service named by
 * an explicit component. On the socket path, each request becomes one JSON text holding
 * CompanyName and a RequestType. The only shared state is the static camera, so openFlash must run
 * before closeFlash.
 */
package com.solvirel.parsianpos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that send each POS request one of two ways: when connectionType is 0, as an
 * Android intent to the "com.normebex.smartpos" app; for any other value, as a JSON text message over
 * the given ClientWebSocket. clientWebSocket is used only in the non-zero branch.
 */
public class Util {

    // The camera that openFlash holds while the torch is on; closeFlash turns it off and releases it.
    private static Camera camera;



    /**
     * Both branches carry the amount, payment type, auto-advice flag and company name. The intent
     * branch also carries the two print flags and additionalData, and simply leaves out an
     * optional code that fails its check. The JSON branch always sends SC, ID and GovID, using ""
     * for a value that is null or fails its check.
     */
    public static void sendTransaction(Context context, String CompanyName, String AutoAdvRvs, String NeedPrint, String NeedCustomerPrint, String PaymentType, String AMOUNT, String SignCode, String SaleID, String GovID, String additionalData, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){
            // An implicit intent built from an action string, so startActivity is resolved to
            // whichever activity declares that action.
            Intent mIntent = new Intent("com.normebex.smartpos.cpsdk");

            mIntent.putExtra("transactionType", "Sale");
            mIntent.putExtra("AutoAdvRvs", AutoAdvRvs);
            mIntent.putExtra("NeedPrint", NeedPrint);
            mIntent.putExtra("NeedCustomerPrint", NeedCustomerPrint);
            mIntent.putExtra("CompanyName", CompanyName);
            mIntent.putExtra("AM", AMOUNT);

            // Both null and "" skip the extra, so the receiver sees no AdditionalData key at all.
            if (additionalData != null && !additionalData.equals(""))
                mIntent.putExtra("AdditionalData", additionalData);
            // Accepted lengths are 3 to 9 inclusive: "12" is dropped and "1234" is sent; the
            // single & still tests both bounds correctly because both sides are plain booleans.
            if (SignCode != null)
                if (SignCode.length() >= 3 & SignCode.length() <= 9)
                    mIntent.putExtra("SC", SignCode);
            // Any SaleID up to 30 characters passes, including the empty string.
            if (SaleID != null)
                if (SaleID.length() <= 30)
                    mIntent.putExtra("ID", SaleID);
            // GovID must be exactly 30 characters; 29 or 31 drops it.
            if (GovID != null)
                if (GovID.length() == 30)
                    mIntent.putExtra("GovID", GovID);
            // PaymentType must be non-null, since toUpperCase is called on it; "card" becomes
            // "CARD".
            mIntent.putExtra("paymentType", PaymentType.toUpperCase());
            // A service, such as MyJavaService, can start an activity only in a new task.
            if (!(context instanceof Activity))
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If no installed activity handles the action, startActivity throws
            // ActivityNotFoundException to the caller.
            context.startActivity(mIntent);

        }else {
            // A JSONException is only printed, and in that case nothing is sent.
            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "Sale");
                mJsonObject.put("paymentType", PaymentType.toUpperCase());
                mJsonObject.put("AM", AMOUNT);
                mJsonObject.put("AutoAdvRvs", AutoAdvRvs);


                // Unlike the intent branch, the message keeps a fixed key set, with SC present
                // even when empty.
                if (SignCode != null){
                    if (SignCode.length() >= 3 & SignCode.length() <= 9)
                        mJsonObject.put("SC", SignCode);
                    else
                        mJsonObject.put("SC", "");
                }else
                    mJsonObject.put("SC", "");

                if (SaleID != null) {
                    if (SaleID.length() <= 30)
                        mJsonObject.put("ID", SaleID);
                    else
                        mJsonObject.put("ID", "");
                }else
                    mJsonObject.put("ID", "");

                if (GovID != null){
                    if (GovID.length() == 30)
                        mJsonObject.put("GovID", GovID);
                    else
                        mJsonObject.put("GovID", "");
                }else
                    mJsonObject.put("GovID", "");


                // The whole request, amount included, is written to the log at error level under
                // this tag.
                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                // clientWebSocket must be non-null on this path.
                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * trxType is passed through unchanged, as transactionType on the intent and as RequestType in
     * JSON. The print flags travel only on the intent, and unlike sendTransaction no new-task flag
     * is added here.
     */
    public static void sendAdvRvs(Context context, String CompanyName, String trxType, String NeedPrint, String NeedCustomerPrint, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){
            Intent mIntent = new Intent("com.normebex.smartpos.cpsdk");

            mIntent.putExtra("transactionType", trxType);
            mIntent.putExtra("CompanyName", CompanyName);
            mIntent.putExtra("NeedPrint", NeedPrint);
            mIntent.putExtra("NeedCustomerPrint", NeedCustomerPrint);

            context.startActivity(mIntent);

        }else {
            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", trxType);

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends a balance request. In both branches PaymentType is upper-cased, so it must not be
     * null.
     */
    public static void balance(Context context, String CompanyName, String PaymentType, int connectionType, ClientWebSocket clientWebSocket) {

        if (connectionType == 0){

            Intent mIntent = new Intent("com.normebex.smartpos.cpsdk");
            mIntent.putExtra("transactionType", "Balance");
            mIntent.putExtra("CompanyName", CompanyName);
            mIntent.putExtra("paymentType", PaymentType.toUpperCase());
            context.startActivity(mIntent);

        }else {
            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "Balance");
                mJsonObject.put("paymentType", PaymentType.toUpperCase());

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Both branches print the caller's bitmaps. The intent branch saves them for the payment app,
     * and throws IOException when they can't be saved; the socket branch sends one message each.
     */
    public static void printBitMap(Context context, String CompanyName, List<Bitmap> bitMapList, int connectionType, ClientWebSocket clientWebSocket) throws IOException {


        // saveFile runs first so the image files already exist when the service is started. If
        // saving fails, the IOException leaves before any intent is sent.
        if (connectionType == 0){

            saveFile(bitMapList);

            Intent intent = new Intent();

            // An explicit component, so this reaches only that service class, with no intent
            // resolution.
            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("printType", "receiptBitMap");
            // NumOfBitMap carries the list size, which matches the pic0 to pic(n-1) files that
            // saveFile writes.
            intent.putExtra("NumOfBitMap", bitMapList.size());

            // startForegroundService exists only from Android 8.0 (API 26) onward.
            context.startForegroundService(intent);

        }else {


            try {
                // There is one message per bitmap, in list order, and an empty list sends nothing.
                // Hex doubles the PNG size, so a 10,000-byte PNG becomes a 20,000-character
                // string.
                for (Bitmap image : bitMapList) {
                    JSONObject mJsonObject = new JSONObject();

                    mJsonObject.put("CompanyName", CompanyName);
                    mJsonObject.put("RequestType", "receiptBitMap");
                    mJsonObject.put("byteString", bitMapToHex(image));

                    Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                    clientWebSocket.send(mJsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts whatever service the caller's intent names; nothing is added to the intent here.
     */
    public static void SendMessageToB4a(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * The intent marks the query with the extra getLastSaleSuccessfulTrx set to the string "true",
     * while JSON uses that name as its RequestType.
     */
    public static void getLastTransactionSuccessful(Context context, String CompanyName, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){

            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("getLastSaleSuccessfulTrx", "true");

            context.startForegroundService(intent);

        }else {

            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "getLastSaleSuccessfulTrx");

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * This is the same pattern as getLastTransactionSuccessful, but with the key
     * getLastSaleFailedTrx.
     */
    public static void getLastTransactionFailed(Context context, String CompanyName, int connectionType, ClientWebSocket clientWebSocket) {

        if (connectionType == 0){

            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("getLastSaleFailedTrx", "true");

            context.startForegroundService(intent);

        }else {

            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "getLastSaleFailedTrx");

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * The extra key and its value are the same word, and that word is also the JSON RequestType.
     */
    public static void checkPaper(Context context, String CompanyName, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){
            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("checkPaper", "checkPaper");

            context.startForegroundService(intent);

        }else {

            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "checkPaper");

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Follows checkPaper's pattern with barCode as the key, value and RequestType.
     */
    public static void readBarCode(Context context, String CompanyName, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){
            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("barCode", "barCode");

            context.startForegroundService(intent);

        }else {


            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "barCode");

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * In both branches the list travels as its toString text rather than as a JSON array. The
     * format therefore depends on the list and on Mifare's toString, and a null list throws before
     * anything is sent.
     */
    public static void readWriteMifareCard(Context context, String CompanyName, List<Mifare> mifareList, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){
            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            // The extra key here is "mifare", while the JSON branch puts the same text under
            // "mifareList".
            intent.putExtra("mifare", mifareList.toString());
            context.startForegroundService(intent);

        }else {
            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "mifare");
                mJsonObject.put("mifareList", mifareList.toString());

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The intent puts getMerchantInfo as the value of a getInfo extra, while JSON sends
     * getMerchantInfo as the RequestType.
     */
    public static void getInfo(Context context, String CompanyName, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){

            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("getInfo", "getMerchantInfo");

            context.startForegroundService(intent);

        }else {
            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "getMerchantInfo");

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Follows checkPaper's pattern with getCardInfo as the key, value and RequestType.
     */
    public static void getCardInfo(Context context, String CompanyName, int connectionType, ClientWebSocket clientWebSocket) {


        if (connectionType == 0){
            Intent intent = new Intent();

            ComponentName cName = new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService");
            intent.setComponent(cName);

            intent.putExtra("CompanyName", CompanyName);
            intent.putExtra("getCardInfo", "getCardInfo");

            context.startForegroundService(intent);

        }else {

            try {

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("CompanyName", CompanyName);
                mJsonObject.put("RequestType", "getCardInfo");

                Log.e("AAAAAAAAA", "****** jsonObject : " + mJsonObject.toString());

                clientWebSocket.send(mJsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Opens the default camera, sets a 1280x960 preview and starts it, and only then switches the
     * flash to torch mode. Calling it again before closeFlash would try to open a camera this
     * process already holds.
     */
    public static void openFlash() {

        // Camera.open() here takes the camera and holds it until closeFlash releases it.
        camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        // setParameters throws a RuntimeException if the device rejects this preview size.
        p.setPreviewSize(1280, 960);
        camera.setParameters(p);
        camera.startPreview();
        // The parameters are read again after the preview starts, and only the flash mode is
        // changed on that fresh copy.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);

    }

    /**
     * Requires a prior openFlash, because it works on the camera that openFlash stored. The field
     * still points to the released camera afterwards, so call it once for each openFlash.
     */
    public static void closeFlash() {
        // Repeats openFlash's preview setup before turning the flash off.
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(1280, 960);
        camera.setParameters(p);
        camera.startPreview();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        // This method releases the camera that openFlash opened.
        camera.release();
    }

    // Writes each bitmap to external storage as pic<index>.bmp (PNG-encoded); existing files are kept.
    // A failure to write them throws IOException.
    private static void saveFile(List<Bitmap> bmpList) throws IOException {

        try {

            // An AssertionError is an Error, not an Exception, so the catch below does not wrap
            // it: a null list reaches the caller as AssertionError, not IOException.
            if (bmpList == null){
                throw new AssertionError();
            }

            // An empty list returns before touching storage, so printBitMap then sends NumOfBitMap
            // 0.
            if(bmpList.size() == 0)
                return;

            int i =0;

            // The root of primary external storage; writing here depends on the app's storage
            // access.
            String fileDir= Environment.getExternalStorageDirectory().getPath();

            File file = new File(fileDir);

            if (!file.exists()) {
                file.mkdirs();
            }


            for (Bitmap mBmp : bmpList) {

                // Names follow list position: three bitmaps give pic0.bmp, pic1.bmp and pic2.bmp.
                String fileNamePath = fileDir + "/" + "pic" + i + ".bmp";

                file = new File(fileNamePath);
                if (!file.exists()){
                    if (file.createNewFile()) {
                        FileOutputStream fileos = new FileOutputStream(fileNamePath);
                        // PNG is lossless, so the quality value 90 has no effect.
                        mBmp.compress(Bitmap.CompressFormat.PNG, 90, fileos);

                        fileos.flush();
                        fileos.close();

                    }
                }

                // The index advances even when a file is skipped, so each name stays tied to its
                // list position.
                i++;
            }
        } catch (Exception e) {
            // Any other failure, such as a SecurityException or a FileNotFoundException, reaches
            // the caller as an IOException wrapping the cause.
            throw new IOException(e);
        }
    }

    /**
     * Encodes the bitmap as PNG in memory at full quality, then turns those bytes into uppercase
     * hex for the socket message.
     */
    public static String bitMapToHex(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        return bytesToHex(byteArray);

    }




    /**
     * Uppercase digits, so bytesToHex output uses A to F.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first: bytes 0x0A and 0xFF give "0AFF". A null
     * array returns null, and an empty array returns "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // Masking turns the signed byte into 0 to 255. Without it, byte -1 stays int -1,
                // and -1 >>> 4 would be far outside the 16-entry table.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }else {
            return null;
        }
    }


    /**
     * Writes the device's manufacturer, serial, model, build ID, board, brand and hardware to the
     * log at error level. Any exception is swallowed, so this never fails its caller.
     */
    public static void logDeviceInfo(){
        try {
            Log.e("AAAAAA", "******* MANUFACTURER : " + Build.MANUFACTURER);
            Log.e("AAAAAA", "******* SERIAL : " + Build.SERIAL);
            Log.e("AAAAAA", "******* MODEL : " + Build.MODEL);
            Log.e("AAAAAA", "******* ID : " + Build.ID);
            Log.e("AAAAAA", "******* BOARD : " + Build.BOARD);
            Log.e("AAAAAA", "******* BRAND : " + Build.BRAND);
            Log.e("AAAAAA", "******* HARDWARE : " + Build.HARDWARE);
        } catch (Exception ignored) {
        }
    }

}
