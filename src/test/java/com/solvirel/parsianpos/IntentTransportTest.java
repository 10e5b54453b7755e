/*
 * Drives MainActivity under Robolectric with the intent box ticked, and checks for each button the
 * activity intent or PecService request it starts, or the toast that refuses it. Each test starts
 * from the @Before state: the screen set up through its lifecycle, intent transport chosen,
 * company "co" and amount "1000" typed, so most requests pass the field checks. Started activities
 * and services are read back from Robolectric's queues, where each getNext call returns the oldest
 * unread entry and removes it. The helpers must therefore be called once per request, in the order
 * the requests went out.
 */
package com.solvirel.parsianpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs with the intent transport chosen: the requests it starts for the payment app. */
@RunWith(RobolectricTestRunner.class)
public class IntentTransportTest {
    /**
     * The application the activity runs in; its shadow records the services started and the
     * receivers registered by the screen.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can destroy the screen and check what it unregisters.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchWithIntentTransport() {
        // setup() runs create, start and resume and makes the view visible, so the boxes' click
        // listeners are wired before the clicks below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Ticking this box chooses the intent transport. Without it, onClickSale only toasts that
        // no transport is chosen, as MainActivityTest checks.
        activity.intentChBox.performClick();
        activity.txtCompanyName.setText("co");
        activity.txtAmount.setText("1000");
    }

    private Intent nextActivityIntent() {
        // Returns null when nothing was started since the last read, which assertRefused relies
        // on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent saleRequest() {
        activity.onClickSale(null);
        Intent sale = nextActivityIntent();
        // Every activity request here carries the payment app's action, so the flag tests also
        // prove that a sale went out.
        assertEquals("com.normebex.smartpos.cpsdk", sale.getAction());
        return sale;
    }

    /** The next request started for the payment app's PecService. */
    private Intent pecRequest() {
        Intent request = shadowOf(application).getNextStartedService();
        // Every PecService request must carry the company typed in setUp, so each button routed
        // here also has its company checked.
        assertEquals(new ComponentName("com.normebex.smartpos", "com.normebex.smartpos.cpsdk.PecService"), request.getComponent());
        assertEquals("co", request.getStringExtra("CompanyName"));
        return request;
    }

    /**
     * Sends a sale and checks the three option flags it carried, each "1" or "0".
     */
    private void assertFlags(String autoAdvRvs, String needPrint, String needCustomerPrint) {
        Intent sale = saleRequest();
        assertEquals(autoAdvRvs, sale.getStringExtra("AutoAdvRvs"));
        assertEquals(needPrint, sale.getStringExtra("NeedPrint"));
        assertEquals(needCustomerPrint, sale.getStringExtra("NeedCustomerPrint"));
    }

    /**
     * A refused request shows its toast and starts neither an activity nor a service. A request
     * left unread earlier in the test would make these null checks fail.
     */
    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(nextActivityIntent());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void intentBoxRegistersTheReceiverUntilTheScreenCloses() {
        // Unticking chooses the websocket, which starts its service and drops the receiver.
        activity.intentChBox.performClick();
        // The two transport boxes exclude each other: clicking one unticks the other.
        assertTrue(activity.webScChBox.isChecked());
        assertEquals("com.normebex.websocket.WebSocketService", shadowOf(application).getNextStartedService().getComponent().getClassName());
        activity.intentChBox.performClick();
        assertFalse(activity.webScChBox.isChecked());
        // There is exactly one receiver after switching back, so going back and forth does not
        // stack registrations.
        assertEquals(1, shadowOf(application).getReceiversForIntent(new Intent("com.normebex.ThirdCompany")).size());
        // Destroying the screen unregisters the receiver.
        controller.destroy();
        assertTrue(shadowOf(application).getReceiversForIntent(new Intent("com.normebex.ThirdCompany")).isEmpty());
    }

    @Test
    public void optionFlagsFollowTheChain() {
        // The defaults have AutoAdvRvs and NeedPrint ticked and NeedCustomerPrint not. Unticking
        // AutoAdvRvs also clears the boxes after it, so all three flags go out as "0".
        activity.autoAdvRvs.performClick();
        assertFlags("0", "0", "0");
        // Re-ticking restores AutoAdvRvs alone: NeedPrint stays off, and NeedCustomerPrint stays
        // disabled until NeedPrint is ticked again.
        activity.autoAdvRvs.performClick();
        assertFlags("1", "0", "0");
        assertFalse(activity.needCustomerPrint.isEnabled());
        activity.needPrint.performClick();
        activity.needCustomerPrint.performClick();
        assertFlags("1", "1", "1");
    }

    @Test
    public void tappingTheResultShowsTheFormWithDefaultFlags() {
        // This untick is undone by the tap below, which proves that the defaults come back.
        activity.autoAdvRvs.performClick();
        application.sendBroadcast(new Intent("com.normebex.ThirdCompany").putExtra("Error", "e"));
        // Broadcasts are delivered on the main looper, so it must be idled before the screen
        // reacts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, MainActivity.sc.getVisibility());
        // Tapping the result text brings sc back, hides scTxt and resets the three boxes to their
        // defaults.
        MainActivity.txt.performClick();
        assertEquals(View.VISIBLE, MainActivity.sc.getVisibility());
        assertEquals(View.GONE, MainActivity.scTxt.getVisibility());
        assertTrue(activity.autoAdvRvs.isChecked() && activity.needPrint.isChecked() && !activity.needCustomerPrint.isChecked());
        assertFlags("1", "1", "0");
    }

    @Test
    public void longPressFillsThePresets() {
        // Each of the four Mifare fields has a long-press listener that fills a fixed preset: a
        // 32-hex-character block value and 12-character keys.
        activity.blNum.performLongClick();
        activity.blValue.performLongClick();
        activity.keyA.performLongClick();
        activity.keyB.performLongClick();
        assertEquals("23", activity.blNum.getText().toString());
        assertEquals("AAAAAAAAAAAAFF078000BBBBBBBBBBBB", activity.blValue.getText().toString());
        assertEquals("FFFFFFFFFFFF", activity.keyA.getText().toString());
        assertEquals("FFFFFFFFFFFF", activity.keyB.getText().toString());
    }

    @Test
    public void saleActionOpensTheFormPrefilled() {
        // The launching extras are named AMOUNT and additionalData, not the AM and AdditionalData
        // names the outgoing request uses.
        Intent intent = new Intent("com.solvirel.parsianpos.Sale").putExtra("CompanyName", "b4a")
                .putExtra("AMOUNT", "700").putExtra("additionalData", "note");
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("b4a", opened.txtCompanyName.getText().toString());
        assertEquals("700", opened.txtAmount.getText().toString());
        assertEquals("note", opened.txtAdditionalData.getText().toString());
    }

    @Test
    public void saleSendsItsRequestAfterTheFieldChecks() {
        activity.txtSC.setText("1234");
        // The payment type is typed in lower case and goes out upper-cased.
        activity.txtPaymentType.setText("qr");
        activity.txtAdditionalData.setText("note");
        Intent sale = saleRequest();
        assertEquals("Sale", sale.getStringExtra("transactionType"));
        assertEquals("co", sale.getStringExtra("CompanyName"));
        assertEquals("1000", sale.getStringExtra("AM"));
        assertEquals("1234", sale.getStringExtra("SC"));
        assertEquals("QR", sale.getStringExtra("paymentType"));
        assertEquals("note", sale.getStringExtra("AdditionalData"));
        // The sale also stores the amount as an int in the static iTotalPay, which the QR reply in
        // MyBroadCastTest is compared against.
        assertEquals(1000, MainActivity.iTotalPay);

        // A type other than CARD or QR still goes out upper-cased. Only a warning toast is shown.
        activity.txtPaymentType.setText("cash");
        assertEquals("CASH", saleRequest().getStringExtra("paymentType"));
        assertEquals("نوع پرداخت باید CARD یا QR باشد. و یا اینکه خالی رها شود.", ShadowToast.getTextOfLatestToast());

        // Each step below breaks one more field and leaves the earlier bad ones in place. For
        // example, SC is still "12" when the amount is refused. The newest toast therefore shows
        // the order of the checks: company, then amount, then sign code.
        activity.txtSC.setText("12");
        activity.onClickSale(null);
        assertRefused("طول ساین کد اشتباه است");
        // 3000000000 is all digits but larger than an int can hold, and it is refused.
        activity.txtAmount.setText("3000000000");
        activity.onClickSale(null);
        assertRefused("مبلغ اشتباه است");
        activity.txtAmount.setText("");
        activity.onClickSale(null);
        assertRefused("مبلغ را وارد کنید.");
        activity.txtCompanyName.setText("");
        activity.onClickSale(null);
        assertRefused("نام شرکت را وارد کنید.");
    }

    @Test
    public void saleByIdSendsTheId() {
        // An empty ID refuses the request; a filled one goes out as the ID extra.
        activity.onClickSaleByID(null);
        assertRefused("شناسه را وارد کنید.");
        activity.txtID.setText("77");
        activity.onClickSaleByID(null);
        assertEquals("77", nextActivityIntent().getStringExtra("ID"));
    }

    @Test
    public void govSaleSendsOnlyA30CharacterGovId() {
        activity.onClickGovSale(null);
        assertRefused("شناسه دولتی را وارد کنید.");
        String govId = "123456789012345678901234567890";
        activity.txtGovID.setText(govId);
        activity.onClickGovSale(null);
        assertEquals(govId, nextActivityIntent().getStringExtra("GovID"));
        // With 29 characters the request still goes out, but without GovID. Only exactly 30
        // characters are sent, and an empty field refuses the request.
        activity.txtGovID.setText(govId.substring(1));
        activity.onClickGovSale(null);
        assertFalse(nextActivityIntent().hasExtra("GovID"));
    }

    @Test
    public void adviceAndReverseButtonsSendTheirType() {
        // Clicked through the layout's buttons, so their onClick wiring is covered. They need no
        // input and carry the default NeedPrint "1".
        activity.findViewById(R.id.btnAdvice).performClick();
        Intent advice = nextActivityIntent();
        assertEquals("com.normebex.smartpos.cpsdk", advice.getAction());
        assertEquals("Advice", advice.getStringExtra("transactionType"));
        assertEquals("1", advice.getStringExtra("NeedPrint"));
        activity.findViewById(R.id.btnReverse).performClick();
        assertEquals("Reverse", nextActivityIntent().getStringExtra("transactionType"));
    }

    @Test
    public void balanceSendsItsRequest() {
        // Balance upper-cases the payment type like the sale does.
        activity.txtPaymentType.setText("card");
        activity.onClickBalance(null);
        Intent balance = nextActivityIntent();
        assertEquals("com.normebex.smartpos.cpsdk", balance.getAction());
        assertEquals("Balance", balance.getStringExtra("transactionType"));
        assertEquals("CARD", balance.getStringExtra("paymentType"));
    }

    private void installPaymentApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.normebex.smartpos";
        info.versionCode = versionCode;
        // The test calls this again with a lower versionCode to check the refusal.
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    @Test
    public void lastSalesNeedThePaymentAppAbove79() {
        // 80 passes and 79 is refused, so the check lets through versionCode values above 79 only.
        installPaymentApp(80);
        activity.onClickGetLastSuccessfulSale(null);
        assertEquals("true", pecRequest().getStringExtra("getLastSaleSuccessfulTrx"));
        activity.onClickGetLastFailedSale(null);
        assertEquals("true", pecRequest().getStringExtra("getLastSaleFailedTrx"));
        installPaymentApp(79);
        activity.onClickGetLastSuccessfulSale(null);
        assertRefused("این قابلیت برای نسخه پرداخت های بعد از 1.3.7 دردسترس است.");
        activity.onClickGetLastFailedSale(null);
        assertRefused("این قابلیت برای نسخه پرداخت های بعد از 1.3.7 دردسترس است.");
    }

    /** Taps print with the sample image at the screen's fixed path, removed again afterwards. */
    private void printSamplePicture() throws Exception {
        // The screen reads its image from this fixed path. The file is deleted in finally so a
        // failed print leaves nothing for other tests.
        File picture = new File("/storage/emulated/0/1.jpg");
        picture.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/header.jpg").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            activity.onClickPrintBitMap(null);
        } finally {
            picture.delete();
        }
    }

    @Test
    public void printSavesFourCopiesAndAsksForFour() throws Exception {
        printSamplePicture();
        Intent print = pecRequest();
        assertEquals("receiptBitMap", print.getStringExtra("printType"));
        // One image is saved as four bitmaps, pic0 to pic3, in external storage, and the request
        // asks for four.
        assertEquals(4, print.getIntExtra("NumOfBitMap", 0));
        for (int i = 0; i < 4; i++)
            assertTrue(new File(Environment.getExternalStorageDirectory(), "pic" + i + ".bmp").length() > 0);

        // Storage that can't be written: the error is shown and no request goes out.
        File storage = Environment.getExternalStorageDirectory();
        // The directory must be emptied first, because File.delete fails on a non-empty directory.
        for (File saved : storage.listFiles())
            saved.delete();
        storage.delete();
        // A plain file at the directory's path makes writing the pic files fail, and that
        // exception's text becomes the toast.
        storage.createNewFile();
        printSamplePicture();
        assertRefused("java.io.IOException: Not a directory");
    }

    @Test
    public void paperBarcodeAndInfoRequestsGoToThePecService() {
        activity.onClickCheckPaper(null);
        // Each of these requests carries an extra whose value repeats the request's name. Only the
        // card-info request also shows a toast.
        assertEquals("checkPaper", pecRequest().getStringExtra("checkPaper"));
        activity.onClickBarCode(null);
        assertEquals("barCode", pecRequest().getStringExtra("barCode"));
        activity.onClickGetInfo(null);
        assertEquals("getMerchantInfo", pecRequest().getStringExtra("getInfo"));
        activity.onClickGetCardInfo(null);
        assertEquals("getCardInfo", pecRequest().getStringExtra("getCardInfo"));
        assertEquals("لطفا کارت بکشید.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mifareReadAndWriteSendOneEntry() throws Exception {
        activity.blNum.setText("23");
        activity.keyA.setText("FFFFFFFFFFFF");
        activity.onClickTestMIFARECardRead(null);
        // Both keys are required, so an empty keyB refuses the read.
        assertRefused("کلیدB را وارد کنید.");
        activity.keyB.setText("FFFFFFFFFFFF");
        activity.onClickTestMIFARECardRead(null);
        // The extra is a list of Mifare entries joined by List.toString into a JSON array with one
        // entry per request.
        JSONArray read = new JSONArray(pecRequest().getStringExtra("mifare"));
        assertEquals(1, read.length());
        assertEquals("1", read.getJSONObject(0).getString("opTyp"));
        assertEquals("23", read.getJSONObject(0).getString("blNum"));

        activity.onClickTestMIFARECardWrite(null);
        assertRefused("مقدار مورد نظر جهت نوشتن روی کارت را وارد کنید.");
        activity.blValue.setText("FF");
        activity.onClickTestMIFARECardWrite(null);
        JSONObject write = new JSONArray(pecRequest().getStringExtra("mifare")).getJSONObject(0);
        assertEquals("2", write.getString("opTyp"));
        // The written value "FF" is left-padded with zeros to 32 hex characters, a full block.
        assertEquals("000000000000000000000000000000FF", write.getString("data"));
    }

    @Test
    public void flashTurnsOnThenOff() {
        // The first call turns the torch on and the second turns it off. The mode is read back
        // through Camera.open's parameters.
        activity.onClickTurnOnOFF(null);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open().getParameters().getFlashMode());
        activity.onClickTurnOnOFF(null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
    }
}
