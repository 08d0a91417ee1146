/*
 * Covers Google Drive sign-in, Drive requests and the subscription state at start-up, all against
 * a camera-ready MainActivity with AsyncTasks run inline. pickAccount toggles Drive from the help
 * menu and answers the account picker, then reads the saved GDrive settings back. Whether Drive
 * ends up enabled depends on the AccountManager shadow holding a token for the account. A Drive
 * request arrives as a local broadcast that names a serialized CloudParcel file already queued in
 * mQGDrive.
 */
package com.brivetia.skanapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive (the stand-in client, which no sign-in service connects) and the subscriptions read at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class GDriveSubscriptionsTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test starts from a fresh activity with its camera screen up.
        activity = OverlayTaps.cameraUp(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void tearDown()
    {
        ShadowPausedAsyncTask.reset();
    }

    /** Help button, Google Drive on: the account picker, answered with the account. */
    private CloudParcel pickAccount(String name) throws Exception
    {
        // Help item 5 toggles Google Drive; turning it on starts the account picker.
        BillingTest.helpItem(activity, 5);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_GDRIVE_ACCOUNT, picker.requestCode);
        // The picker's result carries only the account name, under AccountManager's account-name
        // key.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.getSettingsPerm_OT(DestinationType.GDrive);
    }

    @Test
    public void enablingDriveWithoutSignInLeavesItOffAndTurningItOffSignsOut() throws Exception
    {
        CloudParcel cp = pickAccount("pat@example.com");
        assertEquals("pat@example.com", cp.getField(FieldType.Account));
        // AccountManager holds no account yet, so there is no token: Drive stays off and the
        // client never connects.
        assertEquals("", cp.getField(FieldType.Token));
        assertEquals("false", cp.getField(FieldType.Enabled));
        assertFalse(activity.mGDriveClient.isConnected());

        // the account service grants a Drive token only when the test itself signs the account in
        Account account = new Account("pat@example.com", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        // The token is stored under the app's Drive token type, so the next pick can read it.
        AccountManager.get(activity).setAuthToken(account, MainActivity.GDRIVE_TOKEN_TYPE, "token1");
        cp = pickAccount("pat@example.com");
        assertEquals("token1", cp.getField(FieldType.Token));
        assertEquals("true", cp.getField(FieldType.Enabled));
        // A new activity reads the saved GDrive settings, and its client takes the account name
        // from them.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pat@example.com", restarted.mGDriveClient.getAccountName());

        BillingTest.helpItem(activity, 5); // Google Drive off
        cp = MainActivity.getSettingsPerm_OT(DestinationType.GDrive);
        assertEquals("false", cp.getField(FieldType.Enabled));
        // Turning Drive off clears the account and the token as well as the flag.
        assertEquals("", cp.getField(FieldType.Account));
        assertEquals("", cp.getField(FieldType.Token));
    }

    @Test
    public void driveRequestConnectsAsTheParcelsAccount() throws Exception
    {
        CloudParcel cp = new CloudParcel(DestinationType.GDrive);
        cp.setField(FieldType.Account, "sam@example.com");
        // The parcel is written with Java serialization into the cloud folder, and the request
        // refers to it by path.
        File parcel = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CLOUD_DIR), "g1.cld");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(parcel))) {
            out.writeObject(cp);
        }
        // The path goes onto the Drive queue before the broadcast that refers to it.
        MainActivity.mQGDrive.add(parcel.getPath());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SharedCommands.FILTER)
                .putExtra(SharedCommands.COMMAND, SharedCommands.CMD_GDRIVE_REQUEST).putExtra(SharedCommands.MSG, parcel.getPath()));
        // Local broadcasts are delivered on the main looper, so idling runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sam@example.com", activity.mGDriveClient.getAccountName());
        // One request gives exactly one connect attempt.
        assertEquals(1, activity.mGDriveClient.getConnectAttempts());
        assertEquals(2, PreviewOverlay.mIsGDriveConnectedFlag);
    }

    @Test
    public void startUpRecordsNoSubscription()
    {
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.isSubscribed);
        assertFalse(MainActivity.isLicenseValid());
        // No stored preference key mentions a subscription.
        for (String key : activity.getSharedPrefs().getAll().keySet())
            assertFalse(key, key.contains("Subscr"));
    }
}
