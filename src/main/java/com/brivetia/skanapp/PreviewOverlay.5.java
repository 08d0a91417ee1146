package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import com.brivetia.skanapp.pdf.FocusPoint;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreviewOverlay extends View
	{

	private static String TAG = "PreviewOverlay";

	private static final String cropLeftPKey = "CropLeftP";
	private static final String cropRightPKey = "CropRightP";
	private static final String micTopPKey = "MicTopP";
	private static final String submitRightLKey = "SubmitRightL";
	private static final String autoTopPKey = "AutoTopP";
	private static final String submitBottomPKey = "SubmitBottomP";
	private static final String cropMidLeftLKey = "CropMidLeftL";
	private static final String cropMidRightLKey = "CropMidRightL";

	public static final String select2OcrGridKey = "Select2OCRGrid";
	public static final String select2OcrTextKey = "Select2OCRText";

	/**
	 * Separator string
	 */
	public static final String separator = "·";

	public static float density;

	public static final int DefaultType = 0;
	public static final int QuadType = 1;
	public static final int TwinCurveType = 2;
	public static final int MagnetType = 3;
	public static final int GridType = 5;

	public static int shadowColor = Color.argb(0x20, 0x00, 0x00, 0x00); // dark
	public static int dimColor = Color.argb(0x80, 0x00, 0x00, 0x00); // dark
	public static int accentColor = Color.argb(0xff, 0xf2, 0x55, 0x12);

	/**
	 * The rectangle of the crop outline
	 */
	private static Rect cropRect = new Rect();
	private static RectF gutterRect = new RectF();
	private static RectF gutterBottomRect = new RectF();

	private static int cropMidWidth = 0;

	private static volatile float[] cornerPoints = new float[8];

	private static volatile boolean autoCropEnabled = false;

	public static int handleSize3 = 6;
	private static boolean autoDirty = false;
	private static boolean draggingMic = false;
	private static boolean draggingSubmit = false;

	public static int selectedIndex = 0;

	private static boolean phoneSelected = false;
	private static boolean phoneConvert = false;

	private static boolean sdCardSelected = false;
	private static boolean sdCardConvert = false;

	private static boolean emailSelected = false;
	private static boolean emailConvert = false;

	private static boolean computerSelected = false;
	private static boolean computerConvert = false;
	private static boolean desktopAltSelected = false;
	private static boolean desktopAltConvert = false;

	private static int drawFlags = 0;
	private static String pdfCaption = "";

	private static int restoreFlags = 0;
	private static String restoreCaption = "";

	private static int updateFlags = 0;
	private static String updateCaption = "";

	public static int noSelection = -1;
	/**
	 * for color /grayscale brightness/contrast
	 */
	private static int colorTextParam = 1;
	private static int gradientFlags = 3;
	public static int activeMode = 0;
	public static int cropMarginTop = 0;
	public static int activeTool = 0;

	private static int buttonFlags = 0;

	public static volatile boolean busy3 = false;
	public static volatile boolean cropReady = false;
	public static volatile boolean autoCapture = false;

	private static String downloadCaption = "";

	private static boolean captureButtonOn = false;
	private static boolean arMarkerVisible = false;
	private static boolean micButtonOn = false;

	public static float arrowLength = 200.0F;

	private CropController cameraCallback;
	private CropProcessor cameraController;

	private boolean enabled = true;

	private int defaultMargin = 48;
	private Rect barRect = new Rect();
	private int hitLeftIndex = 0;
	private int fitHeightOffset = 0;
	private int dragAnchor = 0;
	private int alphaHandle = 128;

	private final int cornerRadius;

	private volatile boolean dirty2;
	private boolean handleDragged;
	private int penWidthFrame;
	private int handleSize2;
	private int buttonFlagO;
	private int buttonFlagP;
	private int gDriveYellow;
	private boolean arrowMode;
	private Rect minCropRect;
	private boolean cloudEnabled;

	private AutoModeType autoCaptureMode;
	private AutoModeType autoSubmitMode;
	private AutoModeType autoMicMode;

	private boolean inFocus;
	private int autoCaptureDelay;
	private float focusX;
	private float focusY;

	private final int Triple;

	private boolean captureVisible;
	private PageModeType pageMode;
	private boolean arActive;
	private boolean auxEnabled;
	private long lastCaptureTime;
	private long captureIntervalMs;

	private boolean showTitle;
	private boolean hideSmartphoneBadge;
	private boolean phoneVoiceMail;
	private boolean sdCardVoiceMail;
	private boolean emailVoiceMail;
	private boolean computerVoiceMail;
	private boolean desktopAltVoiceMail;
	private boolean emailEnabled;
	private boolean computerEnabled;
	private boolean showDesktopAlt;
	private boolean hideAllPanels;
	private boolean sdCardEnabled;
	private String pageText;
	private Bitmap phoneIcon;
	private int viewWidth;
	private int viewHeight;

	private ScheduledFuture<?> timerFuture;
	private Runnable timerTask;
	private ScheduledThreadPoolExecutor timerExecutor;
	private int secondaryTimer;
	private volatile boolean isCropCornerMode;


	/**
	 * groupId selects the action, and ids not listed are ignored.
	 */
	public void drawSelectionPages(ArrayList<Integer> selectedIndices, List<List<ItemGroup<Integer, String, Integer>>> pageGroups, int groupId)
		{
		switch (groupId)
			{
			case 21:
			case 22:
				break;

			case 23:
				refresh();
				break;

			case 24:
{
			// The position of groupId in selectedIndices is also used as the index into
			// pageGroups, so both lists must stay in the same order. If the id is absent, nothing
			// happens.
			int index = indexOf(selectedIndices, groupId);
			if (index < 0) break;

			List<ItemGroup<Integer, String, Integer>> pageEntries = pageGroups.get(index);

			// Every entry calls setPageMode, so the last matching entry decides the final mode.
			// Each id picks one mode while pending and the next mode in the Single, Double, Left,
			// Right, Auto cycle otherwise.
			for (ItemGroup<Integer, String, Integer> item2 : pageEntries)
				{
				Integer.valueOf(item2.getStart());
				int pageId = item2.getEnd();
				switch (pageId)
					{
					case 40910:
						setPageMode(item2.isPending() ? PageModeType.Single : PageModeType.Double);
						break;
					case 40911:
						setPageMode(item2.isPending() ? PageModeType.Double : PageModeType.Left);
						break;
					case 40912:
						setPageMode(item2.isPending() ? PageModeType.Left : PageModeType.Right);
						break;
					case 40913:
						setPageMode(item2.isPending() ? PageModeType.Right : PageModeType.Auto);
						break;
					case 40914:
						setPageMode(item2.isPending() ? PageModeType.Auto : PageModeType.Single);
						break;
					}
				}
}
			break;

			case 25:
			if (cameraController != null)
				cameraController.rotate(90);
			break;
			case 26:
			if (cameraController != null)
				cameraController.rotate(270);
			break;

			case 30:
// Manual capture is ignored while AR is active.
if (!arActive)
	{
	requestCapture(true, false, false);
	autoDirty = false;
	}
			break;
			case 31:
			break;

			case 33:
			if (cameraController != null)
				cameraController.toggleFlash();
			break;

			case 38:
				updateHint();
				break;

			case 100:
				applyColorDefault(groupId);
				break;
			case 101:
				applyGrayScale(groupId);
				break;
			case 102:
				applyBlackWhite(groupId);
				break;
			case 103:
				applyColorText(groupId);
				break;
			case 104:
				applyColorPlus(groupId);
				break;
			case 105:
				commitActiveText();
				break;
			case 106:
				commitPending(groupId);
				break;
			case 107:
				commitText();
				break;

			case 108:
				toggleCropMode();
				break;

			case 109:
{
			invertColor();
			}
			break;

			case 110:
			{
			toggleCropSecondary(groupId);
			}
			break;

			case 111:
			case 112:
			case 113:
			case 114:
				break;

			case 115:
		    toggleHold();
		    break;

			case 116:
	onKeyPressed(groupId);
	break;

			case 117:
	applyHold();
	break;

			case 118:
				undoLast();
				break;

			case 120:
			case 122:
			case 123:
				break;

			case 121:
				previousPage();
				break;

			case 124:
					resetCropState();
				break;

			case 125:
tryCapture();
				break;

			case 130:
				finishEdit();
				break;

			case 131:
				// The pending crop is committed before the default colour is applied.
				commitPendingCrop();
				applyColorDefault(groupId);
				break;

			case 132:
		runCommand(groupId);
		break;
			}
		}

	/**
	 * Only ColorText and GrayScale keep a value. Other modes read 0 and ignore writes.
	 */
	public static int getColorValue(ColorModeType mode)
		{
		switch (mode)
			{
			case ColorText:
				return colorTextParam;
			case GrayScale:
				return gradientFlags;
			default:
				return 0;
			}
		}

	public static void setColorValue(int colorValue, ColorModeType mode)
		{
		switch (mode)
			{
			case ColorText:
				colorTextParam = colorValue;
				break;
			case GrayScale:
				gradientFlags = colorValue;
				break;
			default:
				break;
			}
		}


	public void setFlashOnOff(boolean isOn)
		{
		arrowMode = isOn;
		invalidate();
		}


	public boolean isFlashOn()
		{
		return arrowMode;
		}

	public int getGDriveYellow()
		{
		return gDriveYellow;
		}

	private boolean isScannerReady()
		{
		return ScannerState.isReady();
		}

	public boolean isInFocus()
		{
		return inFocus;
		}

	public int getToolbarColor()
		{
		return shadowColor;
		}

	public int getToolbarColorDark()
		{
		return dimColor;
		}

	private void setInFocus(boolean focus)
		{
		inFocus = focus;
		}

	public boolean isArActive()
		{
		return arActive;
		}

	public boolean isAuxEnabled()
		{
		return auxEnabled;
		}


	/**
	 * Any exception here is swallowed. postInvalidate allows this to be called from a non-UI
	 * thread.
	 */
	public void setRedrawNeeded(boolean redrawOn)
		{
		try
			{
			cloudEnabled = redrawOn;
			this.postInvalidate();
			}
		catch(Exception e) {}
		}


	public void setCapturePending(boolean capturePending)
		{
		isCropCornerMode = capturePending;
		}

	public int getCanvasWidth()
		{
		return viewWidth;
		}

	public int getPenWidthFrame()
		{
		return penWidthFrame;
		}

	public int getCanvasHeight()
		{
		return viewHeight;
		}

	public void setButtonActive(boolean isActive, ARButtonType type)
		{
		switch (type)
			{
			case Capture:
				captureButtonOn = isActive;
				break;
			case Submit:
				arMarkerVisible = isActive;
				break;
			case Mic:
				micButtonOn = isActive;
				break;
			}
		}

	public boolean isMicAutoMovable()
		{
		return autoMicMode == AutoModeType.Movable;
		}

	public boolean isCaptureAutoMovable()
		{
		return autoCaptureMode == AutoModeType.Movable;
		}

	public boolean isSubmitAutoMovable()
		{
		return autoSubmitMode == AutoModeType.Movable;
		}


	public static void setWarningFlag(int code)
		{
		// Flags are OR-ed in, so they build up until setWarningFlagOff clears them.
		PreviewOverlay.buttonFlags |= code;
		}

	public static void setWarningMessage(int code, String caption)
		{
		PreviewOverlay.buttonFlags |= code;
		PreviewOverlay.downloadCaption = caption;
		}

	// 0x1000 stores the code, 0x2000 clears it
	public static void setDrawStatus(int code, String caption)
		{
		// The store bit is checked first, so a code carrying both bits is stored. A code with
		// neither bit leaves the flags unchanged, but the caption is still replaced.
		if ((code & 0x1000) > 0)
			drawFlags = code;
		else if ((code & 0x2000) > 0)
			drawFlags = 0;

		PreviewOverlay.pdfCaption = caption;
		}

	public static void setRestoreStatus(int code, String caption)
		{
		if ((code & 0x1000) > 0)
			restoreFlags = code;
		else if ((code & 0x2000) > 0)
			restoreFlags = 0;

		PreviewOverlay.restoreCaption = caption;
		}

	public static void setUpdateStatus(int code, String caption)
		{
		if ((code & 0x1000) > 0)
			updateFlags = code;
		else if ((code & 0x2000) > 0)
			updateFlags = 0;

		PreviewOverlay.updateCaption = caption;
		}


	public static void setWarningFlagOff(int code)
		{
		PreviewOverlay.buttonFlags &= ~code;

		// The download caption is cleared only once bit 0x80 is off. Clearing other bits keeps it.
		if ((buttonFlags & 0x80) == 0)
			downloadCaption = "";
		}


	/**
	 * The pending scale is applied only on enabling, not on disabling.
	 */
	public void setAutoCropEnabled(boolean enabled)
		{
		this.enabled = enabled;
		if (this.enabled)
			{
			applyPendingScale();
			}
		}


	public void setStatusText(String pageText)
		{
		this.pageText = pageText;
		}


	public static boolean isDestinationEnabled(DestinationType type)
		{
		switch (type)
			{
			case Smartphone:
				return phoneSelected;
			case SDCard:
				return sdCardSelected;
			case Email:
				return emailSelected;
			case Computer:
				return computerSelected;
			case Ubuntu:
				return desktopAltSelected;
			default:
				return false;
			}
		}

	public static void setDestinationEnabled(DestinationType type, boolean enabled)
		{
		switch (type)
			{
			case Smartphone:
				phoneSelected = enabled;
				break;

			case SDCard:
				sdCardSelected = enabled;
				break;

			case Email:
				emailSelected = enabled;
				break;

			case Computer:
				computerSelected = enabled;
				break;

			case Ubuntu:
				desktopAltSelected = enabled;
				break;

			default:
				break;
			}
		}

	public static boolean isDestinationConvertToPdf(DestinationType type)
		{
		switch (type)
			{
			case Smartphone:
				return phoneConvert;
			case SDCard:
				return sdCardConvert;
			case Email:
				return emailConvert;
			case Computer:
				return computerConvert;
			case Ubuntu:
				return desktopAltConvert;
			default:
				return false;
			}
		}

	public boolean isDestinationVoiceMail(DestinationType type)
		{
		switch (type)
			{
			case Smartphone:
				return phoneVoiceMail;
			case SDCard:
				return sdCardVoiceMail;
			case Email:
				return emailVoiceMail;
			case Computer:
				return computerVoiceMail;
			case Ubuntu:
				return desktopAltVoiceMail;
			default:
				return false;
			}
		}


	public void stopTimerIfActive()
		{
		if (auxEnabled)
			{
			stopTimer();
			}
		}


	/**
	 * Only resets that do not come from the UI clear the drag state. Developer mode keeps the
	 * current auto modes.
	 */
	public void resetAutoModes(boolean fromUI)
		{
		if (!fromUI)
			{
			autoDirty = false;
			draggingSubmit = false;
			draggingMic = false;

			if (!MainActivity.developerMode)
				{
				setAutoCaptureMode(AutoModeType.Disabled);
				setAutoSubmitMode(AutoModeType.Disabled);
				setAutoMicMode(AutoModeType.Disabled);
				}
			}
		}


	/**
	 * Only a Disabled mode is raised to Enabled. Enabled or Movable is left as is.
	 */
	public void enableAutoSubmit()
		{
		if (autoSubmitMode == AutoModeType.Disabled)
			{
			setAutoSubmitMode(AutoModeType.Enabled);
			postInvalidate();
			}
		}

	public void enableAutoMic()
		{
		if (autoMicMode == AutoModeType.Disabled)
			{
			setAutoMicMode(AutoModeType.Enabled);
			postInvalidate();
			}
		}

	public void requestRefresh()
	{
	handleDragged = true;
	updateTextFrame(true);
	}

	public void refreshOverlay()
	{
	updateMicFrame(true, false);
	}

	public void setMicOn(DestinationType container)
		{
		switch (container)
			{
			case Smartphone:
				phoneVoiceMail = true;
				break;
			case SDCard:
				sdCardVoiceMail = true;
				break;
			case Email:
				emailVoiceMail = true;
				break;
			case Computer:
				computerVoiceMail = true;
				break;
			case Ubuntu:
				desktopAltVoiceMail = true;
				break;
			default:
				break;
			}
		}

	/**
	 * Integrate destination details into main flags for preview UI
	 */
	public void setDestinationStatus(CloudParcel destination)
		{
		switch (destination.getType())
			{
			case Smartphone:
				// Boolean.parseBoolean reads a missing value, or anything other than "true" in any
				// case, as false.
				phoneSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				phoneConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				phoneVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				// The smartphone Visible field is stored in hideAllPanels. The visible count and
				// bit 4 of getDestinationFlags use it as smartphone visibility.
				hideAllPanels = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				captureVisible = Boolean.parseBoolean(destination.getField(FieldType.AdjustWhiteBalance));
				hideSmartphoneBadge = Boolean.parseBoolean(destination.getField(FieldType.DeleteJPEGsUponConvert2PDF));
				break;

			case SDCard:
				sdCardSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				sdCardConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				sdCardVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				sdCardEnabled = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case Email:
				emailSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				emailConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				emailVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				emailEnabled = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case Computer:
				computerSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				computerConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				computerVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				computerEnabled = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case Ubuntu:
				desktopAltSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				desktopAltConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				desktopAltVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				showDesktopAlt = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case PDF:
				// OCR titling needs DoOCR true and a non-empty language list.
				showTitle = Boolean.parseBoolean(destination.getField(FieldType.DoOCR)) && !destination.getField(FieldType.OCRLanguagesCSV).isEmpty();
				break;

			default:
				break;
			}
		// invalidate must run on the UI thread, unlike postInvalidate.
		invalidate();
		}


	public boolean hasConvertingDestination()
		{
		return (phoneSelected && phoneConvert) ||
			(sdCardSelected && sdCardConvert) ||
			(emailSelected && emailConvert) ||
			(computerSelected && computerConvert) ||
			(desktopAltSelected && desktopAltConvert);
		}

	/**
	 * True when the smartphone is selected and either does not convert to PDF or conversion is not
	 * done before sending.
	 */
	public boolean isSmartphoneDirectSend()
		{
		if (phoneSelected)
			{
			if (!phoneConvert)
				return true;

			return !MainActivity.convertBeforeSend;
			}
		return false;
		}

	public boolean hasVoiceMailDestination()
		{
		if (phoneSelected && phoneVoiceMail)
			return true;
		else if (sdCardSelected && sdCardVoiceMail)
			return true;
		else if (emailSelected && emailVoiceMail)
			return true;
		else if (computerSelected && computerVoiceMail)
			return true;
		else if (desktopAltSelected && desktopAltVoiceMail)
			return true;
		else
			return false;
		}

	public boolean canConvertOcr()
		{
		return showTitle && (
			(phoneSelected && phoneConvert) ||
				(emailSelected && emailConvert) ||
				(sdCardSelected && sdCardConvert) ||
				(computerSelected && computerConvert) ||
				(desktopAltSelected && desktopAltConvert)
		);
		}

	/**
	 * Counts destinations whose Visible field is set, from 0 to 5.
	 */
	private int getDestinationCountVisible()
		{
		int count = 0;
		if (hideAllPanels)
			count++;
		if (sdCardEnabled)
			count++;
		if (emailEnabled)
			count++;
		if (computerEnabled)
			count++;
		if (showDesktopAlt)
			count++;
		return count;
		}


	public boolean canSendPdf()
		{
		return showTitle && (
			(phoneSelected && phoneConvert) ||
				(sdCardSelected && sdCardConvert) ||
				(emailSelected && emailConvert) ||
				(computerSelected && computerConvert) ||
				(desktopAltSelected && desktopAltConvert)
		);
		}


	public boolean hasActiveDestination()
		{
		return (phoneSelected && phoneConvert) ||
			(sdCardSelected && sdCardConvert) ||
			(emailSelected && emailConvert) ||
			(computerSelected && computerConvert) ||
			(desktopAltSelected && desktopAltConvert);
		}

	// bits: 1 enabled, 2 convert to PDF, 4 visible, 8 voice mail
	public int getDestinationFlags(DestinationType container)
		{
		// For example, an Email destination that is enabled with voice mail but not converting or
		// visible gives 1 | 8 = 9.
		int flags = 0;
		switch (container)
			{
			case Smartphone:
				if (phoneSelected)
					flags |= 1;
				if (phoneConvert)
					flags |= 2;
				if (phoneVoiceMail)
					flags |= 8;
				if (hideAllPanels)
					flags |= 4;
				break;

			case SDCard:
				if (sdCardSelected)
					flags |= 1;
				if (sdCardConvert)
					flags |= 2;
				if (sdCardVoiceMail)
					flags |= 8;
				if (sdCardEnabled)
					flags |= 4;
				break;

			case Email:
				if (emailSelected)
					flags |= 1;
				if (emailConvert)
					flags |= 2;
				if (emailVoiceMail)
					flags |= 8;
				if (emailEnabled)
					flags |= 4;
				break;

			case Computer:
				if (computerSelected)
					flags |= 1;
				if (computerConvert)
					flags |= 2;
				if (computerVoiceMail)
					flags |= 8;
				if (computerEnabled)
					flags |= 4;
				break;

			case Ubuntu:
				if (desktopAltSelected)
					flags |= 1;
				if (desktopAltConvert)
					flags |= 2;
				if (desktopAltVoiceMail)
					flags |= 8;
				if (showDesktopAlt)
					flags |= 4;
				break;

			default:
				break;
			}
		return flags;
		}

	/**
	 * A normal reset clears the frames, the auto modes and the scanner counters and marks the
	 * callback stopped. A cancelled reset keeps them, re-enables auto mode on the callback and
	 * leaves it running.
	 */
	private void resetOverlay(boolean isCancelled)
		{
		if (!isCancelled)
			{
			updatePageFrame(false);
			updateTextFrame(false);
			updateMicFrame(false, false);

			autoCaptureMode = AutoModeType.Disabled;
			autoMicMode = AutoModeType.Disabled;
			autoSubmitMode = AutoModeType.Disabled;

			ScannerState.captureCount = 0;
			ScannerState.micCount = 0;
			ScannerState.submitCount = 0;
			}

		if (cameraCallback != null)
			{
			if (isCancelled)
				cameraCallback.enableAutoMode(isCancelled);
			cameraCallback.setStopped(!isCancelled);
			}

		this.postInvalidate();
		}


	public void stopTimer()
	{
	auxEnabled = false;
	setTimerEnabled(false);
	}


	/**
	 * Disabling cancels the schedule, drops the executor and resets the overlay, so a later enable
	 * creates a new executor.
	 */
	private void setTimerEnabled(boolean enabled)
		{
		try
			{
			if (!enabled)
				{
				if (timerFuture != null)
					{
					// With cancel(false), a tick that is already running is allowed to finish.
					timerFuture.cancel(false);
					timerFuture = null;
					}
				if (timerExecutor != null)
					{
					timerExecutor.shutdownNow();
					timerExecutor = null;
					}
				resetAfterDelay(true, true);
				}
			else
				{
				// The task is built once and reused each time the timer is enabled again.
				if (timerTask == null)
					timerTask = new Runnable()
						{
						@Override
						public void run()
							{
							try
								{
								if (cameraCallback != null)
									{
									// While the last capture is newer than captureIntervalMs, the
									// tick returns before the countdown, so that wait adds to the
									// timer instead of running alongside it.
									if (System.currentTimeMillis() - lastCaptureTime < captureIntervalMs) return;

									// The countdown drops by one on each one-second tick, and the
									// capture is tried only when it reaches zero. With
									// autoTimerSeconds at 3, the ticks go 3→2 and 2→1 with a
									// redraw each time, and 1→0 tries the capture. The first tick
									// comes 1 s after start, so the capture lands about 3 s after
									// start.
									if (--secondaryTimer > 0)
										{
										postInvalidate();
										}
									else
										{
										// If the callback reports busy, no capture is taken and
										// the countdown starts over from autoTimerSeconds.
										if (cameraCallback != null && cameraCallback.isBusy(1000))
											secondaryTimer = MainActivity.autoTimerSeconds;
										else
											{
											// These locals copy the current static references and
											// view size for one capture call. The Rect and RectF
											// objects themselves are still the shared ones.
											Rect store = cropRect;
											PageModeType modeStore = pageMode;
											RectF gutterRectStore = gutterRect;
											RectF gutterRectBottomStore = gutterBottomRect;

											int width = viewWidth;
											int height = viewHeight;
											autoDirty = false;

											// A pending explicit capture request takes priority
											// and is a one-shot. The timer is stopped after it,
											// while a normal capture rearms the countdown for the
											// next cycle.
											if (CaptureRequest.pending)
												{
												double width2 = CaptureRequest.width;
												double height2 = CaptureRequest.height;

												cameraCallback.captureAt(true, width2, height2);
												stopTimer();
												}
											else
												{
												cameraCallback.capture(
													store,
													modeStore,
													gutterRectStore,
													gutterRectBottomStore,
													width,
													height,
													isAutoPageMode(),
													autoCropEnabled,
													cornerPoints,
													true,
													false,
													true);

												secondaryTimer = MainActivity.autoTimerSeconds;
												}
											}
										}
									}
								}
							catch (Exception e)
								{
								Log.e(TAG, String.format("onTimerModeChanged %s", e.getMessage()));
								}
							}
						};
				// One worker thread means the ticks of this task never run at the same time.
				if (timerExecutor == null)
					timerExecutor = (ScheduledThreadPoolExecutor) Executors
						.newScheduledThreadPool(1);

				// Each start begins a full countdown, whatever was left from an earlier run.
				secondaryTimer = MainActivity.autoTimerSeconds;

				timerFuture = timerExecutor.scheduleAtFixedRate(timerTask, 1, 1, TimeUnit.SECONDS); // delay the first execution until the initialDelay has elapsed
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			Log.e(TAG, String.format("onTimerModeChanged %s", e.getMessage()));
			}
		finally
			{
			// This is in finally so the callback's stopped state follows the requested state even
			// when scheduling throws.
			if (cameraCallback != null)
				cameraCallback.setStopped(!enabled);
			this.postInvalidate();
			}
		}

	private void toggleDebugFlag()
		{
		try
			{
			// This flips a global gesture setting that all views share.
			GestureSettings.useDoubleTap = !GestureSettings.useDoubleTap;
			}
		catch (Exception ex)
			{
			}
		}

	public boolean tryAutoFocus(boolean focusGui)
		{
	// Focus runs only with a positive autoCaptureDelay, a non-empty crop and a minimum crop width
	// of 0 or equal to autoCaptureDelay. Otherwise nothing is started and false is returned.
	if (autoCaptureDelay > 0 && cropRect.width() > 0 && (minCropRect.width() == 0 || minCropRect.width() == autoCaptureDelay))
		{
		// Falls back to the crop centre when asked for GUI focus, when no focus point is stored
		// (negative coordinates), or when the stored point lies outside the crop.
		if (focusGui || focusX < 0 || focusY < 0 || !cropRect.contains((int) focusX, (int) focusY))
			focusOnCropCenter();
		else
			startFocusAt(focusX, focusY, autoCaptureDelay);
		return true;
		}
	else
		return false;
		}


	/**
	 * Single and Auto use the crop centre. The other modes shift the centre x by a quarter of the
	 * crop width plus the middle gutter. For example, with left 0, right 1000 and cropMidWidth 40,
	 * Left gives 500 - 260 = 240, Right and Double give 760, and any other mode stays at 500.
	 */
	public FocusPoint getDefaultFocusPointInLandscape()
		{
		FocusPoint pt;
		if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto)
			{
			int x = cropRect.left + cropRect.width() / 2;
			int y = cropRect.top + cropRect.height() / 2;
			pt = new FocusPoint(x, y, autoCaptureDelay);
			}
		else
			{
			int x = (cropRect.right + cropRect.left) / 2;
			switch (pageMode)
				{
			case Left:
				x -= (cropRect.width() + cropMidWidth) / 4;
				break;
			case Right:
				x += (cropRect.width() + cropMidWidth) / 4;
				break;
			case Double:
				x += (cropRect.width() + cropMidWidth) / 4;
				break;
			default:
				break;
				}

			int y = cropRect.top + cropRect.height() / 2;
			pt = new FocusPoint(x, y, autoCaptureDelay);
			}
		return pt;
		}

	}
