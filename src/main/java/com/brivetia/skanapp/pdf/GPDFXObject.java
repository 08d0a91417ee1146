/*
 * Describes one page image: pixel size, colour components, bit depth, colour space, filter and
 * stream length, plus the source file name, colour mode and picture quality. New images get their
 * values from the constructors and setters. Images read from an existing file get them from
 * parseStream, which scans the dictionary text line by line. getIDRefDictionary produces the
 * resource entry that names the image /X0.
 */
package com.brivetia.skanapp.pdf;

import com.brivetia.skanapp.ColorModeType;

public class GPDFXObject extends GPDFObject {
    private int mBmpWidth = 0;
    private int mBmpHeight = 0;
    private int mColorComponents = 3;
    private ColorModeType mColorMode = ColorModeType.Color;
    private int mPictureQuality = 100;
    private String mFileName = null;

    private long mStreamLength = 0;
    private int mBitsPerComponent = 8;
    private String mFilter = "/DCTDecode";                   // "/DCTDecode", "/FlateDecode"
    private String mColorSpace = "/DeviceRGB";
    private boolean mUsePNGPredictor;
    private int mPredictor = 14;

    /**
     * Takes its object number directly, as GPDFPageInfo does with placeholder zeros. The other
     * constructor draws its number from the shared counter instead.
     */
    public GPDFXObject(int objNumber, int genNumber, long offset, String fileName) {
        super(8, objNumber, genNumber, offset);
        mUsePNGPredictor = false;

        // mColorMode still holds its field default Color here, so this switch always takes the
        // Color branch: 8 bits, /DCTDecode, 3 components. setColorMode later changes only the
        // mode; filter and bit depth need their own setters.
        switch(mColorMode) {
            case Color:
                mBitsPerComponent = 8;
                mFilter = "/DCTDecode";
                mColorComponents = 3;
                break;
            case GrayScale:
                mBitsPerComponent = 1;
                mFilter = "/DCTDecode";
                mColorComponents = 3;
                break;
            case BW:
                mBitsPerComponent = 1;
                mFilter = "/FlateDecode";
                mColorComponents = 1;
                break;
            default:
                break;
        }
        mColorComponents = (mColorMode == ColorModeType.Color) ? 3 : 1;
    }

//**********************************************************************************************************************
    public GPDFXObject(IntRef iRef, int genNumber, long offset, String fileName) {
        // Type id 8; takes the next number from the shared counter.
        super(8,++(iRef.Value), genNumber, offset);
        mUsePNGPredictor = false;
        mFileName = fileName;

        switch(mColorMode) {
            case Color:
                mBitsPerComponent = 8;
                mFilter = "/DCTDecode";
                mColorComponents = 3;
                break;
            case GrayScale:
                mBitsPerComponent = 1;
                mFilter = "/DCTDecode";
                break;
            case BW:
                mBitsPerComponent = 1;
                mFilter = "/FlateDecode";
                mColorComponents = 1;
                break;
            default:
                break;
        }
        mColorComponents = (mColorMode == ColorModeType.Color) ? 3 : 1;

    }

    public boolean usePNGPridictor() {return mUsePNGPredictor;}

//**********************************************************************************************************************
    public boolean parseStream(String rawObjectData) {
        String[] lines = rawObjectData.split("\\r?\\n");
        String splitPattern = " ";
        if(lines == null) return false;

        for(String line:lines) {
            // exclude reading dimensions from parent XObject reference
            if(line.contains("/XObject")) continue;

            // A /Subtype line is consumed without storing anything, so no later key on it is
            // checked.
            if(line.contains("/Subtype")) {
                String[] tokens = line.split(splitPattern);
                if ((tokens == null) || (tokens.length < 1)) continue;
                continue;
            }

            if(line.contains("/Width")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;
                mBmpWidth = Integer.parseInt(tokens[1]);
                continue;
            }

            if(line.contains("/Height")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mBmpHeight = Integer.parseInt(tokens[1]);
                continue;
            }

            if(line.contains("/ColorSpace")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mColorSpace = tokens[1];
                continue;
            }

            if(line.contains("/BitsPerComponent")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mBitsPerComponent = Integer.parseInt(tokens[1]);
                continue;
            }

            if(line.contains("/Filter")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;
                mFilter = tokens[1];
                continue;
            }

            if(line.contains("/Length")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mStreamLength = Integer.parseInt(tokens[1]);
                continue;
            }

            // A /DecodeParms line is consumed whole, so /Predictor, /Colors or /Columns on that
            // same line are not read; only their own lines set those values.
            if(line.contains("/DecodeParms")) {
                mUsePNGPredictor = false;
                continue;
            }

            if(line.contains("/Predictor")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mPredictor = Integer.parseInt(tokens[1]);
                continue;
            }

            if(line.contains("/Colors")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mColorComponents = Integer.parseInt(tokens[1]);
                continue;
            }

            // /Columns overwrites the width read from /Width when both appear, whichever line
            // comes first.
            if(line.contains("/Columns")) {
                String[] tokens = line.split(splitPattern);
                if((tokens == null) || (tokens.length < 2)) continue;

                mBmpWidth = Integer.parseInt(tokens[1]);
                continue;
            }
        }
        return true;
    }

    public void setStreamLength(long value) {mStreamLength = value;}
    public long getStreamLength() {return mStreamLength;}

    public String getFileName() {
        return mFileName;
    }

    /**
     * Yields '<< /X0 8 0 R\n>>\n' for object 8, generation 0.
     */
    public String getIDRefDictionary() {
        return "<<"+ String.format(" %s %s%s", getID(), toObjRef(), '\n') +
                String.format("%s%s", ">>", '\n');
    }

    public void setColorMode(ColorModeType mode) {
        mColorMode = mode;
    }
    public ColorModeType getColorMode() {return mColorMode;}

    public void setPictureQuality(int value) {mPictureQuality = value;}
    public int getPictureQuality() {return mPictureQuality;}

    public void setBmpSize (int width, int height) { mBmpWidth = width; mBmpHeight = height; }
    public int getWidth() { return mBmpWidth; }
    public int getHeight() { return mBmpHeight; }

    public int getColorComponents() {return mColorComponents;}
    public void setColorComponents(int n) {mColorComponents = n;}
    public String getColorSpace() {return mColorSpace;}
    public void setColorSpace(String value) {mColorSpace = value;}
    public int getBitsPerComponent () {return mBitsPerComponent;}
    public void setBitsPerComponent(int n) {mBitsPerComponent = n;}
    public String getFilter() {return mFilter;}
    public void setFilter(String value) {mFilter = value;} // value could be "/DCTDecode" or "/FlateDecode"

    /**
     * The same for every instance; GPDFPageInfo passes it to the content stream.
     */
    public String getID() {return "/X0";}
}
