package com.brivetia.skanapp.pdf;
import android.graphics.Rect;
import android.util.Log;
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
    public static final int PAGE_ITERATOR_LEVEL_TEXTLINE = 2;
    public static final int PAGE_ITERATOR_LEVEL_WORD = 3;
    private int pageWidth = 612;
    private int pageHeight = 791;
    private final String documentName;
    private Hashtable<Integer, TessBaseAPI> ocrApis;

    /**
     * Builds a PDF text block (BT ... ET) of invisible recognized words for the image at pathName,
     * placed as on pdf_page. It returns "" when the file is missing or unreadable, no text or
     * words are found, or any exception occurs.
     */
    private String recognizePageText(GPDFContents pdf_page, String pathName, TessBaseAPI tessApi, int page_no) {
        Pix pixs = null;
        Pix scaledFrame = null;
        Pix grayFrame = null;
        Pix imgFrame = null;
        Pix resizeFrame = null;
        Pix binFrame = null;
        try {
            File file = new File(pathName);
            if (!file.exists()) {
                return "";
            }
            if (!file.exists()) {
                return "";
            }
            pixs = ReadFile.readFile(file);
            if (pixs == null) {
                return "";
            }
            // Width and height come from the image as read, and both placement and the sx/sy scale
            // below use them.
            int width = pixs.getWidth();
            int height = pixs.getHeight();
            scaledFrame = Scale.scaleWithoutSharpening(pixs, 1.0f);
            grayFrame = Convert.convertTo8(scaledFrame);
            // Each intermediate is set to null right after use, so the finally block only touches
            // frames still held at the time of an exception.
            scaledFrame.recycle();
            scaledFrame = null;
            imgFrame = AdaptiveMap.backgroundNormMorph(grayFrame);
            grayFrame.recycle();
            grayFrame = null;
            resizeFrame = AdaptiveMap.pixContrastNorm(imgFrame, 10, 15, 80, 2, 1);
            imgFrame.recycle();
            imgFrame = null;
            binFrame = Binarize.sauvolaBinarizeTiled(resizeFrame);
            resizeFrame.recycle();
            resizeFrame = null;

            float fs = fitScale(pdf_page.getPageWidth(), pdf_page.getPageHeight(), width, height);
            float dx = centerOffset(pdf_page.getPageWidth(), pdf_page.getPageHeight(), width, height);
            float dy = centerOffsetFloat(pdf_page.getPageWidth(), pdf_page.getPageHeight(), width, height);
            pdf_page.setImagePlacement(pdf_page.getPageWidth(), pdf_page.getPageHeight(), (int) dx, (int) dy, fs, width, height);
            // Falls back to the image as read when binarization gave no frame.
            tessApi.setImage(binFrame == null ? pixs : binFrame);
            String text = tessApi.getHOCRText(0);
            if (text == null || text.isEmpty()) {
                return "";
            }
            ResultIterator iterator = tessApi.getResultIterator();
            if (iterator == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            iterator.begin();
            GPDFWritingDirectionType textDirection = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
            // Maps pixels to page points inside the centered margins, e.g. (612 - 2*6) / 1200 =
            // 0.5.
            double sx = (double) (this.pageWidth - dx * 2.0f) / width;
            double sy = (double) (this.pageHeight - dy * 2.0f) / height;
            PdfTextPositionPlaceholder pos = new PdfTextPositionPlaceholder();
            // text rendering mode 3: the recognized text is laid over the image invisibly
            sb.append(String.format("%s %d %s%s", "BT", 3, "Tr", '\n'));
            double px = 0.0d;
            double py = 0.0d;
            double currentFontSize = 0.0d;
            int wordcount = 0;
            do {
                if (iterator == null) {
                    return "";
                }
                // blocks recognized with low confidence are skipped
                if (iterator.confidence(0) >= 30.0f) {
                    do {
                        String lineText = iterator.getUTF8Text(2);
                        if (lineText != null && !lineText.isEmpty()) {
                            Rect rectLine = iterator.getBoundingRect(2);
                            boolean firstWord = true;
                            while (true) {
                                String wordUtf8Text = iterator.getUTF8Text(3);
                                if (wordUtf8Text == null || wordUtf8Text.isEmpty()) {
                                    // A single space keeps the length nonzero, so the hScale
                                    // division always has a nonzero character count.
                                    wordUtf8Text = " ";
                                }
                                Rect wordRect = iterator.getBoundingRect(3);
                                rectLine.contains(wordRect);
                                // Direction is fixed once, from the first word whose box meets
                                // exactly one edge of its line box, and then holds for the rest of
                                // the page.
                                if (firstWord && textDirection == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN) {
                                    if (wordRect.left == rectLine.left && wordRect.right < rectLine.right) {
                                        textDirection = GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT;
                                    } else if (wordRect.right == rectLine.right && wordRect.left > rectLine.left) {
                                        textDirection = GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT;
                                    } else if (wordRect.top == rectLine.top && wordRect.bottom < rectLine.bottom) {
                                        textDirection = GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM;
                                    }
                                }
                                pos.x = (double) wordRect.left * sx + dx;
                                // The bottom edge is used, and y is negated in Td because the text
                                // matrix 1 0 0 -1 flips the axis to top-down image coordinates.
                                pos.y = (double) wordRect.bottom * sy + dy;
                                pos.width = (double) wordRect.width() * sx;
                                double fontSize = (double) wordRect.height() * sy;
                                if (fontSize != currentFontSize) {
                                    if (fontSize == 0.0d) {
                                        fontSize = 8.0d;
                                    }
                                    sb.append(String.format(Locale.US, "/F0 %.1f %s%s", fontSize, "Tf", '\n'));
                                    currentFontSize = fontSize;
                                }
                                // The character width is taken as half the font size, so a 100 pt
                                // word at 10 pt with 4 characters gives Tz 500.
                                double char_w = fontSize / 2.0d;
                                // horizontal scaling so that the word fills its bounding box
                                int hScale = (int) (pos.width / (char_w * wordUtf8Text.length()) * 100.0d);
                                if (firstWord) {
                                    // The first word of a line sets an absolute matrix. Later
                                    // words use Td offsets from the previous word's position.
                                    sb.append(String.format(Locale.US, " %d %d %d %d %d %d Tm %d Tz %.2f %.2f Td %s",
                                            1, 0, 0, -1, 0, 0, hScale, pos.x, -pos.y, '\n'));
                                    firstWord = false;
                                } else {
                                    double moveX = pos.x - px;
                                    double moveY = pos.y - py;
                                    sb.append(String.format(Locale.US, " %d Tz %.2f", hScale, moveX));
                                    sb.append(String.format(Locale.US, " %.2f", -moveY));
                                    sb.append(" Td ");
                                }
                                px = pos.x;
                                py = pos.y;
                                sb.append("[ ");
                                // each code point as UTF-16 hex, surrogate pairs for supplementary characters
                                for (int chcnt = 0; chcnt < wordUtf8Text.length(); chcnt++) {
                                    int codePoint = wordUtf8Text.codePointAt(chcnt);
                                    // Lone surrogates and values above U+10FFFF are skipped. After
                                    // a pair, the next index lands on the low surrogate, which
                                    // this check drops, so each pair is written once. For example,
                                    // U+1F600 becomes <D83DDE00>.
                                    if ((codePoint <= 55295 || codePoint >= 57344) && codePoint <= 1114111) {
                                        if (codePoint < 65536) {
                                            sb.append(String.format("<%04X>", codePoint));
                                        } else {
                                            int offset = codePoint - 65536;
                                            sb.append(String.format("<%04X%04X>", ((offset >> 10) & 0x3ff) + 55296,
                                                    (offset & 0x3ff) + 56320));
                                        }
                                    }
                                }
                                wordcount++;
                                sb.append(" ] TJ");
                                boolean endOfLine;
                                // An unknown direction is treated as left to right. A line ends
                                // when the word touches the line box's trailing edge.
                                if (textDirection == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN
                                        || textDirection == GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT) {
                                    endOfLine = wordRect.right == rectLine.right;
                                } else if (textDirection == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT) {
                                    endOfLine = wordRect.left == rectLine.left;
                                } else if (textDirection == GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM) {
                                    endOfLine = wordRect.bottom == rectLine.bottom;
                                } else {
                                    endOfLine = false;
                                }
                                // Leaves the word loop at the end of a line or when no next word
                                // exists, and the outer loops then advance.
                                if (endOfLine || !iterator.next(3)) {
                                    break;
                                }
                            }
                        }
                    } while (iterator.next(2));
                }
            } while (iterator.next(0));
            // No stream is returned without at least one word, so no empty BT/ET pair is produced.
            if (wordcount == 0) {
                return "";
            }
            return sb.append(String.format(" %s", "ET")).toString();
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every return path. The page's engine is always removed from ocrApis, and
            // failures here are only logged so they never replace the result.
            if (tessApi != null) {
                try {
                    tessApi.clear();
                    tessApi.end();
                    if (this.ocrApis.containsKey(Integer.valueOf(page_no))) {
                        this.ocrApis.remove(Integer.valueOf(page_no));
                    }
                } catch (Exception x) {
                    Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s", x.getMessage()));
                }
            }
            if (binFrame != null) {
                binFrame.recycle();
            }
            if (resizeFrame != null) {
                resizeFrame.recycle();
            }
            if (pixs != null) {
                pixs.recycle();
            }
            if (grayFrame != null) {
                grayFrame.recycle();
            }
            if (imgFrame != null) {
                imgFrame.recycle();
            }
            if (scaledFrame != null) {
                scaledFrame.recycle();
            }
        }
    }
}
