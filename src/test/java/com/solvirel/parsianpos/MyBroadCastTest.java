/*
 * Sends reply broadcasts with the payment app's action to the receiver the screen registers once
 * the intent transport is chosen, and checks the text that MainActivity.txt then shows. The
 * activity built in @Before is not kept; the tests read only MainActivity's static views and
 * fields. reply() adds the CompanyName extra, delivers the broadcast by idling the main looper,
 * and returns the text as it stands after that reply.
 */
package com.solvirel.parsianpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payment app's reply broadcasts, as MyBroadCast shows them once the intent transport is chosen. */
@RunWith(RobolectricTestRunner.class)
public class MyBroadCastTest {

    @Before
    public void launchWithIntentTransport() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ticking the box registers the receiver that reply() broadcasts to.
        activity.intentChBox.performClick();
    }

    private static String reply(Intent extras) {
        // setAction and putExtra change the caller's intent, so an intent reused across replies
        // keeps its earlier extras.
        RuntimeEnvironment.getApplication().sendBroadcast(extras.setAction("com.normebex.ThirdCompany").putExtra("CompanyName", "co"));
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.txt.getText().toString();
    }

    private static void assertShows(String text, String... lines) {
        for (String line : lines)
            assertTrue(text, text.contains(line));
    }

    @Test
    public void showsStatusRepliesAndLeavesTheTextForASwipe() {
        for (String key : new String[] {"Error", "TimeOut", "BarCodeStatus", "CheckPaper", "PrintStatus"}) {
            // Each status key is shown as "key : value" after a "compName : co" line.
            String text = reply(new Intent().putExtra(key, "v"));
            assertShows(text, "compName : co\n", key + " : v");
        }
        assertEquals(View.VISIBLE, MainActivity.scTxt.getVisibility());
        // With SwipeCard added, the error is still shown, as the fourth line (index 3).
        assertEquals("Error : v", reply(new Intent().putExtra("Error", "v").putExtra("SwipeCard", "s")).split("\n")[3]);
        MainActivity.txt.setText("before");
        // A reply carrying only SwipeCard leaves the text unchanged.
        assertEquals("before", reply(new Intent().putExtra("SwipeCard", "s")));
    }

    @Test
    public void showsMerchantAndCardInfo() {
        // GetInfo is a five-entry string array, shown in order as merchant name, phone, terminal
        // ID, serial number and model.
        String merchant = reply(new Intent().putExtra("GetInfo", new String[] {"shop", "021", "T1", "S1", "M1"}));
        assertShows(merchant, "merchantName :shop\n", "merchantTell :021\n", "terminalID :T1\n", "serialNumber :S1\n", "modelName :M1");
        String card = reply(new Intent().putExtra("CardInfo", "1").putExtra("TNumber", "T1")
                .putExtra("MaskedPAN", "6037****1234").putExtra("MD5PAN", "abc"));
        assertShows(card, "Terminal Number :T1\n", "MaskedPAN :6037****1234\n", "MD5PAN :abc");
        assertShows(reply(new Intent().putExtra("CardInfo", "1").putExtra("CardListener", "inserted")), "CardListener :inserted");
    }

    @Test
    public void showsTheMifareBlocksThatWereReadOrWritten() {
        String text = reply(new Intent().putExtra("MifareResult",
                "[{\"blNum\":\"4\",\"data\":\"AB\",\"authRetVal\":\"0\",\"readRetVal\":\"0\"},"
                        + "{\"blNum\":\"5\",\"data\":\"CD\",\"authRetVal\":\"1\",\"readRetVal\":\"0\",\"writeRetVal\":\"0\"},"
                        + "{\"blNum\":\"6\",\"data\":\"EF\",\"authRetVal\":\"0\",\"writeRetVal\":\"0\"}]"));
        // The count line still says 3, but block 5, whose authRetVal is "1", is left out. Blocks 4
        // (read) and 6 (written), with authRetVal "0", are listed.
        assertShows(text, "MifareResult len : 3\n", "blNum : 4 , data : AB\n", "blNum : 6 , data : EF\n");
        assertFalse(text, text.contains("CD"));
        // Text that is not a JSON array makes Mifare.getMifare return null, and the raw text is
        // shown.
        assertShows(reply(new Intent().putExtra("MifareResult", "card error")), "card error");
    }

    @Test
    public void showsSaleAndBalanceResults() {
        String sale = reply(new Intent().putExtra("ResponseCode", "00").putExtra("TransactionType", "Sale")
                .putExtra("CardNumber", "6037****1234").putExtra("RRN", "123").putExtra("SerialNumber", "9")
                .putExtra("DateTime", "1403/01/01").putExtra("TerminalNumber", "T1").putExtra("Amount", "1000"));
        assertShows(sale, "ResponseCode : 00\n", "Sale", "6037****1234", "123", "9", "1403/01/01", "T1", "1000");
        // The reply's RRN and ResponseCode are kept in static fields.
        assertEquals("123", MainActivity.RRN);
        assertEquals("00", MainActivity.RS);

        String balance = reply(new Intent().putExtra("ResponseCode", "00").putExtra("TransactionType", "Balance")
                .putExtra("RRN", "124").putExtra("Balance", "5000").putExtra("RealBalance", "4000"));
        assertShows(balance, "Balance", "5000", "4000");
        assertEquals("124", MainActivity.RRN);
    }

    @Test
    public void showsQrResults() {
        MainActivity.iTotalPay = 1000;
        Intent qr = new Intent().putExtra("ResponseCode", "05").putExtra("QR_Result", "success").putExtra("RRN", "125");
        // QR_AM is an int extra compared with the iTotalPay set above. 1000 matches and shows
        // success with the reference number; 999 shows the mismatch message.
        assertShows(reply(qr.putExtra("QR_AM", 1000)), "پرداخت QR موفق بوده است.\n", "شماره مرجع : 125\n");
        assertShows(reply(qr.putExtra("QR_AM", 999)), "عدم تطابق مبلغ پرداختی و مبلغ استعلام شده");
        // This intent still holds QR_AM 999 from the line above; the failed result is shown.
        assertShows(reply(qr.putExtra("QR_Result", "failed")), "پرداخت QR ناموفق بوده است.");
        // ResponseCode "05" without QR_Result shows Transaction Cancelled.
        assertShows(reply(new Intent().putExtra("ResponseCode", "05")), "Transaction Cancelled");
    }

    @Test
    public void showsTheLastSales() {
        assertShows(reply(new Intent().putExtra("getLastSaleSuccessfulTrx", "SUCCESS").putExtra("RRN", "126").putExtra("Amount", "800")), "126", "800");
        // The successful last sale sets RS to "00"; the failed one sets it to "99" and stores its
        // RRN.
        assertEquals("00", MainActivity.RS);
        assertShows(reply(new Intent().putExtra("getLastSaleFailedTrx", "SUCCESS").putExtra("RRN", "127")), "127");
        assertEquals("127", MainActivity.RRN);
        assertEquals("99", MainActivity.RS);
    }
}
