/*
 * Boots the app with a CloudTransfer service bound in advance, and records through lifecycle
 * callbacks which activity is currently resumed. It then builds MainActivity with setup() and
 * checks three things: it is that resumed activity, the Application is a SkanApp, and the camera
 * preview and progress bar views exist. The service is destroyed at the end of the test.
 */
package com.brivetia.skanapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its manifest declares it: SkanApp as the Application, MainActivity as the launcher.
 * Running it alone is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsFromTheManifestWithItsViews()
    {
        // The one-element array lets the anonymous callback write the resumed activity, since a
        // captured local must be effectively final.
        final Activity[] resumed = new Activity[1];
        Application app = RuntimeEnvironment.getApplication();
        CloudTransfer service = Robolectric.setupService(CloudTransfer.class);
        // Registering the service's binder under CloudTransfer's component means a bindService
        // call for that component is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class), service.onBind(null));
        assertTrue(app instanceof SkanApp);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) { resumed[0] = a; }
            // Pausing clears the slot, so after setup() it holds only an activity that was resumed
            // and not paused since.
            public void onActivityPaused(Activity a) { resumed[0] = null; }
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // setup() drives create, start, resume and visible in order, which fires the callbacks
        // registered above before get() returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, resumed[0]);
        assertTrue(activity.findViewById(R.id.camera_preview) instanceof FrameLayout);
        assertTrue(activity.findViewById(R.id.progressBar) instanceof ProgressBar);
        System.out.println("MainActivity resumed in " + app.getClass().getSimpleName());
        service.onDestroy();
    }
}
