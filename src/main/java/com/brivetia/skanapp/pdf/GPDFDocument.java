package com.brivetia.skanapp.pdf;

import android.graphics.Rect;
import android.util.Log;
import com.brivetia.skanapp.ColorModeType;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

public class GPDFDocument {
    public static final int CODE_2 = 2;
    public static final int WORD_LEVEL = 3;
    public static final int MAX_OCR_CHARS = 18_000;
    private int pageWidth = 612;
    private int pageHeight = 791;
    private final String keyValueSeparator;
    private Hashtable<Integer, TessBaseAPI> ocrApis;

    /**
     * Builds a text object of invisible words placed over the page image, so the words can be
     * found but not seen. It returns "" when the file is missing, the image is null, OCR gives no
     * text or no words are written, or anything throws. On every path the passed API has b() and
     * c() called and is removed from ocrApis under level.
     */
    private String recognizePage(PdfPage page, String imageJpegFile, TessBaseAPI apiAux, int level) {

        String result = "";
        TessBaseAPI tessApi = apiAux;

        Pix image = null;
        Pix scaled = null;
        Pix edited = null;
        Pix adapt = null;
        Pix gray = null;
        Pix source = null;

        try {
            File jpegFile = new File(imageJpegFile);

            if (jpegFile.exists()) {

                PdfImage pdfImage = page.getImage();

                if (jpegFile.exists()) {

                    image = ReadFile.readFile(jpegFile);

                    if (image != null) {

                        image.getWidth();
                        image.getHeight();

                        ColorModeType colorModeType = pdfImage.getColorMode();
                        if (colorModeType != ColorModeType.BW) {

                            scaled = Scale.scaleWithoutSharpening(image, 1.0f);

                            gray = Convert.convertTo8(scaled);
                            // Each intermediate is nulled right after its g() call, so the finally
                            // block skips it.
                            scaled.recycle();
                            scaled = null;
                            adapt = AdaptiveMap.backgroundNormMorph(gray);
                            gray.recycle();
                            gray = null;
                            edited = AdaptiveMap.pixContrastNorm(adapt, 10, 15, 80, 2, 1);
                            adapt.recycle();
                            adapt = null;
                            source = Binarize.sauvolaBinarizeTiled(edited);
                            edited.recycle();
                            edited = null;
                        }

                        // source is null only for BW images, which are used as read. Otherwise the
                        // binarized result is used for both sizing and OCR, so the layout matches
                        // what was recognized.
                        int imageWidth = source == null ? image.getWidth() : source.getWidth();
                        int imageHeight = source == null ? image.getHeight() : source.getHeight();

                        pdfImage.setPixelSize(imageWidth, imageHeight);

                        float scale = fitScale(pageWidth, pageHeight, imageWidth, imageHeight);
                        float offsetX = centerOffset(pageWidth, pageHeight, imageWidth, imageHeight);
                        float offsetY = centerOffsetFloat(pageWidth, pageHeight, imageWidth, imageHeight);

                        // The placement gets offsets truncated to int, while the word mapping
                        // below uses the float values.
                        page.getImagePlacement().setLayout(pageWidth, pageHeight, (int) offsetX, (int) offsetY, scale, imageWidth, imageHeight);

                        tessApi.setImage(source == null ? image : source);

                        // Only the emptiness of this text is checked. The words themselves come
                        // from the iterator.
                        String resultText = tessApi.getHOCRText(page.getPageIndex());

                        if (resultText != null && !resultText.isEmpty()) {

                            ResultIterator iterator = tessApi.getResultIterator();

                            if (iterator != null) {


                                StringBuilder sb = new StringBuilder();

                                iterator.begin();//Reset before to ensure the iterator is starting where it should.

                                GPDFWritingDirectionType writingDir = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
                                // Page points per image pixel inside the centering margins. For
                                // example, page width 612, offsetX 0 and imageWidth 2448 give
                                // 0.25.
                                double hScale = (pageWidth - offsetX * 2.0f) / (double) imageWidth;
                                double vScale = (pageHeight - offsetY * 2.0f) / (double) imageHeight;

                                TextPosition textPosition = new TextPosition();

                                //Start the text object with the invisible text rendering mode.
                                sb.append(String.format("%s %d %s%s", "BT", 3, "Tr", '\n'));

                                double previousWordXEnd = 0;
                                double previousWordYEnd = 0;
                                double lastFontSize = 0;//If fontsize == 0 then it's not set.

                                int wordsAdded = 0;


                                do {

                                    //Only blocks recognized with enough confidence are written.
                                    final float confidenceMinimum = 30;
                                    float confidence = iterator.confidence(0);
                                    if (confidence >= confidenceMinimum) {

                                        do {
                                            String line = iterator.getUTF8Text(CODE_2);
                                            if (line != null && !line.isEmpty()) {

                                                Rect boundingBox = iterator.getBoundingRect(CODE_2);
                                                boolean firstWordInLine = true;
                                                boolean nextWord;

                                                do {
                                                    String word = iterator.getUTF8Text(WORD_LEVEL);
                                                    if (word == null || word.isEmpty())
                                                        word = " ";

                                                    Rect wordBoundingBox = iterator.getBoundingRect(WORD_LEVEL);
                                                    boundingBox.contains(wordBoundingBox);

                                                    //The first word of a line tells the writing direction.
                                                    if (firstWordInLine && writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN) {
                                                        if (wordBoundingBox.left == boundingBox.left && wordBoundingBox.right < boundingBox.right) {
                                                            writingDir = GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT;
                                                        } else if (wordBoundingBox.right == boundingBox.right && wordBoundingBox.left > boundingBox.left) {
                                                            writingDir = GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT;
                                                        } else if (wordBoundingBox.top == boundingBox.top && wordBoundingBox.bottom < boundingBox.bottom) {
                                                            writingDir = GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM;
                                                        }
                                                    }

                                                    //Word box mapped from image pixels to page points.
                                                    textPosition.x = wordBoundingBox.left * hScale + offsetX;
                                                    // y is taken from the box bottom, so the text
                                                    // baseline sits on the word's lower edge.
                                                    textPosition.y = wordBoundingBox.bottom * vScale + offsetY;
                                                    textPosition.width = wordBoundingBox.width() * hScale;


                                                    //FONT SIZE
                                                    double fontSize = wordBoundingBox.height() * vScale;
                                                    // Tf is written only when the size changes, and
                                                    // lastFontSize 0 means none has been written yet.
                                                    if (fontSize != lastFontSize) {
                                                        //A zero font size falls back to 8.
                                                        if (fontSize == 0)
                                                            fontSize = 8.0;


                                                        // Locale.US keeps '.' as the decimal mark; a comma
                                                        // would break the number syntax in the stream.
                                                        sb.append(String.format(Locale.US, "/F0 %.1f %s%s", fontSize, "Tf", '\n'));

                                                        lastFontSize = fontSize;
                                                    }

                                                    //TEXT MATRIX
                                                    //The first word of a line sets the text matrix, later words are
                                                    //moved relative to the previous word.

                                                    double horizontalTextScaling = textPosition.width / (fontSize / 2.0 * word.length()) * 100.0;

                                                    // The scaling assumes each glyph is half the font
                                                    // size wide and stretches the run to the word box
                                                    // with Tz percent. For example, width 40, font 10
                                                    // and 4 chars give 40 / (5 * 4) * 100 = 200.
                                                    if (firstWordInLine) {
                                                        // The matrix 1 0 0 -1 flips the y axis. Td is given
                                                        // -y, and the flip turns that back into +y, so
                                                        // top-down image rows map directly.
                                                        sb.append(String.format(Locale.US, " %d %d %d %d %d %d Tm"
                                                                        + " %d Tz %.2f %.2f Td %s", 1, 0,
                                                                0, -1, 0, 0,
                                                                (int) horizontalTextScaling, textPosition.x, -textPosition.y,
                                                                '\n'));

                                                        firstWordInLine = false;
                                                    } else {

                                                        //WORD POSITIONING
                                                        double dx = textPosition.x - previousWordXEnd;
                                                        double dy = textPosition.y - previousWordYEnd;

                                                        sb.append(String.format(Locale.US, " %d Tz %.2f", (int) horizontalTextScaling, dx));
                                                        sb.append(String.format(Locale.US, " %.2f", -dy));
                                                        sb.append(" Td ");


                                                    }

                                                    // These hold the word's start, not its end. Td
                                                    // offsets count from the last Td origin, which is
                                                    // where the previous word started, so storing the
                                                    // end here would shift every later word.
                                                    previousWordXEnd = textPosition.x;
                                                    previousWordYEnd = textPosition.y;


                                                    sb.append("[ ");

                                                    for (int i = 0; i < word.length(); i++) {

                                                        // The loop steps one char at a time, so after a
                                                        // supplementary code point i lands on its low
                                                        // surrogate. codePointAt then returns that lone
                                                        // half, which the surrogate check skips; without
                                                        // that check each such character would be written
                                                        // twice.
                                                        int codePoint = word.codePointAt(i);

                                                        //Surrogate halves and values beyond the last plane are skipped.
                                                        if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)
                                                            continue;
                                                        if (codePoint > Character.MAX_CODE_POINT)
                                                            continue;
                                                        // Characters in plane 0 are written as one
                                                        // four-digit hex code.
                                                        if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                                                            //A character in the common plane 0 basic multi lingual plane.
                                                            sb.append(String.format("<%04X>", codePoint));
                                                        } else {//A supplementary 32 bit character requiring two 16 bit hex words
                                                            // For example, U+1F600 gives temp 0xF600, so the
                                                            // high half is 0xD800 + 0x3D = 0xD83D and the low
                                                            // half is 0xDC00 + 0x200 = 0xDE00. It is written as
                                                            // <D83DDE00>, the UTF-16BE pair.
                                                            int temp = codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT;
                                                            int uHiPart = Character.MIN_HIGH_SURROGATE + ((temp >> 10) & 0x3ff);
                                                            int uLoPart = Character.MIN_LOW_SURROGATE + (temp & 0x3ff);
                                                            sb.append(String.format("<%04X%04X>", uHiPart, uLoPart));
                                                        }

                                                    }
                                                    wordsAdded++;

                                                    sb.append(" ] TJ");


                                                    //A word reaching the line's end in the writing direction ends the line.
                                                    boolean lineEnd;
                                                    // An unknown direction ends lines as left-to-right
                                                    // would, at the box's right edge.
                                                    if (writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN || writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT) {
                                                        lineEnd = wordBoundingBox.right == boundingBox.right;
                                                    } else if (writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT) {
                                                        lineEnd = wordBoundingBox.left == boundingBox.left;
                                                    } else {
                                                        // Any other direction never ends a line early; words
                                                        // run until the word-level step fails.
                                                        lineEnd = writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM
                                                                && wordBoundingBox.bottom == boundingBox.bottom;
                                                    }
                                                    // When the line has ended, the word-level step is
                                                    // skipped so the line-level advance in the enclosing
                                                    // loop moves on.
                                                    nextWord = !lineEnd && iterator.next(WORD_LEVEL);
                                                } while (nextWord);
                                            }
                                        } while (iterator.next(CODE_2));
                                    }

                                } while (iterator.next(0));


                                // ET is added only when a word was written; otherwise the opening
                                // BT is dropped with the builder and "" is returned.
                                if (wordsAdded != 0) {
                                    result = sb.append(String.format(" %s", "ET")).toString();
                                } else {
                                    result = "";
                                }
                            } else {
                                result = "";
                            }
                        } else {
                            result = "";
                        }
                    } else {
                        result = "";
                    }
                } else {
                    result = "";
                }

            } else {
                result = "";
            }
        } catch (Exception e) {
            //Recognition failures leave the result empty.
        } finally {
            if (tessApi != null) {

                try {
                    tessApi.clear();
                    tessApi.end();

                    // The API is dropped from ocrApis, so a later lookup under the same level
                    // finds nothing.
                    if (ocrApis.containsKey(level))
                        ocrApis.remove(level);
                } catch (Exception e) {
                    Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s", e.getMessage()));
                }
            }

            if (image != null) {
                image.recycle();
            }

            if (edited != null) {
                edited.recycle();
            }

            if (adapt != null) {
                adapt.recycle();
            }

            if (gray != null) {
                gray.recycle();
            }

            if (source != null) {
                source.recycle();
            }

            if (scaled != null) {
                scaled.recycle();
            }
        }
        return result;

    }
}
