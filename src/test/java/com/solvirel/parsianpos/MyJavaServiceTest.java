/*
 * Runs MyJavaService's actions and checks the answer it broadcasts back, along with any request it
 * starts for the payment app. handle() creates the service and calls handleIntent on the test
 * thread, so the answer is recorded before it returns. The answer must target the calling app's
 * receiver, echo the action as type_key and carry its text in result_key. A failed check answers
 * with the same toast text the screen uses, and starts nothing. Util's hex, start and logging
 * helpers are checked at the end.
 */
package com.solvirel.parsianpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The calling app's jobs: MyJavaService's actions and Util's helpers. */
@RunWith(RobolectricTestRunner.class)
public class MyJavaServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /** Hands the intent to the service and returns the result it broadcast to the calling app. */
    private Intent handle(Intent intent) {
        Robolectric.buildIntentService(MyJavaService.class, intent).create().handleIntent();
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // Broadcasts accumulate over the test, so the last one is the answer to this intent.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertEquals(new ComponentName("ir.solvirel.pakhsh", "ir.solvirel.pakhsh.myreceiver"), result.getComponent());
        assertEquals(intent.getAction(), result.getStringExtra("type_key"));
        return result;
    }

    private static Intent sale(String companyName, String amount, String signCode) {
        // The service reads AMOUNT and SignCode, and sends them on as AM and SC.
        return new Intent("Sale").putExtra("CompanyName", companyName).putExtra("AMOUNT", amount)
                .putExtra("SignCode", signCode).putExtra("additionalData", "note");
    }

    @Test
    public void sendMessageAnswersTheCallingApp() {
        assertEquals("Received data: Hello From Java", handle(new Intent("SendMessage")).getStringExtra("result_key"));
    }

    @Test
    public void saleSendsTheRequestAndAnswersOkOrTheFailedCheck() {
        assertEquals("OK", handle(sale("co", "500", "1234")).getStringExtra("result_key"));
        Intent request = shadowOf(application).getNextStartedActivity();
        assertEquals("com.normebex.smartpos.cpsdk", request.getAction());
        assertEquals("500", request.getStringExtra("AM"));
        // No payment type was given, so the request goes out as CARD.
        assertEquals("CARD", request.getStringExtra("paymentType"));
        assertEquals("1234", request.getStringExtra("SC"));
        // The flag is needed because a service has no activity task to start an activity from.
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals("طول ساین کد اشتباه است", handle(sale("co", "500", "12")).getStringExtra("result_key"));
        assertEquals("مبلغ را وارد کنید.", handle(sale("co", "", "")).getStringExtra("result_key"));
        // A non-numeric amount such as "12a" fails the amount check.
        assertEquals("مبلغ اشتباه است", handle(sale("co", "12a", "")).getStringExtra("result_key"));
        assertEquals("نام شرکت را وارد کنید.", handle(sale("", "500", "")).getStringExtra("result_key"));
        // None of the four refused sales started an activity.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void printSendsOneCopyOfTheImage() {
        Robolectric.buildIntentService(MyJavaService.class, new Intent("Print")
                .putExtra("imagepath", "src/test/resources/header.jpg").putExtra("CompanyName", "co")).create().handleIntent();
        Intent request = shadowOf(application).getNextStartedService();
        assertEquals("com.normebex.smartpos.cpsdk.PecService", request.getComponent().getClassName());
        // A print from the service saves one copy, pic0.bmp, and asks for one, where the screen
        // saves and asks for four.
        assertEquals(1, request.getIntExtra("NumOfBitMap", 0));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pic0.bmp").length() > 0);
    }

    @Test
    public void utilHelpersForCallers() {
        // Each byte becomes two upper-case hex digits: 0x0A gives "0A" and 0xF3 gives "F3". A null
        // array gives null.
        assertEquals("0AF3", Util.bytesToHex(new byte[] {0x0A, (byte) 0xF3}));
        assertNull(Util.bytesToHex(null));
        Intent intent = new Intent("Sale").setComponent(new ComponentName(application, MyJavaService.class));
        // The helper starts the given intent as a service, and the same intent is recorded.
        Util.SendMessageToB4a(application, intent);
        assertEquals(intent, shadowOf(application).getNextStartedService());
        // Device info is logged under the tag "AAAAAA" in a message containing MANUFACTURER.
        Util.logDeviceInfo();
        assertTrue(ShadowLog.getLogsForTag("AAAAAA").get(0).msg.contains("MANUFACTURER"));
    }
}
