/*
 * Builds and reads one page's content stream. When writing, setPdfPageBmpParams and addOcrText or
 * setTextStream fill the state that getStreamBytes turns into ASCII operators. When editing,
 * setText parses a decoded stream into GPDFOCRWord objects and recovers the page geometry, and the
 * selection methods move over those words. findReplacements, given the same decoded text, then
 * turns edited words into TextReplacement spans at the recorded marks. The image size in pixels
 * must be set before setText, because the image matrix is read only when the width is positive.
 */
package com.brivetia.skanapp.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page content stream (type 7): draws the page image and, over it, the invisible OCR text. The
 * text block places words with y measured from the top of the page, so the stream flips the y
 * axis before it. On the edit path the stream read from a PDF gives the word list, the selection
 * and the replacements of edited words.
 */
public class GPDFContents extends GPDFObject {
    private String mExtGStateID = "/G0";
    private String mXObjectID = "/X0";
    /**
     * These defaults stay in force until setPdfPageBmpParams or a cm operator parsed by setText
     * overwrites them.
     */
    private int mPageWidth = 612;
    private int mPageHeight = 791;
    private int mCropX = 0;
    private int mCropY = 0;
    private float mScale = 1.0f;
    private int mBmpWidth = 0;
    private int mBmpHeight = 0;
    private StringBuilder mOcrText = new StringBuilder();
    private final List<GPDFOCRWord> mWords = new ArrayList<>();
    private final List<TextReplacement> mReplacements = new ArrayList<>();
    /**
     * -1 means no selection; any value outside 0..size-1 also counts as none, see isWordSelected.
     */
    private int mSelectedWordIndex = -1;
    private String mPath = "";
    private String mName = "";
    private int mPageNumber = 1;

    public GPDFContents(int objNumber, int genNumber, long offset) {
        super(7, objNumber, genNumber, offset);
    }

    public GPDFContents(IntRef iRef, int genNumber, long offset) {
        // Pre-increments the shared counter, so each new object gets the number after the last one
        // handed out; the other constructor takes its number as given.
        super(7, ++(iRef.Value), genNumber, offset);
    }

    public void setExtGStateID(String value) {mExtGStateID = value;}
    public void setXObjectID(String value) {mXObjectID = value;}

    /**
     * Page size in points, the image's left and top margins in points, its scale in points per
     * pixel and its size in pixels.
     */
    public void setPdfPageBmpParams(int pageWidth, int pageHeight, int left, int top, float scale, int bmpWidth, int bmpHeight) {
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
        mCropX = left;
        mCropY = top;
        mScale = scale;
        mBmpWidth = bmpWidth;
        mBmpHeight = bmpHeight;
    }

    public int getPageWidth() {return mPageWidth;}
    public int getPageHeight() {return mPageHeight;}
    public int getCropX() {return mCropX;}
    public int getCropY() {return mCropY;}
    public void setSize(int width, int height) {mBmpWidth = width; mBmpHeight = height;}
    public int getBmpWidth() {return mBmpWidth;}
    public int getBmpHeight() {return mBmpHeight;}

    /**
     * Appends, so repeated calls build one text block; setTextStream replaces it instead.
     */
    public void addOcrText(String text) {
        mOcrText.append(text);
    }

    /**
     * Replaces the OCR text block (BT ... ET) with a newly recognized one.
     */
    public void setTextStream(String text) {
        mOcrText = new StringBuilder(text);
    }

    public byte[] getStreamBytes() {
        // Image size in points: pixels times points per pixel, e.g. 1000 px at 0.5 gives 500.
        float w = mBmpWidth * mScale;
        float h = mBmpHeight * mScale;
        StringBuilder sb = new StringBuilder();
        // Scales the unit square to w by h and moves it to the left margin; the y offset turns the
        // top margin into PDF's bottom-up origin, e.g. height 791, top 20 and h 500 give 271.
        // Locale.US keeps the decimal point a dot.
        sb.append(String.format(Locale.US, "q %s gs %.3f 0 0 %.3f %d %.3f cm %s Do Q%s", mExtGStateID, w, h, mCropX,
                mPageHeight - mCropY - h, mXObjectID, '\n'));
        // The flip and the text block are written only when there is OCR text, so a page without
        // it holds just the image.
        if (mOcrText.length() > 0) {
            // The matrix 1 0 0 -1 0 H maps y to H - y, so the text block can use top-down y;
            // setText recognises this matrix by a = 1 and d = -1.
            sb.append(String.format(Locale.US, "q 1 0 0 -1 0 %d cm%s", mPageHeight, '\n'));
            sb.append(mOcrText);
            sb.append(String.format("%sQ%s", '\n', '\n'));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reads a page's decoded content stream: the image placement, the page height of the text
     * flip, and each TJ array as a word, its marks the positions of its "[" and "]".
     */
    public void setText(String stream) {
        mWords.clear();
        List<String> operands = new ArrayList<>();
        // Text state carried from operator to operator: font size, horizontal scaling, pen
        // position, and the y direction taken from the last Tm.
        float fontSize = 1.0f;
        float hScale = 100.0f;
        double x = 0;
        double y = 0;
        double dir = -1;
        // Top edge of the image in PDF coordinates, kept from the image cm so that the later flip
        // cm can recompute the top margin.
        float imageTop = 0;
        int i = 0;
        int n = stream.length();
        while (i < n) {
            char c = stream.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                i++;
            } else if (c == '[') {
                // Everything up to the next ']' is one TJ array and becomes one word with the text
                // state in force; a missing ']' ends parsing.
                int end = stream.indexOf(']', i);
                if (end < 0) break;
                GPDFOCRWord word = new GPDFOCRWord();
                word.setText(decodeCodes(stream.substring(i + 1, end)));
                word.setFontSize(fontSize);
                word.setHorizScaling(hScale);
                word.setXY((float) x, (float) y, mPageWidth, mCropX, mPageHeight, mCropY, mBmpWidth, mBmpHeight);
                // Marks are the indexes of '[' and ']' in this stream; findReplacements uses them
                // later.
                word.setMarks(i, end);
                word.setIndex(mWords.size());
                mWords.add(word);
                operands.clear();
                i = end + 1;
            } else if (c == '/' || c == '-' || c == '.' || Character.isDigit(c)) {
                int start = i++;
                while (i < n && " \n\r\t[]/".indexOf(stream.charAt(i)) < 0) i++;
                operands.add(stream.substring(start, i));
            } else {
                int start = i;
                while (i < n && " \n\r\t[]/".indexOf(stream.charAt(i)) < 0) i++;
                // Anything else is an operator; it uses the operands gathered since the previous
                // operator, the last ones nearest to it.
                String op = stream.substring(start, i);
                int k = operands.size();
                try {
                    if (op.equals("cm") && k >= 6) {
                        float a = Float.parseFloat(operands.get(k - 6));
                        float d = Float.parseFloat(operands.get(k - 3));
                        float e = Float.parseFloat(operands.get(k - 2));
                        float f = Float.parseFloat(operands.get(k - 1));
                        // This is the text flip from getStreamBytes: its f is the exact page
                        // height, and the top margin is recomputed against the image top kept
                        // earlier.
                        if (a == 1 && d == -1) {
                            mPageHeight = Math.round(f);
                            mCropY = mPageHeight - Math.round(imageTop);
                        } else if (mBmpWidth > 0 && a > 0 && d > 0) {
                            // Points per pixel, e.g. a = 500 with a 1000-pixel-wide image gives
                            // 0.5.
                            mScale = a / mBmpWidth;
                            mCropX = Math.round(e);
                            // The page is taken as the image plus equal margins on both sides: a =
                            // 500 and e = 56 give 612, and the height follows likewise from d and
                            // f.
                            mPageWidth = Math.round(a + 2 * e);
                            mPageHeight = Math.round(d + 2 * f);
                            imageTop = f + d;
                            // This comes to about f, the gap between the image top and the page
                            // top.
                            mCropY = mPageHeight - Math.round(imageTop);
                        }
                    } else if (op.equals("Tf") && k >= 1) {
                        fontSize = Float.parseFloat(operands.get(k - 1));
                    } else if (op.equals("Tz") && k >= 1) {
                        hScale = Float.parseFloat(operands.get(k - 1));
                    } else if (op.equals("Tm") && k >= 6) {
                        // Keeps the text matrix's d, which sets the direction later Td offsets
                        // move y, and moves the pen to e, f.
                        dir = Float.parseFloat(operands.get(k - 3));
                        x = Float.parseFloat(operands.get(k - 2));
                        y = Float.parseFloat(operands.get(k - 1));
                    } else if (op.equals("Td") && k >= 2) {
                        x += Float.parseFloat(operands.get(k - 2));
                        // Td moves relative to the pen: with dir -1, Td 0 12 from y = 100 gives y
                        // = 88.
                        y += dir * Float.parseFloat(operands.get(k - 1));
                    }
                } catch (NumberFormatException ex) {
                    // an operator whose operands are not numbers places nothing
                }
                // Every operator, known or not, uses up the operands before it.
                operands.clear();
            }
        }
    }

    // "<0048><0069>" gives "Hi"; an 8-digit code is a surrogate pair.
    private static String decodeCodes(String codes) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while ((pos = codes.indexOf('<', pos)) >= 0) {
            int end = codes.indexOf('>', pos);
            if (end < 0) break;
            String hex = codes.substring(pos + 1, end);
            // Each four hex digits make one UTF-16 unit; leftover digits are dropped, so <00481>
            // gives H.
            for (int j = 0; j + 4 <= hex.length(); j += 4) {
                sb.append((char) Integer.parseInt(hex.substring(j, j + 4), 16));
            }
            pos = end + 1;
        }
        return sb.toString();
    }

    /**
     * Collects a replacement for each edited word of the stream read by setText.
     */
    public boolean findReplacements(String decoded) {
        mReplacements.clear();
        for (GPDFOCRWord word : mWords) {
            // decoded must be the stream setText read; the length bound and the '[' test skip a
            // word whose marks no longer fit it.
            if (word.isOCRDirty() && word.getMarkEnd() < decoded.length() && decoded.charAt(word.getMarkStart()) == '[') {
                mReplacements.add(new TextReplacement(word.getMarkStart(), word.getMarkEnd(), word.getCodes()));
            }
        }
        return !mReplacements.isEmpty();
    }

    public List<TextReplacement> getReplacements() {return mReplacements;}

    public List<GPDFOCRWord> getWords() {return mWords;}
    public void clearWords() {mWords.clear();}

    public boolean isOCRDirty() {
        for (GPDFOCRWord word : mWords) {
            if (word.isOCRDirty()) return true;
        }
        return false;
    }

    public void setSelectedWordIndex(int value) {mSelectedWordIndex = value;}
    public int getSelectedWordIndex() {return mSelectedWordIndex;}
    /**
     * The range test makes a stale index count as no selection after clearWords or a new setText.
     */
    public boolean isWordSelected() {return mSelectedWordIndex >= 0 && mSelectedWordIndex < mWords.size();}

    public void selectNextWord() {
        // Wraps round: with three words, index 2 goes to 0 and -1 goes to 0; with no words the
        // result is -1.
        mSelectedWordIndex = mWords.isEmpty() ? -1 : (mSelectedWordIndex + 1) % mWords.size();
    }

    public GPDFOCRWord getSelectedWord() {
        return isWordSelected() ? mWords.get(mSelectedWordIndex) : null;
    }

    public void setPath(String path, String name) {mPath = path; mName = name;}
    public String getPath() {return mPath;}
    public void setPageNumber(int value) {mPageNumber = value;}
    public int getPageNumber() {return mPageNumber;}
}
