/*
 * Checks MainActivity right after setup, with no transport box ticked: the version label, sc shown
 * and scTxt hidden, and a sale that is refused with a toast.
 */
package com.solvirel.parsianpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithVersionAndForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("نسخه : 1.1", ((TextView) activity.findViewById(R.id.txtAppVer)).getText().toString());
        assertEquals(View.VISIBLE, MainActivity.sc.getVisibility());
        assertEquals(View.GONE, MainActivity.scTxt.getVisibility());
    }

    @Test
    public void saleWithoutTransportIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no box ticked, the sale stops at the transport check before any field is checked,
        // even though every field is empty.
        activity.onClickSale(null);
        assertEquals("نوع ارتباط را مشخص کنید.", ShadowToast.getTextOfLatestToast());
    }
}
