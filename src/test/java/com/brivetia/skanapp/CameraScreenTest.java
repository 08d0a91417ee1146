/*
 * Robolectric tests that drive the camera screen the way a user would, by tapping named overlay
 * buttons and dispatching touch and key events, and then check the page files, their names and
 * pixels, the shared preferences and MainActivity's static fields. Before each test, startCamera
 * writes a JPEG, puts its path in the skanapp.camera.jpeg property, resets the statics the tests
 * read, and starts the app through startApp. The work is asynchronous, so helpers poll with
 * waitFor, which runs the main looper between checks. takePages, drag and stroke build on the
 * single tap helper, and submitToThePhone runs the CloudTransfer service until delivered files
 * appear. Because statics outlive a test in the same JVM, tests that change them set or restore
 * them explicitly.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen from MainActivity: its Preview, the PreviewOverlay and the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest
{
    /**
     * The screen under test. Tests that start the app again replace it, and every helper reads
     * activity.mPreview through this field on each call, so it always works on the newest start.
     */
    private MainActivity activity;
    /**
     * The temporary JPEG whose path startCamera publishes. Tests overwrite it with ImageIO.write
     * or cameraSees to change what later captures hold, and
     * shutterTapTakesAPageAndShowsItsThumbnail expects a raw page to be byte-for-byte this file.
     */
    private File jpeg;

    /**
     * Runs before each test. aSavedTrialEndIsReadAtTheNextStartAndNoNewTrialBegins also calls it
     * mid-test to make a second start, which gives a new JPEG, reset statics and a new activity.
     */
    @Before
    public void startCamera() throws Exception
    {
        // 300 by 400 pixels. A BufferedImage starts black and its Graphics paints in white by
        // default, so the 260 by 360 fill leaves a black rim 20 pixels wide, which
        // cropCornersDraggedInCutThePage relies on.
        BufferedImage page = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        page.getGraphics().fillRect(20, 20, 260, 360);
        // A new temp file on each setup, so a test that overwrites the picture does not change
        // what the next test starts from.
        jpeg = File.createTempFile("page", ".jpg");
        ImageIO.write(page, "jpg", jpeg);
        // Set before startApp runs, so the app's start already sees this path.
        System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
        MainActivity.mCurrentGroupId = 1; // a new scan group, whatever an earlier test submitted
        MainActivity.grayEnhanceFraction = 0.5f; // the grey strength and the pen as a new install has them
        MainActivity.penWidth = PenWidthType.MID;
        MainActivity.penColor = Color.RED;
        // Started last, after the property and every static above are in place.
        activity = startApp(null);
    }

    /**
     * Polls done up to 1500 times. Between checks it runs the main looper's pending tasks and
     * sleeps 10 ms, so it waits about 15 s plus task time at most. It returns without error on
     * timeout and leaves the caller's next assert to report the failure.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs even when done was true from the start, so tasks queued by the change the caller
        // waited for are delivered before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes n more pages with the capture button. */
    private void takePages(int n) throws Exception
    {
        // Each round expects exactly one more page, so the target count is read before the tap.
        // The wait also needs isBusy to be false, so the next tap never lands while the last page
        // is still being processed.
        for (int i = 1; i <= n; i++) {
            final int count = activity.mPreview.getPageCount() + 1;
            Thread.sleep(850); // the overlay takes no picture within 800 ms of the last
            tap("captureRect");
            waitFor(() -> activity.mPreview.getPageCount() == count && !activity.mPreview.isBusy());
        }
    }

    /** Draws the overlay (which lays out its buttons) and taps the middle of the named button. */
    private void tap(String button) throws Exception
    {
        // A hold time of 0 makes this a plain tap. Tests that need a long press call
        // OverlayTaps.tap directly with 1000, and some use 50.
        OverlayTaps.tap(activity, button, 0);
    }

    @Test
    public void reviewGoesBackAPageAndDeletesIt() throws Exception
    {
        // Two pages give shown indices 0 and 1.
        takePages(2);
        tap("previewRect"); // the thumbnail opens the review at the last page
        assertEquals(1, activity.mPreview.getShownPage());
        // Taken before the delete, because afterwards the page list holds only the page that
        // remains.
        File first = new File(activity.mPreview.getPages().get(0));
        // bounds1Rect is expected to step back one page and bounds3Rect forward one, as the
        // asserts after each tap check.
        tap("bounds1Rect");
        assertEquals(0, activity.mPreview.getShownPage());
        tap("bounds3Rect");
        assertEquals(1, activity.mPreview.getShownPage());
        tap("bounds2Rect"); // first page
        assertEquals(0, activity.mPreview.getShownPage());
        // bounds18Rect on the shown first page. Its file goes away asynchronously, so the test
        // waits for that before it checks the file and the count.
        tap("bounds18Rect");
        waitFor(() -> !first.exists());
        assertFalse(first.exists());
        assertEquals(1, activity.mPreview.getPageCount());
    }

    @Test
    public void speakerTapTurnsTheSoundOnAndItsHoldOpensTheSoundSettings() throws Exception
    {
        // The lowest bit of featureFlags, which one speaker tap is expected to flip. The start
        // value is not fixed, so the expected value is 1 - before, which maps 0 to 1 and 1 to 0.
        int before = MainActivity.featureFlags & 1;
        tap("speakerRect");
        assertEquals(1 - before, MainActivity.featureFlags & 1);
        OverlayTaps.tap(activity, "speakerRect", 1000); // held
        // Robolectric records started activities instead of showing them, so the long press is
        // checked through the action of the next recorded intent.
        assertEquals(android.provider.Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void holdingPageModeAndRotateOffersTheirChoices() throws Exception
    {
        // A white page with a black rectangle only in its upper-left quarter (a new Paint draws
        // black). A 180-degree turn moves these dark pixels into the lower-right quarter, which
        // markOnTheLowerRight detects.
        Bitmap marked = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        marked.eraseColor(Color.WHITE);
        new Canvas(marked).drawRect(40, 40, 140, 180, new android.graphics.Paint()); // a black mark on the upper left
        // Written before any capture, so both pages show the mark.
        cameraSees(marked);
        takePages(2);
        OverlayTaps.tap(activity, "pageModeRect", 1000); // held
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Left
        // List position 2 of the held page-mode dialog must select Left.
        assertEquals(PageModeType.Left, activity.mPreview.getPreviewOverlay().getPageMode());
        tap("pageModeRect"); // tapped, and the rotate held right after: the rotate's own choice opens
        OverlayTaps.tap(activity, "rotateRect", 1000);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 180 degrees
        // no page under review: the last page taken turns, and its thumbnail with it
        String name = new File(activity.mPreview.getPages().get(1)).getName();
        // After .raw, the name is split on Z, and its seventh field (index 6) must hold the value
        // the rotate choice writes. The first page is left as it was.
        assertEquals("B4", name.substring(name.lastIndexOf(".raw") + 4).split("Z")[6]);
        // The overlay's private liveBitmap, read by reflection through DeliveryTest.overlayField,
        // is the thumbnail that must now show the mark turned.
        assertTrue(markOnTheLowerRight((Bitmap) DeliveryTest.overlayField(activity.mPreview.getPreviewOverlay(), "liveBitmap")));
        // Delivered as separate JPEGs rather than a PDF, so each page can be decoded and checked
        // on its own.
        File[] delivered = submitToThePhone(activity, false, ".jpg");
        // Sorted by file name, which the test takes as page order. Only the second delivered page
        // must carry the mark on its lower right.
        java.util.Arrays.sort(delivered);
        assertEquals(2, delivered.length);
        assertFalse(markOnTheLowerRight(BitmapFactory.decodeFile(delivered[0].getPath())));
        assertTrue(markOnTheLowerRight(BitmapFactory.decodeFile(delivered[1].getPath())));
    }

    /** More dark pixels in the page's lower right quarter than in its upper left one. */
    private static boolean markOnTheLowerRight(Bitmap page)
    {
        // dark[0] counts pixels with red below 100 in the upper-left quarter and dark[1] those in
        // the lower-right quarter. The other two quarters are ignored. Only the red channel is
        // tested, which suits black or grey ink.
        int[] dark = new int[2];
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if (Color.red(page.getPixel(x, y)) < 100) {
                    // Example on a 300 by 400 page: pixel (200, 300) has x >= 150 and y >= 200, so
                    // it counts in dark[1], while (40, 40) counts in dark[0].
                    if (x < page.getWidth() / 2 && y < page.getHeight() / 2) dark[0]++;
                    if (x >= page.getWidth() / 2 && y >= page.getHeight() / 2) dark[1]++;
                }
        // With no dark pixels both counts are 0, and the result is false.
        return dark[1] > dark[0];
    }

    @Test
    public void pageModeAndCropFrameAreKeptFromOneStartToTheNext() throws Exception
    {
        // Each tap steps the page mode one place. Starting from Single, two taps end on Left.
        tap("pageModeRect");
        tap("pageModeRect"); // Single, Double, Left
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // cropRect is private in PreviewOverlay, hence the reflection. new Rect copies its value,
        // so the later comparison does not depend on whether the overlay changes that same object
        // in place.
        Field field = PreviewOverlay.class.getDeclaredField("cropRect");
        field.setAccessible(true);
        Rect crop = new Rect((Rect) field.get(overlay));
        long t = SystemClock.uptimeMillis(); // the frame's top left corner dragged inwards
        // The finger goes down exactly on the frame's top-left corner, then moves in 10-pixel
        // steps to 120 pixels right and down, and lifts at that last point.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, crop.left, crop.top, 0));
        for (int d = 10; d <= 120; d += 10)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, crop.left + d, crop.top + d, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, crop.left + 120, crop.top + 120, 0));
        Rect moved = new Rect((Rect) field.get(overlay));
        // The drag must have changed the frame, or the check after the restart would prove
        // nothing.
        assertNotEquals(crop, moved);
        // pause() drives the activity's onPause. The wait then needs the PageModeP preference to
        // exist before the new start reads the saved state.
        started.pause(); // the app goes to the background
        waitFor(() -> activity.getSharedPrefs().contains("PageModeP"));
        // A new activity built from scratch, whose overlay must read back both the page mode and
        // the frame.
        activity = startApp(null); // and is started again
        assertEquals(PageModeType.Left, activity.mPreview.getPreviewOverlay().getPageMode());
        // Compared with the moved frame and not the first one, so a start that reset the frame to
        // its default would fail.
        assertEquals(moved, field.get(activity.mPreview.getPreviewOverlay()));
    }

    @Test
    public void twoPageFrameShowsItsHandlesAndItsMiddleHandleWidensTheGutterBand() throws Exception
    {
        tap("pageModeRect"); // Single to Double: two pages, a handle each side of the gutter in the frame's middle
        takePages(1);
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        Field field = PreviewOverlay.class.getDeclaredField("cropRect");
        field.setAccessible(true);
        // Read without a copy, and the coordinates are taken at once, before the drag.
        Rect crop = (Rect) field.get(overlay);
        // The frame's centre and its top-left corner, from before the drag, so the later pixel
        // probes use the geometry the frame is expected to keep.
        int x = crop.centerX(), y = crop.centerY(), left = crop.left, top = crop.top;
        // From 20 px left of the centre to 120 px left of it, a 100 px drag to the left: drag
        // moves it in ten steps of -10 px.
        drag(x - 20, y, x - 120, y); // the left middle handle dragged 100 pixels left
        // The overlay is drawn into an offscreen ARGB bitmap so its pixels can be sampled.
        Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen));
        // A second page taken after the drag. Its crop fields in the file name are compared with
        // the first page's.
        takePages(1);
        String before = activity.mPreview.getPages().get(0), after = activity.mPreview.getPages().get(1);
        // From .raw onwards each name holds the processing fields. Equal tails mean the drag left
        // the crop frame where it was.
        before = before.substring(before.lastIndexOf(".raw"));
        after = after.substring(after.lastIndexOf(".raw"));
        // handle is sampled 10 px inside the frame's top-left corner. band is sampled 30 px left
        // of the centre and 100 px above it, a point the test expects inside the gutter band the
        // drag widened.
        int handle = screen.getPixel(left + 10, top + 10), band = screen.getPixel(x - 30, y - 100);
        // All three conditions sit in one assert, so the message shows every sampled colour and
        // both name tails whenever any of them fails.
        assertTrue(String.format("the frame's corner %08x (a handle in the frame's blue), the gutter band %08x (shaded grey), crop %s before, %s after",
                        handle, band, before, after),
                Color.alpha(handle) > 150 && Color.red(handle) < 50 && Color.blue(handle) > 200 // a filled handle square
                        && Color.alpha(band) > 100 && Color.red(band) < 100 && Color.blue(band) < 100 // the band widened
                        && before.equals(after)); // and the frame did not move: the pages taken before and after have the same crop
    }

    @Test
    public void theLastDestinationStaysOnAtAStartAndAtItsTap() throws Exception
    {
        for (DestinationType d : DestinationType.values())
            PreviewOverlay.setDestinationEnabled(d, false); // a new process: none shown on, whatever an earlier test turned on
        // The phone's saved settings are turned off and saved before the start, so that start
        // finds no destination enabled.
        CloudParcel phone = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
        phone.setField(FieldType.Enabled, "false"); // every destination was turned off
        DeliveryTest.saveSettings(phone);
        // A new start with every destination off. The asserts expect the start to turn the phone
        // back on, both in the overlay's static flag and in the saved Enabled field.
        activity = startApp(null);
        assertTrue(PreviewOverlay.isDestinationEnabled(DestinationType.Smartphone));
        assertEquals("true", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Enabled));
        tap("autoToggleRect"); // shows the destination icons
        // Tapping the only enabled destination first saves Enabled as false, and then the overlay
        // is expected to turn it back on. The two waits check for each state in that order.
        tap("smartphoneBounds"); // the last one on
        waitFor(() -> "false".equals(MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Enabled))); // its toggle
        waitFor(() -> "true".equals(MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Enabled))
                && PreviewOverlay.isDestinationEnabled(DestinationType.Smartphone)); // then the overlay's fall-back
        assertTrue(PreviewOverlay.isDestinationEnabled(DestinationType.Smartphone));
        assertEquals("true", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Enabled));
    }

    @Test
    public void autoPageModeStaysBehindTheLicenceGate() throws Exception
    {
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        for (int i = 0; i < 4; i++) tap("pageModeRect"); // Single, Double, Left, Right, then Auto
        // Reaching Auto without a licence is expected to show the requires_license toast.
        assertEquals(MainActivity.getString("requires_license"), ShadowToast.getTextOfLatestToast());
        // The same tap is expected to start the trial.
        assertTrue(MainActivity.isTrialStarted());
        // Polled rather than read at once, because the trial end may reach the preferences after
        // the toast. It must then equal the static trialEndDate.
        waitFor(() -> activity.getSharedPrefs().getInt("SubscrptionXTrialEndYyyyDdMm", 0) != 0);
        assertEquals(MainActivity.trialEndDate, activity.getSharedPrefs().getInt("SubscrptionXTrialEndYyyyDdMm", 0));
        for (int i = 0; i < 5; i++) tap("pageModeRect"); // round again: the trial runs, still no licence
        // Five more taps go once round the cycle and land on Auto again. The running trial does
        // not make isLicenseValid true, a second toast is shown (two in all), and the mode still
        // ends on Auto.
        assertFalse(MainActivity.isLicenseValid());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(PageModeType.Auto, overlay.getPageMode());
    }

    @Test
    public void aSavedTrialEndIsReadAtTheNextStartAndNoNewTrialBegins() throws Exception
    {
        // An end three days from today, written as a yyyyMMdd integer. In that pattern a later
        // date is a larger number, and Locale.US keeps the digits ASCII for parseInt.
        int end = Integer.parseInt(new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(MainActivity.addDays(new java.util.Date(), 3)));
        // commit() writes synchronously, so the value is stored before the restart below reads it.
        activity.getSharedPrefs().edit().putInt("SubscrptionXTrialEndYyyyDdMm", end).commit();
        MainActivity.trialEndDate = 0; // a new process
        MainActivity.trialActive = false;
        // Used as a second start: a new JPEG, reset statics and a new activity that must read the
        // saved end instead of beginning a new trial.
        startCamera();
        waitFor(() -> MainActivity.isTrialStarted());
        assertTrue(MainActivity.trialActive); // the trial runs: the gift icon stays hidden
        for (int i = 0; i < 4; i++) tap("pageModeRect"); // Single, Double, Left, Right, then Auto
        assertEquals(MainActivity.getString("requires_license"), ShadowToast.getTextOfLatestToast());
        // The Auto tap must not replace the saved end: both the static field and the preference
        // still hold end.
        assertEquals(end, MainActivity.trialEndDate);
        assertEquals(end, activity.getSharedPrefs().getInt("SubscrptionXTrialEndYyyyDdMm", 0));
    }

    @Test
    public void voiceNoteIsRecordedStoppedGivenToTheChosenDestinationsAndDeleted() throws Exception
    {
        tap("micRect"); // a fresh install: the microphone is asked for first
        // Robolectric records the permission request instead of showing it. With no permission
        // nothing records, so mAudioRecorderPath stays null.
        assertArrayEquals(new String[] {android.Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.mAudioRecorderPath);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO); // the user allows it
        // Second tap, now with the permission: recording starts, and its path is set
        // asynchronously, hence the wait.
        tap("micRect");
        waitFor(() -> activity.mAudioRecorderPath != null);
        String path = activity.mAudioRecorderPath;
        // The path must lie in a SkanApp/Content folder and be named recording, eight date digits,
        // an underscore, six time digits and .3gp.
        assertTrue(path, path.matches(".*/SkanApp/Content/recording\\d{8}_\\d{6}\\.3gp"));
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3}); // Robolectric's recorder writes no file
        // The third tap stops the recording. With a non-empty file in place, the note counts as
        // ready and its path is saved under AudioClipPath.
        tap("micRect");
        waitFor(() -> activity.mPreview.isAudioReady());
        assertEquals(path, activity.getSharedPrefs().getString("AudioClipPath", ""));
        // IncludeVoiceMail is saved as off for the phone and on for Email before the dialog opens,
        // so each click below flips a known value.
        for (DestinationType type : new DestinationType[] {DestinationType.Smartphone, DestinationType.Email}) {
            CloudParcel cp = new CloudParcel(type);
            cp.setField(FieldType.IncludeVoiceMail, type == DestinationType.Email ? "true" : "false");
            activity.saveSettingsPerm_OT(cp);
        }
        tap("micRect"); // a voice note is kept: its destinations
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0); // the phone gets it
        choice.getListView().performItemClick(null, 2, 2); // the email does not
        // The positive button saves both choices. Email's change is polled because the save
        // happens asynchronously.
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "false".equals(MainActivity.getSettingsPerm_OT(DestinationType.Email).getField(FieldType.IncludeVoiceMail)));
        assertEquals("true", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.IncludeVoiceMail));
        assertEquals("false", MainActivity.getSettingsPerm_OT(DestinationType.Email).getField(FieldType.IncludeVoiceMail));
        // With a note kept, the next mic tap offers it again. The neutral button must delete both
        // the file and the ready state.
        tap("micRect");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !new File(path).exists() && !activity.mPreview.isAudioReady());
        assertFalse(new File(path).exists());
        // The default "x" tells an absent key apart from the empty string the deletion must store.
        assertEquals("", activity.getSharedPrefs().getString("AudioClipPath", "x"));
    }

    @Test
    public void recordingThatLeftNoFileIsNoVoiceNote() throws Exception
    {
        // Permission is granted up front. Unlike the previous test, no bytes are ever written to
        // the recording path.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap("micRect");
        waitFor(() -> activity.mAudioRecorderPath != null);
        // Stopping finds no file, so the path must go back to null without a note becoming ready.
        tap("micRect");
        waitFor(() -> activity.mAudioRecorderPath == null);
        assertFalse(activity.mPreview.isAudioReady());
        tap("micRect"); // records again instead of offering a note that is not there
        waitFor(() -> activity.mAudioRecorderPath != null);
        assertNotNull(activity.mAudioRecorderPath);
    }

    @Test
    public void penOfTheChosenWidthAndColourIsDrawnIntoThePage() throws Exception
    {
        takePages(1);
        tap("previewRect");
        tap("bounds20Rect"); // the edit icon: annotate
        tap("bounds22Rect"); // pen width
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // thick
        tap("bounds25Rect"); // pen colour
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(7); // blue
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // The stroke runs 50 px to each side of the overlay's horizontal middle, at half its
        // height.
        int middle = overlay.getWidth() / 2; // a stroke across the page's middle
        stroke(middle - 50, middle + 50, overlay.getHeight() / 2f);
        tap("bounds16Rect"); // apply
        // The first page's file, read after apply.
        Bitmap page = BitmapFactory.decodeFile(activity.mPreview.getPages().get(0));
        int blue = 0; // the thick pen is 16 dp wide on the screen, 48 pixels, about 12 on the page
        // Only the page's middle column is scanned, so the count is the stroke's thickness in page
        // pixels. A pixel counts when blue exceeds both red and green by more than 60.
        for (int py = 0; py < page.getHeight(); py++) {
            int c = page.getPixel(page.getWidth() / 2, py);
            if (Color.blue(c) - Color.red(c) > 60 && Color.blue(c) - Color.green(c) > 60) blue++;
        }
        assertTrue(String.valueOf(blue), blue >= 10); // the medium pen gives about 7
    }

    @Test
    public void typedTextAndAnArrowAreDrawnIntoThePage() throws Exception
    {
        // A 1200 by 1600 page painted all white (the default Graphics colour). Black ink then
        // stays near zero, and the row limits in the asserts below are in these page units.
        BufferedImage white = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 1200, 1600);
        ImageIO.write(white, "jpg", jpeg);
        takePages(2);
        tap("previewRect"); // the review, at the second page
        tap("bounds20Rect"); // the edit icon: annotate
        tap("bounds25Rect"); // pen colour, before typing
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(7); // blue
        typeText("PAID 12.05"); // text: none selected, a new one, its top left at the screen's middle
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        int w = overlay.getWidth(), h = overlay.getHeight();
        drag(w / 2f, h / 4f, w / 2f, h / 4f); // a tap beside the box lets it go
        drag(w / 2f + 15, h / 2f + 15, w / 2f + 15, h / 2f + 315); // a tap on the box takes it again, and it is dragged down
        drag(w / 2f, h / 4f, w / 2f, h / 4f); // and let go
        typeText("NET 30"); // a second box at the middle, picked red: it turns red, the first stays blue
        tap("bounds25Rect");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(5); // red
        tap("bounds16Rect"); // apply
        // The second page, read after apply.
        Bitmap edited = BitmapFactory.decodeFile(activity.mPreview.getPages().get(1));
        int[] text = blueBlackAndRed(edited);
        // blueBlackAndRed returns counts of blue, black and red pixels. On the white page, more
        // than 100 blue and fewer than 10 black means the first box came out blue, with no black
        // text.
        assertTrue(text[0] + " blue, " + text[1] + " black", text[0] > 100 && text[1] < 10); // the text in blue
        Rect blue = ink(edited, true), red = ink(edited, false);
        // The first box was dragged 300 px down on the screen, so its blue ink must start below
        // row 1000 of 1600. The red box stayed at the middle, between rows 700 and 1000.
        assertTrue("blue text in " + blue + ", red in " + red + " of 1200x1600", blue.top > 1000 && red.top > 700 && red.bottom < 1000);
        tap("bounds20Rect");
        tap("bounds25Rect"); // the pen blue again
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(7);
        tap("addArrowBounds"); // an arrow in the page's middle
        tap("bounds16Rect");
        // A second edit of the same page: the arrow must add more than 1000 blue pixels to the
        // count measured after the text alone.
        assertTrue(blueBlackAndRed(BitmapFactory.decodeFile(activity.mPreview.getPages().get(1)))[0] > text[0] + 1000);
        tap("bounds1Rect"); // the first page, edited with a red stroke low on it: its own edit only
        tap("bounds20Rect");
        tap("bounds25Rect");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(5); // red
        // A red stroke from x 400 to 700 at 70 percent of the overlay's height.
        stroke(400, 700, activity.mPreview.getPreviewOverlay().getHeight() * 0.7f);
        tap("bounds16Rect");
        int[] first = blueBlackAndRed(BitmapFactory.decodeFile(activity.mPreview.getPages().get(0)));
        assertTrue(first[0] + " blue, " + first[2] + " red", first[0] == 0 && first[2] > 100); // the stroke, not the text
        tap("backRect");
        // Both pages delivered as JPEGs and sorted by name. The first must keep its red stroke
        // with almost no blue, and the second its blue text and arrow with almost no black.
        File[] delivered = submitToThePhone(activity, false, ".jpg");
        java.util.Arrays.sort(delivered);
        int[] one = blueBlackAndRed(BitmapFactory.decodeFile(delivered[0].getPath()));
        int[] two = blueBlackAndRed(BitmapFactory.decodeFile(delivered[1].getPath()));
        assertTrue(one[0] < 10 && one[2] > 100 && two[0] > 1000 && two[1] < 10);
    }

    /** A finger dragged across the overlay from x0 to x1 at height y, in steps of 5 pixels. */
    private void stroke(int x0, int x1, float y)
    {
        // Event times: down at t, each move at t plus its own x coordinate in ms, and up at t +
        // 2000. The move times only need to rise, and they do because x rises.
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Moves stop at the last 5-pixel step that does not pass x1. Example: with x0 400 and x1
        // 700, the moves run 405, 410 and so on to 700.
        for (int x = x0 + 5; x <= x1; x += 5)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        // The up always lands exactly on x1, even when x1 - x0 is not a multiple of 5.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** The text tap, the text typed and its OK; the screen shows the new box. */
    private void typeText(String typed) throws Exception
    {
        // bounds27Rect opens the text dialog, whose view is an EditText.
        tap("bounds27Rect");
        AlertDialog typing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(typing).getView()).setText(typed);
        typing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's result on the main looper before the overlay is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // As in tap, the overlay is drawn once into a throwaway bitmap, so later touches meet the
        // layout with the new box in it.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Where the page's blue (or red) pixels are. */
    private static Rect ink(Bitmap page, boolean blue)
    {
        // Starts inverted, with left and top at the page's size and right and bottom at 0, so the
        // matching pixels that Rect.union adds replace those bounds. If no pixel matches, it stays
        // as set here, with left greater than right.
        Rect r = new Rect(page.getWidth(), page.getHeight(), 0, 0);
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++) {
                int c = page.getPixel(x, y);
                // Blue mode keeps pixels whose blue exceeds red by more than 60, and red mode the
                // reverse. Example: (200, 20, 20) is red, since 200 - 20 = 180 > 60.
                if ((blue ? Color.blue(c) - Color.red(c) : Color.red(c) - Color.blue(c)) > 60) r.union(x, y);
            }
        return r;
    }

    /** A finger put down at (x0, y0) and moved to (x1, y1) in ten steps. */
    private void drag(float x0, float y0, float x1, float y1)
    {
        // Ten moves evenly spaced: move i sits at fraction i/10 of the way, so the tenth is on
        // (x1, y1). The moves are 30 ms apart and the finger lifts at 400 ms. With equal start and
        // end points this is a tap held for 400 ms, as typedTextAndAnArrowAreDrawnIntoThePage uses
        // it.
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The page's blue pixels, its black ones and its red ones. */
    private static int[] blueBlackAndRed(Bitmap page)
    {
        // Each pixel counts at most once, tested in the order blue, black, red. Example: (10, 10,
        // 90) counts as blue, since 90 - 10 = 80 > 60, even though it is also dark. White counts
        // in none.
        int[] n = new int[3];
        for (int py = 0; py < page.getHeight(); py++)
            for (int px = 0; px < page.getWidth(); px++) {
                int c = page.getPixel(px, py);
                if (Color.blue(c) - Color.red(c) > 60) n[0]++;
                else if (Color.red(c) < 100 && Color.blue(c) < 100) n[1]++;
                else if (Color.red(c) - Color.blue(c) > 60) n[2]++;
            }
        return n;
    }

    @Test
    public void cropCornersDraggedInCutThePage() throws Exception
    {
        takePages(1); // a white page with a black rim 20 pixels wide
        tap("previewRect");
        // reviewRotatesThePage shows that one bounds28Rect tap turns the page 90 degrees, so the
        // 300 by 400 page becomes landscape, which the size assert below expects.
        tap("bounds28Rect"); // turned
        tap("bounds16Rect");
        tap("bounds19Rect"); // crop: a handle on each corner of the page
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // Drawn once so the private corner fields hold the handle positions for this layout.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        // Each entry gives a private PointF field, then the x and y signs of a 150 px inward drag
        // from that corner. The third entry moves right and up, so it sits at the lower left, and
        // the fourth moves left and up, from the lower right.
        String[][] corners = {{"cornerTopLeft2", "1", "1"}, {"cornerTopRight2", "-1", "1"}, {"anchorPoint", "1", "-1"}, {"cropPointExtra11", "-1", "-1"}};
        for (String[] corner : corners) {
            Field f = PreviewOverlay.class.getDeclaredField(corner[0]);
            f.setAccessible(true);
            android.graphics.PointF p = (android.graphics.PointF) f.get(overlay);
            // Example for the second entry: dx = 150 * -1 = -150 and dy = 150 * 1 = 150.
            float x = p.x, y = p.y, dx = 150 * Integer.parseInt(corner[1]), dy = 150 * Integer.parseInt(corner[2]);
            long t = SystemClock.uptimeMillis();
            // One move straight to the target, then the finger lifts there.
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        }
        tap("bounds16Rect"); // the check
        Bitmap page = BitmapFactory.decodeFile(activity.mPreview.getPages().get(0));
        // Still landscape, but cut below 380 by 280 by the inward drags on a page about 400 by
        // 300.
        assertTrue(page.getWidth() + "x" + page.getHeight(), page.getWidth() < 380 && page.getHeight() < 280 && page.getWidth() > page.getHeight());
        // Pixels 2 px in from each corner must have red above 200, so the black rim 20 px wide is
        // gone.
        for (int[] p : new int[][] {{2, 2}, {page.getWidth() - 3, 2}, {2, page.getHeight() - 3}, {page.getWidth() - 3, page.getHeight() - 3}})
            assertTrue(Color.red(page.getPixel(p[0], p[1])) > 200); // the rim is cut off
        tap("backRect");
        Bitmap delivered = BitmapFactory.decodeFile(submitToThePhone(activity, false, ".jpg")[0].getPath());
        assertEquals(page.getWidth(), delivered.getWidth(), 3); // the engine takes the page as cropped, not cut again
        assertEquals(page.getHeight(), delivered.getHeight(), 3);
    }

    @Test
    public void reviewRotatesThePage() throws Exception
    {
        takePages(1);
        tap("previewRect");
        tap("bounds28Rect"); // rotate
        tap("bounds16Rect"); // apply
        String name = new File(activity.mPreview.getPages().get(0)).getName();
        assertEquals("5A", name.substring(name.lastIndexOf(".raw") + 4).split("Z")[6]); // the engine turns the page 90 degrees
        tap("bounds20Rect"); // edit: a red stroke across the upper part of the page as shown, turned
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // A stroke 600 px long, 250 px above the screen's middle.
        stroke(overlay.getWidth() / 2 - 300, overlay.getWidth() / 2 + 300, overlay.getHeight() / 2f - 250);
        tap("bounds16Rect");
        tap("backRect");
        Bitmap page = BitmapFactory.decodeFile(submitToThePhone(activity, false, ".jpg")[0].getPath());
        // The same inverted-rectangle bounding as ink in red mode.
        Rect red = new Rect(page.getWidth(), page.getHeight(), 0, 0);
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if (Color.red(page.getPixel(x, y)) - Color.blue(page.getPixel(x, y)) > 60) red.union(x, y);
        // The delivered page must be landscape, and the stroke more than twice as wide as it is
        // tall, lying wholly in the page's upper half.
        assertTrue(page.getWidth() + "x" + page.getHeight() + ", red in " + red, // the delivered page turned, the stroke along its top
                page.getWidth() > page.getHeight() && red.width() > 2 * red.height() && red.bottom < page.getHeight() / 2);
    }

    @Test
    public void rearrangingPutsTheSecondPageFirstInTheSubmittedPdf() throws Exception
    {
        for (int left : new int[] {0, 1}) { // lines of print on the upper half, then on the left half
            // Two 850 by 1100 pages. The first has three long lines at y 300, 350 and 400, all in
            // the upper half. The second has short lines from y 200 to 900 that start at x 150,
            // keeping its print in the left half.
            Bitmap page = Bitmap.createBitmap(850, 1100, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(page);
            c.drawColor(Color.WHITE);
            android.graphics.Paint ink = new android.graphics.Paint();
            ink.setTextSize(36);
            for (int y = left == 0 ? 300 : 200; y < (left == 0 ? 450 : 950); y += 50) c.drawText(left == 0 ? "The quick brown fox jumps over" : "The quick", 150, y, ink);
            cameraSees(page);
            takePages(1);
        }
        tap("previewRect"); // the second page
        // Two 90-degree turns, each applied, give 180 degrees.
        for (int i = 0; i < 2; i++) {
            tap("bounds28Rect"); // turned upside down: its print on the right half
            tap("bounds16Rect");
        }
        tap("bounds13Rect"); // rearrange
        assertNotNull(activity.mPreview.getRearrangeView());
        tap("bounds2Rect"); // cancelled: the strip goes
        assertNull(activity.mPreview.getRearrangeView());
        tap("bounds13Rect"); // rearrange: the pages being taken
        androidx.recyclerview.widget.RecyclerView row = activity.mPreview.getRearrangeView();
        // The strip's adapter fills asynchronously, with one item per page.
        waitFor(() -> row.getAdapter().getItemCount() == 2);
        // The strip is measured and laid out at 600 by 200 so view holders exist for adapter
        // positions 0 and 1 before they are clicked.
        row.measure(android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 600, 200);
        row.findViewHolderForAdapterPosition(1).itemView.performLongClick(); // pick up the second page
        row.findViewHolderForAdapterPosition(0).itemView.performClick(); // and put it first
        tap("bounds16Rect"); // apply
        // After apply, the strip's adapter is expected to be empty.
        waitFor(() -> row.getAdapter().getItemCount() == 0);
        tap("bounds16Rect"); // back on the last page
        tap("backRect"); // to the camera
        // Submitted as a single PDF.
        File pdf = submitToThePhone(activity, true, ".pdf")[0];
        File png = File.createTempFile("pages", "");
        // pdftoppm renders each PDF page to a PNG at 30 dpi, named from the prefix with -1.png,
        // -2.png and so on. It must exit with 0.
        assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "30", "-png", pdf.getPath(), png.getPath()).inheritIO().start().waitFor());
        String[] halves = new String[2];
        for (int i = 0; i < 2; i++) {
            BufferedImage page = ImageIO.read(new File(png.getPath() + "-" + (i + 1) + ".png"));
            int[] ink = new int[4]; // upper, lower, left, right
            for (int y = 0; y < page.getHeight(); y++)
                for (int x = 0; x < page.getWidth(); x++)
                    if ((page.getRGB(x, y) & 0xFF) < 128) {
                        // A dark pixel is one whose blue byte is under 128. y * 2 / height gives 0
                        // for the upper half and 1 for the lower one. Example: on a render 255
                        // pixels tall, y = 200 gives 400 / 255 = 1. Likewise, 2 + x * 2 / width
                        // gives 2 for left and 3 for right.
                        ink[y * 2 / page.getHeight()]++;
                        ink[2 + x * 2 / page.getWidth()]++;
                    }
            // A page is named by the half that alone holds ink: more than 20 dark pixels there and
            // none in the opposite half. Otherwise the raw counts are kept, so the failing assert
            // shows them.
            halves[i] = ink[0] > 20 && ink[1] == 0 ? "upper" : ink[2] > 20 && ink[3] == 0 ? "left" : ink[3] > 20 && ink[2] == 0 ? "right" : java.util.Arrays.toString(ink);
        }
        assertArrayEquals(new String[] {"right", "upper"}, halves); // the turned page first, still turned
    }

    @Test
    public void whiteBalanceTapMakesTheTappedColourWhite() throws Exception
    {
        BufferedImage yellowish = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = yellowish.getGraphics();
        g.setColor(new java.awt.Color(230, 210, 150)); // white paper under warm light
        g.fillRect(0, 0, 300, 400);
        ImageIO.write(yellowish, "jpg", jpeg);
        takePages(1);
        tap("previewRect");
        tap("bounds7Rect"); // white balance
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        long t = SystemClock.uptimeMillis();
        // Down and up at the overlay's centre, where the page shows the warm colour.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 0));
        // The middle of the 300 by 400 page after the tap. Every channel must exceed 245, so the
        // sampled colour was made white.
        int c = BitmapFactory.decodeFile(activity.mPreview.getPages().get(0)).getPixel(150, 200);
        assertTrue(Integer.toHexString(c), Color.red(c) > 245 && Color.green(c) > 245 && Color.blue(c) > 245);
    }

    @Test
    public void colourModeTapsSetThePagesColourMode() throws Exception
    {
        takePages(1);
        tap("previewRect");
        // Each entry pairs a button with the colour mode it must set.
        for (Object[] mode : new Object[][] {{"bounds8Rect", ColorModeType.GrayScale}, {"bounds9Rect", ColorModeType.BW}, {"bounds4Rect", ColorModeType.Color}}) {
            tap((String) mode[0]);
            String name = new File(activity.mPreview.getPages().get(0)).getName();
            // The third field after .raw, split on Z, must be the mode's value in lowercase hex.
            // Example: a value of 10 is written "a".
            assertEquals(Integer.toHexString(((ColorModeType) mode[1]).getValue()), name.substring(name.lastIndexOf(".raw") + 4).split("Z")[2]);
            assertEquals(mode[1], ScanState.getPreviewColorMode());
        }
    }

    @Test
    public void secondGreyTapSetsTheGreyStrength() throws Exception
    {
        Bitmap paper = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A flat 180 grey page, so any change at the shown middle comes from the grey strength
        // alone.
        paper.eraseColor(Color.rgb(180, 180, 180));
        cameraSees(paper);
        takePages(1);
        tap("previewRect");
        tap("bounds8Rect"); // grey
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // Measured at the 0.5 strength set in startCamera, where the grey must stay within 8 of
        // 180.
        int before = shownMiddle(overlay);
        tap("bounds8Rect"); // again: its strength
        // The second grey tap's dialog holds a SeekBar. Progress 100 must set grayEnhanceFraction
        // to 1.
        android.widget.SeekBar strength = (android.widget.SeekBar) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        strength.setProgress(100);
        // Lets the SeekBar's change reach the overlay before it is drawn again.
        shadowOf(Looper.getMainLooper()).idle();
        int after = shownMiddle(overlay);
        assertEquals(180, Color.red(before), 8);
        assertTrue(Color.red(after) + " after " + Color.red(before), Color.red(after) > Color.red(before) + 15); // the greys stretched
        assertEquals(1f, MainActivity.grayEnhanceFraction, 0.001);
    }

    /** The middle of the page the overlay shows. */
    private static int shownMiddle(PreviewOverlay overlay)
    {
        // Draws the whole overlay offscreen and samples its centre pixel, which lies on the page
        // while the review shows it.
        Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen));
        return screen.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2);
    }

    @Test
    public void addedImageIsDrawnIntoThePage() throws Exception
    {
        takePages(1);
        tap("previewRect");
        // A 60 by 60 pure green PNG in a temp file.
        BufferedImage green = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = green.getGraphics();
        g.setColor(java.awt.Color.GREEN);
        g.fillRect(0, 0, 60, 60);
        File png = File.createTempFile("image", ".png");
        ImageIO.write(green, "png", png);
        addImageFrom(1); // an image file
        // Robolectric records the picker intent. The test answers it with the PNG's file URI as an
        // OK result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        // A non-null cropBitmap means the picked image has reached the overlay.
        waitFor(() -> imageToAdd(activity.mPreview.getPreviewOverlay()) != null);
        tap("bounds16Rect"); // apply
        Bitmap page = BitmapFactory.decodeFile(activity.mPreview.getPages().get(0));
        int greenPixels = 0;
        // Every second pixel in both directions, a quarter of the page. More than 100 strong
        // greens in this sample means the image was drawn in.
        for (int py = 0; py < page.getHeight(); py += 2)
            for (int px = 0; px < page.getWidth(); px += 2) {
                int c = page.getPixel(px, py);
                if (Color.green(c) > 180 && Color.red(c) < 80 && Color.blue(c) < 80) greenPixels++;
            }
        assertTrue(greenPixels > 100);
    }

    /** What the camera stand-in sees from now on. */
    private void cameraSees(Bitmap picture) throws Exception
    {
        // Overwrites the same jpeg file at JPEG quality 95. try-with-resources closes the stream
        // before any later capture reads the file.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The add-image tap, then the source chosen in its list. */
    private void addImageFrom(int source) throws Exception
    {
        // source is the list position: the calling tests use 0 for the camera, 1 for an image
        // file, 2 for the stored signature and 3 for deleting it.
        tap("addImageBounds");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(source);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap imageToAdd(PreviewOverlay overlay) throws Exception
    {
        // Reads PreviewOverlay's private cropBitmap. Callers test it for null or compare it by
        // reference.
        Field f = PreviewOverlay.class.getDeclaredField("cropBitmap");
        f.setAccessible(true);
        return (Bitmap) f.get(overlay);
    }

    @Test
    public void imageTakenForAGreyPageComesGreyAndStraight() throws Exception
    {
        takePages(1);
        tap("previewRect");
        tap("bounds8Rect"); // grey scale
        PreviewOverlay overlay = activity.mPreview.getPreviewOverlay();
        // A cream page with dark-red lines of text, rotated 5 degrees about its centre, so the
        // rows slope across the picture.
        Bitmap paper = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(paper);
        c.drawColor(Color.rgb(250, 240, 200));
        c.rotate(5, 300, 200);
        android.graphics.Paint ink = new android.graphics.Paint();
        ink.setColor(Color.rgb(120, 20, 20));
        ink.setTextSize(28);
        for (int y = 110; y <= 310; y += 50) c.drawText("The quick brown fox jumps over", 60, y, ink);
        cameraSees(paper);
        addImageFrom(0); // the camera
        waitFor(() -> imageToAdd(overlay) != null);
        Bitmap img = imageToAdd(overlay);
        // Averages the y of dark pixels in two bands, x 101 to 299 and x 300 to 499. x / 300 gives
        // 0 or 1, the band's index. On a straightened picture the two means stay close.
        double[] sum = new double[2], n = new double[2]; // dark rows left and right of the middle
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getPixel(x, y);
                // Every pixel must have equal red, green and blue, so the image is grey even
                // though the paper was coloured.
                assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
                if (Color.red(p) < 128 && x > 100 && x < 500) { sum[x / 300] += y; n[x / 300]++; }
            }
        assertEquals(sum[0] / n[0], sum[1] / n[1], 6); // without the deskew they differ by 13 rows
    }

    @Test
    public void signatureTakenForAColourPageKeepsItsInkOnTransparentPaperIsAddedAgainAndDeleted() throws Exception
    {
        takePages(1);
        tap("previewRect");
        // A light page with one thick dark-blue line, taken with the camera as the signature.
        Bitmap paper = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(paper);
        c.drawColor(Color.rgb(235, 230, 220));
        android.graphics.Paint ink = new android.graphics.Paint();
        ink.setColor(Color.rgb(20, 30, 120));
        ink.setStrokeWidth(8);
        c.drawLine(40, 140, 260, 60, ink);
        cameraSees(paper);
        addImageFrom(0); // the camera
        // The expected store for the signature, in the SkanApp/Config folder.
        File png = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), "signature.png");
        waitFor(() -> imageToAdd(activity.mPreview.getPreviewOverlay()) != null);
        // The saved path must match.
        assertEquals(png.getPath(), activity.getSharedPrefs().getString("PathSignature", ""));
        Bitmap sig = BitmapFactory.decodeFile(png.getPath());
        // The paper's corner at (20, 20) must be fully transparent, and the line's midpoint at
        // (150, 100) fully opaque.
        assertEquals(0, Color.alpha(sig.getPixel(20, 20)));
        assertEquals(255, Color.alpha(sig.getPixel(150, 100)));
        // Kept so the stored signature, added next, can be told apart by reference.
        Bitmap taken = imageToAdd(activity.mPreview.getPreviewOverlay());
        tap("bounds16Rect"); // apply
        addImageFrom(2); // the stored signature
        // Choosing the stored signature must load a new bitmap object, whose paper is again
        // transparent.
        waitFor(() -> imageToAdd(activity.mPreview.getPreviewOverlay()) != taken);
        assertEquals(0, Color.alpha(imageToAdd(activity.mPreview.getPreviewOverlay()).getPixel(20, 20)));
        tap("bounds16Rect");
        addImageFrom(3); // delete it
        waitFor(() -> !png.exists());
        assertEquals("", activity.getSharedPrefs().getString("PathSignature", "x"));
    }

    @Test
    public void timerTakesAPicture() throws Exception
    {
        MainActivity.SHOW_AR_BUTTON = false; // the AR button and the timer share a place
        MainActivity.SHOW_TIMER_BUTTON = true;
        MainActivity.TIMER_SECONDS = 1;
        // auxRect is where the timer button sits once the AR button is hidden.
        tap("auxRect");
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        // The timer is stopped, and the statics are set back the other way, because statics
        // outlive this test.
        activity.mPreview.getPreviewOverlay().stopTimer();
        MainActivity.SHOW_AR_BUTTON = true;
        MainActivity.SHOW_TIMER_BUTTON = false;
        assertEquals(1, activity.mPreview.getPageCount());
    }

    @Test
    public void headsetAndVolumeButtonsTakePictures() throws Exception
    {
        Thread.sleep(850); // the overlay takes no picture in its first 800 ms
        // A headset-plug broadcast with state 1 must mark a wire as connected.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.isWireConnected);
        // The headset hook's down and up, sent as media-button broadcasts.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        // Advances the main looper's clock by DOUBLE_CLICK_TIME, so the wait for a possible second
        // click runs out and the single click is acted on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RemoteControlReceiver.DOUBLE_CLICK_TIME));
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        Thread.sleep(850);
        // A volume-up press and release sent straight to the activity, followed by the same looper
        // advance.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RemoteControlReceiver.DOUBLE_CLICK_TIME));
        waitFor(() -> activity.mPreview.getPageCount() == 2 && !activity.mPreview.isBusy());
        assertEquals(2, activity.mPreview.getPageCount());
    }

    @Test
    public void autoCropCutsThePageOutOfThePicture() throws Exception
    {
        // A 300 by 400 picture with a dark 180 by 280 rectangle turned 6 degrees on a light grey
        // background.
        BufferedImage scene = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = scene.createGraphics();
        g.setColor(new java.awt.Color(210, 210, 210));
        g.fillRect(0, 0, 300, 400);
        g.setColor(new java.awt.Color(40, 40, 40));
        g.rotate(Math.toRadians(-6), 150, 200); // a page turned a little, on a lighter table
        g.fillRect(60, 60, 180, 280);
        ImageIO.write(scene, "jpg", jpeg);
        for (int i = 0; i < 4; i++) tap("pageModeRect"); // Auto: the run begins on the trial
        // Each surface callback is told the surface was destroyed and then created, so the preview
        // restarts with the new picture.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.mPreview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
            cb.surfaceCreated(holder); // the camera shows the page
        }
        // Runs the tasks the restart posted before the capture.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(850); // the overlay takes no picture in its first 800 ms
        tap("captureRect");
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        File[] pages = submitToThePhone(activity, false, ".jpg");
        Bitmap page = BitmapFactory.decodeFile(pages[0].getPath());
        // The delivered page must be about the rectangle's size, within 20 px each way.
        assertEquals(180, page.getWidth(), 20);
        assertEquals(280, page.getHeight(), 20);
        // Points 10 px in from each corner must be dark, so the cut lies inside the turned
        // rectangle.
        for (int[] p : new int[][] {{10, 10}, {page.getWidth() - 10, 10}, {10, page.getHeight() - 10}, {page.getWidth() - 10, page.getHeight() - 10}})
            assertTrue(Color.red(page.getPixel(p[0], p[1])) < 100); // the page reaches every corner
    }

    /**
     * The submit tap with the phone's folder Scans on (pages as a PDF or as pictures), then the
     * engine starts and delivers there: the files delivered with that ending.
     */
    static File[] submitToThePhone(MainActivity activity, boolean pdf, String ending) throws Exception
    {
        // Phone settings with the folder Scans, and Convert2Pdf set to pdf.
        CloudParcel phone = new CloudParcel(DestinationType.Smartphone);
        phone.addField(FieldType.Folder, "Scans");
        phone.addField(FieldType.Convert2Pdf, String.valueOf(pdf));
        // Saved, and the phone's overlay flag turned on, before the submit tap reads them.
        DeliveryTest.saveSettings(phone);
        PreviewOverlay.setDestinationEnabled(DestinationType.Smartphone, true);
        OverlayTaps.tap(activity, "submitRect", 0);
        // The submitted pages leave the screen.
        waitFor(() -> activity.mPreview.getPageCount() == 0);
        // The test creates the CloudTransfer service itself and destroys it once files have
        // appeared or the wait is over.
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Scans");
        // Polls up to 600 times at 100 ms, about 60 s, until a name in the Scans folder contains
        // the ending.
        for (int i = 0; i < 600 && (folder.list() == null || !String.join(",", folder.list()).contains(ending)); i++) Thread.sleep(100);
        service.destroy();
        // listFiles returns null if the folder does not exist. Otherwise only the files ending
        // with ending are returned.
        return folder.listFiles((dir, name) -> name.endsWith(ending));
    }

    /** The screen startApp started last. */
    static org.robolectric.android.controller.ActivityController<MainActivity> started;

    /** The app as a user starts it on a fresh install: storage allowed, the CloudTransfer service bound. */
    static MainActivity startApp(CloudTransfer service) throws Exception
    {
        // Storage permission is granted before the activity is built.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a service given, binding to CloudTransfer hands back that service's binder.
        if (service != null)
            shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, CloudTransfer.class), service.onBind(null));
        // setup() drives the activity through create, start and resume until it is visible.
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        // The preview's first child is the camera's SurfaceView.
        SurfaceView surface = (SurfaceView) activity.mPreview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback is told the surface now exists.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        Field shown = PreviewOverlay.class.getDeclaredField("captureVisible"); // the start-up task shows the saved destinations
        shown.setAccessible(true);
        // Up to 100 rounds, each advancing the main looper by DELAY_SOUND_MSEC and sleeping 20 ms,
        // until captureVisible is true. If it never turns true, the activity is returned anyway.
        for (int i = 0; i < 100 && !shown.getBoolean(activity.mPreview.getPreviewOverlay()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_SOUND_MSEC));
            Thread.sleep(20);
        }
        return activity;
    }

    /** Waits for the settings dialog of the destination named title. */
    static android.app.AlertDialog settingsOf(String title) throws Exception
    {
        // Matches only a showing dialog whose title equals title.
        java.util.concurrent.Callable<android.app.AlertDialog> latest = () -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
        };
        waitFor(() -> latest.call() != null);
        // Evaluated once more after the wait, so the result is null if no matching dialog appeared
        // in time.
        return latest.call();
    }

    @Test
    public void shutterTapTakesAPageAndShowsItsThumbnail() throws Exception
    {
        // A second start inside the test, replacing the one from startCamera.
        activity = startApp(null);
        Thread.sleep(850); // the overlay takes no picture in its first 800 ms
        OverlayTaps.tap(activity, "captureRect", 50);
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        File raw = new File(activity.mPreview.getLastPicturePath());
        // The raw file's parent folders must be SkanApp/PendingRaw.
        assertEquals("SkanApp/PendingRaw", raw.getParentFile().getParentFile().getName() + "/" + raw.getParentFile().getName());
        // timestamp (19 characters), group 1, then the processing fields after ".raw"
        assertTrue(raw.getName(), raw.getName().matches("\\d{8}_\\d{6}_\\d{3}1Z\\.raw1Z1Z.*ZSZFZF"));
        // The raw page must be byte-for-byte the JPEG.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(raw.toPath()));
        // Taking a page gives the overlay a captured bitmap for the thumbnail.
        assertTrue(activity.mPreview.getPreviewOverlay().hasCapturedBitmap());
    }

    @Test
    public void submitTapAndARHoldHandTheScanOn() throws Exception
    {
        activity = startApp(null);
        // The pending folder, where the raw pages and the group files are written.
        File pending = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PENDING_RAW_DIR));
        Thread.sleep(850);
        OverlayTaps.tap(activity, "captureRect", 50);
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        OverlayTaps.tap(activity, "submitRect", 50);
        waitFor(() -> activity.mPreview.getPageCount() == 0);
        // The group file for group 1, read as UTF-8.
        String cg = new String(Files.readAllBytes(new File(pending, "1.cg").toPath()), "UTF-8");
        // Its content must match the group pattern, starting with Scan_ and a date and time.
        assertTrue(cg, cg.matches("Scan_\\d{8}_\\d{6}\\|20~\\d{8}_\\d{6}\\^1~[13].*"));
        assertEquals(1, pending.list((d, n) -> n.contains(".raw")).length); // no second picture
        assertFalse(activity.mPreview.getPreviewOverlay().hasCapturedBitmap());

        OverlayTaps.tap(activity, "audioRect", 50); // AR mode
        Thread.sleep(850);
        OverlayTaps.tap(activity, "captureRect", 50);
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        // A held submit, here after a capture in AR mode.
        OverlayTaps.tap(activity, "submitRect", 1000); // held
        waitFor(() -> new File(pending, "2.cg").exists());
        // The group id must then be 3.
        assertEquals(3, MainActivity.getCurrentGroupId_OT());
    }

    @Test
    public void destinationIconsTurnOnAndOffAndOpenTheirSettings() throws Exception
    {
        // Registers the stub documents provider, so the SD card's tree URI below can be resolved.
        com.brivetia.skanapp.stubs.SdCardDocumentsProvider.register();
        CloudParcel sd = new CloudParcel(DestinationType.SDCard);
        sd.addField(FieldType.Visible, "true");
        // The tree URI for primary:Scans under the stub provider's authority.
        sd.addField(FieldType.Account, android.provider.DocumentsContract.buildTreeDocumentUri(com.brivetia.skanapp.stubs.SdCardDocumentsProvider.AUTHORITY, "primary:Scans").toString());
        DeliveryTest.saveSettings(sd);
        CloudParcel pc = new CloudParcel(DestinationType.Computer);
        pc.addField(FieldType.Visible, "true");
        pc.addField(FieldType.Account, "Office,STANDIN-PC");
        pc.addField(FieldType.Folder, "C:\\Scans");
        DeliveryTest.saveSettings(pc);
        CloudParcel ubuntu = new CloudParcel(DestinationType.Ubuntu);
        ubuntu.addField(FieldType.Visible, "true");
        ubuntu.addField(FieldType.Account, "{}");
        ubuntu.addField(FieldType.Folder, "Scans");
        DeliveryTest.saveSettings(ubuntu);
        // The service is set up before the start, bound through startApp, and destroyed in
        // finally.
        CloudTransfer service = Robolectric.setupService(CloudTransfer.class);
        try {
            activity = startApp(service);
            OverlayTaps.tap(activity, "autoToggleRect", 50); // shows the destination icons
            // Each row gives the icon's field, the destination type's name, and the Enabled value
            // expected after one tap.
            String[][] icons = {{"sdCardBounds", "SDCard", "true"}, {"smartphoneBounds", "Smartphone", "false"},
                    {"computerRect", "Computer", "true"}, {"ubuntuRect", "Ubuntu", "true"}};
            for (String[] icon : icons) {
                DestinationType type = DestinationType.valueOf(icon[1]);
                OverlayTaps.tap(activity, icon[0], 50);
                // Waits until both the saved field and the overlay's static flag agree with the
                // expected value.
                waitFor(() -> MainActivity.getSettingsPerm_OT(type).getField(FieldType.Enabled).equals(icon[2]) && PreviewOverlay.isDestinationEnabled(type) == Boolean.parseBoolean(icon[2]));
                assertEquals(icon[1], icon[2], MainActivity.getSettingsPerm_OT(type).getField(FieldType.Enabled));
                assertEquals(icon[1], Boolean.parseBoolean(icon[2]), PreviewOverlay.isDestinationEnabled(type));
            }
            OverlayTaps.tap(activity, "emailRect", 50); // no account yet: its settings open, still off
            android.app.AlertDialog dialog = settingsOf("Email");
            assertFalse(PreviewOverlay.isDestinationEnabled(DestinationType.Email));
            assertFalse(Boolean.parseBoolean(MainActivity.getSettingsPerm_OT(DestinationType.Email).getField(FieldType.Enabled)));
            android.view.ViewGroup form = (android.view.ViewGroup) shadowOf(dialog).getView();
            // The values fill the form's EditText children in order.
            String[] values = {"office@localhost", "scanner@localhost", "secret", "127.0.0.1", "25"};
            for (int i = 0; i < values.length; i++) ((android.widget.EditText) form.getChildAt(i)).setText(values[i]);
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> PreviewOverlay.isDestinationEnabled(DestinationType.Email));
            assertEquals("true", MainActivity.getSettingsPerm_OT(DestinationType.Email).getField(FieldType.Enabled));
            assertTrue(PreviewOverlay.isDestinationEnabled(DestinationType.Email));
            OverlayTaps.tap(activity, "smartphoneBounds", 50); // within 900 ms the SD card is held: its own details open
            for (String[] icon : new String[][] {{"sdCardBounds", "SDCard"}, {"smartphoneBounds", "Smartphone"}, {"emailRect", "Email"}, {"computerRect", "Computer"}}) {
                OverlayTaps.tap(activity, icon[0], 1000); // held: the settings
                settingsOf(icon[1]).dismiss();
            }
            // Ubuntu's hold must open its status view, stored in ubuntuStatusView.
            OverlayTaps.tap(activity, "ubuntuRect", 1000);
            waitFor(() -> activity.ubuntuStatusView != null);
            assertNotNull(activity.ubuntuStatusView); // the Ubuntu configuration
        } finally {
            service.onDestroy();
        }
    }
}
