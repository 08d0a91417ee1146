/*
 * Runs the activity under Robolectric against a local billing stub, drives the help menu's
 * dialogs, and checks both the text on screen and the stored preferences. The stub starts once for
 * the class and stops after all tests, so state such as issued coupons lasts from test to test.
 * AsyncTask work runs inline and the main looper is idled after each click, so network results are
 * in place before each assertion.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivetia.skanapp.stubs.BillingServerStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coupon redeem and the partner programme against the billing stand-in (https on loopback port 443,
 * its host names in stubs/hosts/hosts), which answers as for an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Static so that one stub serves every test; setUp starts it only when none is running.
     */
    private static BillingServerStub server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        if (server == null) {
            server = new BillingServerStub(443);
            server.start();
        }
        // Points HTTPS connections at the stub's own SSL context so that its certificate is
        // accepted.
        HttpsURLConnection.setDefaultSSLSocketFactory(BillingServerStub.sslContext().getSocketFactory());
        // Runs AsyncTask bodies on the calling thread, so each request finishes within the click
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = OverlayTaps.cameraUp(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void tearDown()
    {
        // Undoes the executor override so that it does not carry over into other test classes.
        ShadowPausedAsyncTask.reset();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
        server = null;
    }

    /** The help button's list, and the item at index (OCR languages, quick settings, bug report, partner, coupon, Drive). */
    static void helpItem(MainActivity activity, int index) throws Exception
    {
        OverlayTaps.tap(activity, "helpRect", 50);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Idling the looper lets the chosen item's dialog or task finish before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesACouponItNeverIssued() throws Exception
    {
        helpItem(activity, 4);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // By position, the form's children are the coupon field, the email field and the status
        // text.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("FREE2026");
        ((EditText) form.getChildAt(1)).setText("u@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = (TextView) form.getChildAt(2);
        assertEquals("invalid coupon", status.getText().toString().trim());
        assertFalse(MainActivity.userCouponIsRedeemed);
        // A refused coupon is still stored along with the device guid; only its redeemed flag
        // stays false.
        assertEquals("FREE2026", activity.getSharedPrefs().getString("UserCoupon", ""));
        assertEquals(MainActivity.couponDeviceGuid, activity.getSharedPrefs().getString("UserCouponDeviceGuid", ""));
        assertFalse(activity.getSharedPrefs().getBoolean("UserCouponIsRedeemed", false));

        // Issuing the code on the stub and resubmitting the same dialog covers the redeem path.
        server.issueCoupon("GIFT1");
        ((EditText) form.getChildAt(0)).setText("GIFT1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.getString("coupon_redeemed"), status.getText().toString());
        assertTrue(activity.getSharedPrefs().getBoolean("UserCouponIsRedeemed", false));
    }

    @Test
    public void registersAPartnerAsPendingWithNoBalance() throws Exception
    {
        helpItem(activity, 3);
        // Any known child leads to the dialog's root view, and the other fields are found from
        // there.
        android.view.View v = activity.mPartnerDialog.findViewById(R.id.partner_name).getRootView();
        ((EditText) v.findViewById(R.id.partner_name)).setText("Pat");
        ((EditText) v.findViewById(R.id.partner_email)).setText("pat@example.com");
        ((EditText) v.findViewById(R.id.partner_min_balance)).setText("50");
        // Asking for a summary before joining gets the stub's not-registered answer, shown as a
        // toast.
        v.findViewById(R.id.partner_summary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unknown partner", ShadowToast.getTextOfLatestToast().trim());

        // Joining should give a six-character partner coupon shown upper-cased, status id 1, and
        // the email stored.
        v.findViewById(R.id.partner_join).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, MainActivity.PARTNER_COUPON.length());
        assertEquals(MainActivity.PARTNER_COUPON.toUpperCase(), ((TextView) v.findViewById(R.id.partner_coupon)).getText().toString());
        assertEquals(1, activity.getSharedPrefs().getInt("PartnerStatusId", 0));
        assertEquals("pat@example.com", activity.getSharedPrefs().getString("PayPalEmail", ""));

        // A partner who has just joined has earned nothing, so both the unpaid amount and the
        // total read zero.
        v.findViewById(R.id.partner_summary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.00", activity.getSharedPrefs().getString("PartnerUnpaidAmount", ""));
        assertTrue(((TextView) v.findViewById(R.id.partner_total)).getText().toString().endsWith(": 0 ($0.00 USD)"));
    }
}
