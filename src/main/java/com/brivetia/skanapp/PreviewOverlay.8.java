package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

public class PreviewOverlay extends View
{
  public static final String select2OcrTextKey = "Select2OCRText";
  public static final String select2OcrGridKey = "Select2OCRGrid";
  private static final String cropDirtyKey = "CropIsDirtyP";
  private static final String autoRightKey = "AutoRightL";

  public static float density;
  private int verticalPadding = 0;
  private int strokeWidth;
  /**
   * Created on first tinted draw from the accentColor of that moment. A later change to
   * accentColor does not reach an existing filter.
   */
  private ColorFilter colorFilter;

  /**
   * The alpha values give about 12.5% black for the shadow and 50% black for the dim colour used
   * while help is visible.
   */
  public static int shadowColor = Color.argb(32, 0, 0, 0);
  public static int dimColor = Color.argb(128, 0, 0, 0);
  public static int accentColor = Color.argb(255, 242, 85, 18);
  /**
   * Shared by every overlay instance and read during drawing. A value above zero tints the photo
   * icon.
   */
  private static volatile int pageCount = 0;
  private static boolean phoneSelected = false;
  private static boolean sdCardSelected = false;
  private static boolean emailSelected = false;
  private static boolean computerSelected = false;
  private static boolean desktopAltSelected = false;
  /**
   * Static flag that turns the OCR badge yellow on every instance.
   */
  public static volatile boolean busy3 = false;

  private Rect leftPanelRect, buttonBounds, smartphoneBounds, sdCardBounds;

  private Bitmap headsetIcon, iconP, leftIcon,
      descriptionIcon, contactsDoubleIcon, contactsRightIcon,
      whiteBalanceIcon2, pressMarkC, bluetoothIcon,
      cloudQueueIconSmall, longTapIcon, dragHandleIcon,
      checkBoxIcon, checkBoxBlankIcon, pdfIcon2,
      jpegIcon2, ocrIcon, colorIcon,
      colorLensTextIcon, gradientIcon2, bwIcon,
      voiceMailIcon, pressThreeIcon, sendIconAlt, tapIcon,
      arIcon2, settingsIcon2, browseIcon, micIcon2,
      pauseIcon, mailIcon, contactsIcon, cameraIcon2,
      pressMarkB;

  private volatile boolean busy;
  private boolean emailEnabled, sdCardEnabled, computerEnabled, helpVisible;
  public static volatile int pendingX = 0;
  private boolean showDesktopAlt, hideAllPanels, hideSend, showTitle, hideSmartphoneBadge;

  private Paint paint;
  private Matrix drawMatrix;

  private Bitmap phoneIcon, sdCardIcon, sdCardDestIcon, emailIcon, desktopIcon, desktopAltIcon,
      cloudOnIcon, cloudOffIcon, smartphoneIcon, photoIcon, sendIcon, pdfNativeIcon, playIcon,
      ocrYellowIcon;

  private int drawSourceIcons(Canvas top_, int bottom_, int elevation, boolean selected, int right,
                              int scaledPadding_) {
    // Each icon is decoded on first use and kept. A resource that fails to decode stays null, and
    // the width reads below then throw.
    if (this.photoIcon == null) {
      this.photoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perm_media_white_24dp);
    }
    if (this.sendIcon == null) {
      /*Send Button Badge*/
      this.sendIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_12dp);
    }
    if (this.phoneIcon == null) {
      /*Destination Smartphone Icon*/
      this.phoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_android_white_18dp);
    }
    if (this.sdCardIcon == null) {
      /*Destination SD Card Icon*/
      this.sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sd_storage_white_18dp);
    }
    if (this.emailIcon == null) {
      this.emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_email_white_18dp);
    }
    if (this.desktopIcon == null) {
      /*Destination Computer Icon*/
      this.desktopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
    }
    if (this.desktopAltIcon == null) {
      this.desktopAltIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
    }
    if (this.cloudOnIcon == null) {
      /*Connected Cloud Badge*/
      this.cloudOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_white_18dp);
    }
    if (this.cloudOffIcon == null) {
      /*Disconnected Cloud Badge*/
      this.cloudOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_white_18dp);
    }
    int photo_icon_width = this.photoIcon.getWidth();
    int photo_icon_height = this.photoIcon.getHeight();
    // Each row of the icon column is at least one phone icon wide and grows with a quarter of
    // verticalPadding. For example, with padding 200 and a 36 px icon, icon_step is 50 and
    // scaledPaddingIcon_ is (50 - 36) / 2 = 7, which centres the icon in its row.
    int icon_step = Math.max((int) (((float) this.verticalPadding) / 4.0f), this.phoneIcon.getWidth());
    int scaledPaddingIcon_ = Math.max(0, (icon_step - this.phoneIcon.getWidth()) / 2);
    this.drawMatrix.reset();
    int left = right - scaledPadding_ - bottom_;
    // A selected panel is lifted to end at elevation. Otherwise it is pinned to the top of the
    // canvas.
    int top = selected ? elevation - this.verticalPadding : 0;
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
    this.buttonBounds.left = left;
    this.buttonBounds.right = left + scaledPadding_;
    this.buttonBounds.top = top;
    this.buttonBounds.bottom = this.buttonBounds.top + this.verticalPadding;
    // -1 is opaque white and replaces the dim or shadow colour set just above. The paint's alpha
    // scales every bitmap drawn with it, so the icons stay fully opaque.
    this.paint.setColor(-1);
    this.paint.setStrokeWidth((float) this.strokeWidth);
    // Row 0 of the column left of the panel holds the phone icon, and it is drawn only while
    // hideAllPanels is set. Rows 1 to 3 hold SD card, email and computer at top + n * icon_step +
    // scaledPaddingIcon_, each shifted left by three quarters of a step.
    if (this.hideAllPanels) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) top);
      if (phoneSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        // The shared filter must be cleared right after the tinted draw, or every later bitmap
        // drawn with this paint would also come out in the accent colour.
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.phoneIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.phoneIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.sdCardEnabled) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) ((top + icon_step) + scaledPaddingIcon_));
      if (sdCardSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.sdCardIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.sdCardIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.emailEnabled) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) ((top + (2 * icon_step)) + scaledPaddingIcon_));
      if (emailSelected){
        // Tint the icon of the current settings group
        if (this.colorFilter == null){
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.emailIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.emailIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.computerEnabled) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) ((top + (3 * icon_step)) + scaledPaddingIcon_));
    if (computerSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.desktopIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.desktopIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.showDesktopAlt) {
      this.drawMatrix.reset();
      // The alternate desktop icon shares the computer's row but sits a quarter step right of the
      // panel edge instead of three quarters left.
      this.drawMatrix.postTranslate((float) (left + (icon_step * 1 / 4)), (float) ((top + (3 * icon_step)) + scaledPaddingIcon_));
      if (desktopAltSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.desktopAltIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.desktopAltIcon, this.drawMatrix, this.paint);
      }
    }
    this.drawMatrix.reset();
    // The cloud badge is right-aligned in the top corner of the panel. busy chooses the connected
    // or disconnected image.
    this.drawMatrix.postTranslate((float) (this.buttonBounds.right - this.cloudOnIcon.getWidth()), (float) top);
    top_.drawBitmap(this.busy ? this.cloudOnIcon : this.cloudOffIcon, this.drawMatrix, this.paint);
    this.drawMatrix.reset();
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.drawMatrix.reset();
    // The photo icon is placed in the bottom-right corner of the panel and is tinted once at least
    // one page exists.
    this.drawMatrix.postTranslate((float) (left + (scaledPadding_ - photo_icon_width)), (float) ((this.verticalPadding - photo_icon_height) + top));
    if (pageCount > 0) {
      if (this.colorFilter == null) {
        this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
      }
      this.paint.setColorFilter(this.colorFilter);
      top_.drawBitmap(this.photoIcon, this.drawMatrix, this.paint);
      this.paint.setColor(-1);
      this.paint.setColorFilter(null);
    } else {
      top_.drawBitmap(this.photoIcon, this.drawMatrix, this.paint);
    }
    this.drawMatrix.reset();
    // The send badge is centred horizontally at the top edge. It is drawn only when send is not
    // hidden and a bit of the mask is set in sendFlags; otherwise nothing is drawn there.
    this.drawMatrix.postTranslate((float) (left + ((scaledPadding_ - this.sendIcon.getWidth()) / 2)), (float) top);
    if (!this.hideSend) {
      if ((MainActivity.sendFlags & 271) > 0) {
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.sendIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      }
    }
    this.drawMatrix.reset();
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.leftPanelRect.top = top;
    this.leftPanelRect.left = left;
    this.leftPanelRect.right = this.leftPanelRect.left + photo_icon_width;
    this.leftPanelRect.bottom = this.leftPanelRect.top + this.verticalPadding;
    // This returns the panel's top, which is the same value as the local top.
    return this.leftPanelRect.top;
  }

  /**
   * This must run before drawDestinationBadges or either button method, since those read these
   * bitmaps without null checks. Only fields that are still null are decoded, so repeated calls
   * cost nothing.
   */
  private void loadIcons() {
    if (this.checkBoxIcon == null) {
      this.checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
    }
    if (this.checkBoxBlankIcon == null) {
      this.checkBoxBlankIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
    }
    if (this.pdfIcon2 == null) {
      this.pdfIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_18dp);
    }
    if (this.pdfNativeIcon == null) {
      this.pdfNativeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_native_18dp);
    }
    if (this.playIcon == null) {
      this.playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_circle_outline_white_24dp);
    }
    if (this.jpegIcon2 == null) {
      this.jpegIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_18dp);
    }
    if (this.ocrIcon == null) {
      this.ocrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
    }
    if (this.ocrYellowIcon == null) {
      this.ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
    }
    if (this.colorIcon == null) {
      this.colorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_18dp);
    }
    if (this.colorLensTextIcon == null) {
      this.colorLensTextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_text_white_18dp);
    }
    if (this.gradientIcon2 == null) {
      this.gradientIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_18dp);
    }
    if (this.bwIcon == null) {
      this.bwIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_18dp);
    }
    if (this.voiceMailIcon == null) {
      this.voiceMailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_18dp);
    }
    if (this.pressThreeIcon == null) {
      // pressThreeIcon and sendIconAlt are decoded from the same drawable into separate bitmaps.
      this.pressThreeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_18dp);
    }
    if (this.sendIconAlt == null) {
      this.sendIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_18dp);
    }
    if (this.cloudQueueIconSmall == null) {
      this.cloudQueueIconSmall = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_white_18dp);
    }
    if (this.tapIcon == null) {
      this.tapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_18dp);
    }
    if (this.longTapIcon == null) {
      this.longTapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_long_18dp);
    }
    if (this.arIcon2 == null) {
      this.arIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ar_white_18dp);
    }
    if (this.headsetIcon == null) {
      this.headsetIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_headset_mic_white_18dp);
    }
    if (this.settingsIcon2 == null) {
      this.settingsIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_18dp);
    }
    if (this.browseIcon == null) {
      this.browseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_18dp);
    }
    if (this.dragHandleIcon == null) {
      this.dragHandleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_drag_handle_white_18dp);
    }
    if (this.micIcon2 == null) {
      this.micIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_18dp);
    }
    if (this.leftIcon == null) {
      this.leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_18dp);
    }
    if (this.iconP == null) {
      this.iconP = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_cw_white_18dp);
    }
    if (this.descriptionIcon == null) {
      this.descriptionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_18dp);
    }
    if (this.contactsIcon == null) {
      this.contactsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_18dp);
    }
    if (this.contactsDoubleIcon == null) {
      this.contactsDoubleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_18dp);
    }
    if (this.contactsRightIcon == null) {
      this.contactsRightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_18dp);
    }
    if (this.whiteBalanceIcon2 == null) {
      this.whiteBalanceIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_18dp);
    }
    if (this.cameraIcon2 == null) {
      this.cameraIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_18dp);
    }
    if (this.pressMarkB == null) {
      this.pressMarkB = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_18dp);
    }
    if (this.pressMarkC == null) {
      this.pressMarkC = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_18dp);
    }
    if (this.pauseIcon == null) {
      this.pauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause_circle_filled_white_18dp);
    }
    if (this.mailIcon == null) {
      this.mailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mail_outline_white_18dp);
    }
    if (this.bluetoothIcon == null) {
      this.bluetoothIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_white_18dp);
    }
  }

  // Draws the check box, file format, color mode, OCR, voice mail and count badges of a destination button.
  private void drawDestinationBadges(Canvas canvas, int right, int top_, int initialBuffer,
                                     int scaledPadding_, int buttonHeight, boolean selected,
                                     boolean pdfSelected, boolean showVoiceMail, boolean sendPending,
                                     int count, DestinationType destType){
    this.drawMatrix.reset();
    // The badge origin is the button's left edge, measured back from initialBuffer.
    int left = (initialBuffer - (scaledPadding_ + right));
    this.drawMatrix.postTranslate((float) left, (float) top_);
    //Draw send badge or check box top left
    if (sendPending) {
      if (this.colorFilter == null) {
        this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
      }
      this.paint.setColorFilter(this.colorFilter);
      canvas.drawBitmap(this.sendIconAlt, this.drawMatrix, this.paint);
      this.paint.setColor(-1);
      this.paint.setColorFilter(null);
    } else {
      canvas.drawBitmap(selected ? this.checkBoxIcon : this.checkBoxBlankIcon, this.drawMatrix, this.paint);
    }
    int quad_send_w = this.jpegIcon2.getWidth();
    int quad_send_h = this.jpegIcon2.getHeight();
    int quarter_w = quad_send_w / 4;
    //Draw photo count below the check box
    if (count > 0) {
      // The count badge is indented a quarter icon and placed directly under the check box. It is
      // skipped when there are no photos.
      drawCountBadge(canvas, count, left + quarter_w, top_ + this.checkBoxIcon.getHeight(), quad_send_w, quad_send_w, false);
    }
    this.drawMatrix.reset();
    // The format row is one icon high and aligned to the bottom of the button.
    int top = (top_ + (buttonHeight - quad_send_h));
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    //Draw file format icon bottom left
    canvas.drawBitmap(pdfSelected ? this.pdfIcon2 : this.jpegIcon2, this.drawMatrix, this.paint);
    // In PDF mode, badges follow the format icon to the right, one icon width apart: colour mode,
    // then OCR if shown, then the smartphone JPEG badge. With 36 px icons they sit at left + 36, +
    // 72 and + 108. Without OCR the JPEG badge moves to + 72.
    if (pdfSelected) {
      int badge_left = left + quad_send_w;
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) badge_left, (float) top);
      switch (MainActivity.colorMode) {
        case ColorText:
          canvas.drawBitmap(this.colorLensTextIcon, this.drawMatrix, this.paint);
          break;
        case GrayScale:
          canvas.drawBitmap(this.gradientIcon2, this.drawMatrix, this.paint);
          break;
        case Color:
          canvas.drawBitmap(this.colorIcon, this.drawMatrix, this.paint);
          break;
        case BW:
          canvas.drawBitmap(this.bwIcon, this.drawMatrix, this.paint);
          break;
        // Any other colour mode leaves its slot empty.
        default:
          break;
      }
      //OCR overlay
      if (this.showTitle) {
        badge_left += quad_send_w;
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate((float) badge_left, (float) top);
        canvas.drawBitmap(busy3 ? this.ocrYellowIcon : this.ocrIcon, this.drawMatrix, this.paint);
      }
      //draw if smartphone destination
      if (!this.hideSmartphoneBadge && destType == DestinationType.Smartphone) {
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate((float) (badge_left + quad_send_w), (float) top);
        canvas.drawBitmap(this.jpegIcon2, this.drawMatrix, this.paint);
      }
    }
    // The voice mail badge sits one row above the format icons, indented a quarter icon.
    int voice_top = top - quad_send_h;
    this.drawMatrix.reset();
    this.drawMatrix.postTranslate((float) (left + quarter_w), (float) voice_top);
    if (showVoiceMail) {
      // Draw VoiceMail Badge
      canvas.drawBitmap(this.voiceMailIcon, this.drawMatrix, this.paint);
    }
    // The pending badge sits on the format-icon row, offset from left by buttonHeight minus one
    // icon and a quarter. For example, with height 144, icon 36 and quarter 9, x is left + 99. It
    // lines up with the right edge only when the button is as wide as it is tall.
    if (destType == DestinationType.Computer && pendingX > 0) {
      drawCountBadge(canvas, pendingX, buttonHeight - quad_send_w - quarter_w + left, top, quad_send_w, quad_send_w, false);
    }
  }

  private int drawSmartphoneButton(Canvas canvas, int right, int top, int initialBuffer, boolean stackUp,
                                   boolean selected, boolean pdfSelected, boolean showVoiceMail,
                                   boolean sendPending, int count) {
    try {
    if (this.smartphoneIcon == null) {
        this.smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
    }
    int smartphone_icon_w = this.smartphoneIcon.getWidth();
    int smartphone_icon_h = this.smartphoneIcon.getHeight();
    // The minimum button side is four format icons. With a 36 px format icon that is 144, so a 96
    // px destination icon is drawn at its natural size in the top-left of a 144 x 144 area.
    int icon_w_h = this.pdfIcon2.getWidth() * 4;
    // Small icons get a square button of four format icons
    if (smartphone_icon_w < icon_w_h) {
        smartphone_icon_w = icon_w_h;
        smartphone_icon_h = icon_w_h;
    }
    // When stacking upward, top moves up by the button height so the button ends where the
    // previous one began. On return the caller gets this new top as the next anchor.
    if (stackUp) {
            top -= smartphone_icon_h;
    }
    this.drawMatrix.reset();
    int left = (initialBuffer - (smartphone_icon_w + right));
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
    this.buttonBounds.left = left;
    this.buttonBounds.right = left + smartphone_icon_w;
    this.buttonBounds.top = top;
    this.buttonBounds.bottom = this.buttonBounds.top + smartphone_icon_h;
    this.paint.setColor(-1);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    canvas.drawBitmap(this.smartphoneIcon, this.drawMatrix, this.paint);
    this.smartphoneBounds.top = top;
    this.smartphoneBounds.left = left;
    this.smartphoneBounds.right = this.smartphoneBounds.left + smartphone_icon_w;
    this.smartphoneBounds.bottom = this.smartphoneBounds.top + smartphone_icon_h;
    drawDestinationBadges(canvas, right, top, initialBuffer, smartphone_icon_w, smartphone_icon_h, selected,
                          pdfSelected, showVoiceMail, sendPending, count, DestinationType.Smartphone);
    // Returning top when stacking up and bottom otherwise lets the caller chain buttons in either
    // direction.
    return stackUp ? this.smartphoneBounds.top : this.smartphoneBounds.bottom;
    } catch (Exception e) {
        return top;
    }
  }

  private int drawSdCardButton(Canvas canvas, int right, int top, int initialBuffer, boolean stackUp,
                               boolean selected, boolean pdfSelected, boolean showVoiceMail,
                               boolean sendPending, int count) {
    try {
      if (this.sdCardDestIcon == null) {
        this.sdCardDestIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
      }
      int sdCard_icon_w = this.sdCardDestIcon.getWidth();
      int sdCard_icon_h = this.sdCardDestIcon.getHeight();
      // Only the button area is widened to the minimum. sdCard_icon_w keeps the bitmap's own width
      // for the settings panel.
      int button_w = sdCard_icon_w;
      int icon_w_h = this.pdfIcon2.getWidth() * 4;
      // Small icons get a square button of four format icons
      if (sdCard_icon_w < icon_w_h) {
        button_w = icon_w_h;
        sdCard_icon_h = icon_w_h;
      }
      if (stackUp) {
        top -= sdCard_icon_h;
      }
      this.drawMatrix.reset();
      int left = (initialBuffer - (button_w + right));
      this.drawMatrix.postTranslate((float) left, (float) top);
      this.paint.setStyle(Style.FILL_AND_STROKE);
      this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
      this.buttonBounds.left = left;
      this.buttonBounds.right = left + button_w;
      this.buttonBounds.top = top;
      this.buttonBounds.bottom = this.buttonBounds.top + sdCard_icon_h;
      this.paint.setColor(-1);
      this.paint.setStyle(Style.FILL_AND_STROKE);
      canvas.drawBitmap(this.sdCardDestIcon, this.drawMatrix, this.paint);
      this.sdCardBounds.top = top;
      this.sdCardBounds.left = left;
      this.sdCardBounds.right = this.sdCardBounds.left + button_w;
      this.sdCardBounds.bottom = this.sdCardBounds.top + sdCard_icon_h;
      drawDestinationBadges(canvas, right, top, initialBuffer, button_w, sdCard_icon_h, selected,
              pdfSelected, showVoiceMail, sendPending, count, DestinationType.SDCard);
      // The panel gets the unwidened icon width as both width and height, and one sixth of the
      // widened button as its last argument. For example, with button_w 144 that is 24.
      drawSettingsPanel(canvas, MainActivity.getSdCardCount(), left, top, sdCard_icon_w, sdCard_icon_w, button_w / 6);
      return stackUp ? this.sdCardBounds.top : this.sdCardBounds.bottom;
    } catch (Exception e) {
      return top;
    }
  }
}
