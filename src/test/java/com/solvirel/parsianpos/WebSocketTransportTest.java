package com.solvirel.parsianpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.normebex.websocket.WebSocketService;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The websocket transport's jobs over the stand-in of the terminal's websocket service. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTransportTest {
    private static final File PICTURE = new File("/storage/emulated/0/1.jpg");
    private WebSocketService server;

    @Before
    public void startServer() throws Exception {
        server = new WebSocketService();
        server.start();
        // start() binds on its own thread, so plain TCP connects poll the port every 50 ms. After
        // 101 failed tries, about 5 s, the last error is thrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 1372)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        // stop waits up to 1000 ms for the server to close.
        server.stop(1000);
        PICTURE.delete();
    }

    /** Idles the main looper until the toast after the first `shown` ones appears, and returns its text. */
    private static String awaitToast(int shown) throws InterruptedException {
        // Toasts are counted only once the main looper is idled. This loop idles it every 25 ms
        // for up to 200 rounds, about 5 s.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() <= shown; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no toast came", ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void connectsSendsSaleAndPrintAndShowsRepliesAndClose() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.webScChBox.performClick();
        Application application = RuntimeEnvironment.getApplication();
        assertEquals("com.normebex.websocket.WebSocketService",
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        // Ticking the box starts the service and connects; the first toast ends with "101".
        assertTrue(awaitToast(0).endsWith("101"));

        activity.txtCompanyName.setText("co");
        activity.txtAmount.setText("1000");
        activity.onClickSale(null);
        // The echoed sale is the JSON the screen sent, with AutoAdvRvs "1" from the default boxes.
        JSONObject sale = new JSONObject(awaitToast(1));
        assertEquals("Sale", sale.getString("RequestType"));
        assertEquals("1000", sale.getString("AM"));
        assertEquals("1", sale.getString("AutoAdvRvs"));

        PICTURE.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/header.jpg").toPath(), PICTURE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.onClickPrintBitMap(null);
        // The print sends four messages, one per copy, each holding the image as a hex byteString.
        // They arrive as toasts 2 to 5.
        for (int i = 2; i < 6; i++) {
            JSONObject print = new JSONObject(awaitToast(i));
            assertEquals("receiptBitMap", print.getString("RequestType"));
            assertTrue(print.getString("byteString").startsWith("89504E47"));
        }

        // Unticking the box closes the socket and chooses the intent transport with its receiver.
        activity.webScChBox.performClick();
        // Closing the socket shows a toast of its own.
        awaitToast(6);
        assertTrue(activity.intentChBox.isChecked() && !activity.webScChBox.isChecked());
        assertEquals(1, shadowOf(application).getReceiversForIntent(new Intent("com.normebex.ThirdCompany")).size());

        activity.webScChBox.performClick();
        // Ticking the box again reconnects, and destroying the screen closes the socket with one
        // more toast.
        assertTrue(awaitToast(7).endsWith("101"));
        controller.destroy();
        awaitToast(8);
    }

    @Test
    public void showsTheErrorWhenNoServiceListens() throws Exception {
        // With the server stopped before connecting, the toast shows the refused connection.
        server.stop(1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.webScChBox.performClick();
        assertTrue(awaitToast(0).contains("refused"));
    }
}
