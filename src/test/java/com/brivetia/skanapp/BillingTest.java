package com.brivetia.skanapp;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brivetia.skanapp.stubs.BillingServerStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    private static BillingServerStub server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        if (server == null) {
            server = new BillingServerStub(443);
            server.start();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(BillingServerStub.sslContext().getSocketFactory());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        ShadowPausedAsyncTask.reset();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
        server = null;
    }

    @Test
    public void refusesACouponItNeverIssued()
    {
        TextView status = new TextView(activity);
        activity.doRedeemCoupon_MT("GPA.1234-5678", "FREE2026", "u@example.com", status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invalid coupon", status.getText().toString().trim());
        assertFalse(MainActivity.userCouponIsRedeemed);
        assertEquals("FREE2026", activity.getSharedPrefs().getString("UserCoupon", ""));
        assertEquals(MainActivity.couponDeviceGuid, activity.getSharedPrefs().getString("UserCouponDeviceGuid", ""));
        assertFalse(activity.getSharedPrefs().getBoolean("UserCouponIsRedeemed", false));

        server.issueCoupon("GIFT1");
        activity.doRedeemCoupon_MT("GPA.1234-5678", "GIFT1", "u@example.com", status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.getString("coupon_redeemed"), status.getText().toString());
        assertTrue(activity.getSharedPrefs().getBoolean("UserCouponIsRedeemed", false));
    }

    @Test
    public void registersAPartnerAsPendingWithNoBalance()
    {
        activity.showPartner_MT();
        android.view.View v = activity.mPartnerDialog.findViewById(R.id.partner_name).getRootView();
        ((EditText) v.findViewById(R.id.partner_name)).setText("Pat");
        ((EditText) v.findViewById(R.id.partner_email)).setText("pat@example.com");
        ((EditText) v.findViewById(R.id.partner_min_balance)).setText("50");
        v.findViewById(R.id.partner_summary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unknown partner", ShadowToast.getTextOfLatestToast().trim());

        v.findViewById(R.id.partner_join).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, MainActivity.PARTNER_COUPON.length());
        assertEquals(MainActivity.PARTNER_COUPON.toUpperCase(), ((TextView) v.findViewById(R.id.partner_coupon)).getText().toString());
        assertEquals(1, activity.getSharedPrefs().getInt("PartnerStatusId", 0));
        assertEquals("pat@example.com", activity.getSharedPrefs().getString("PayPalEmail", ""));

        v.findViewById(R.id.partner_summary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.00", activity.getSharedPrefs().getString("PartnerUnpaidAmount", ""));
        assertTrue(((TextView) v.findViewById(R.id.partner_total)).getText().toString().endsWith(": 0 ($0.00 USD)"));
    }
}
