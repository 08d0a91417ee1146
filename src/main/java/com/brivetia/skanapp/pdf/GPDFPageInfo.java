/*
 * Represents one page object and its three child objects: content stream, graphics state and image
 * XObject. A new page takes fresh object numbers from a shared counter. A page read from an
 * existing file starts with placeholder children from the first constructor, and parseRaw or
 * parseRawResources then copies the real object numbers and offsets into them, found by lookup in
 * the object table. parseInjectFontRefIfNeeded rewrites raw resource dictionary text to add a font
 * reference.
 */
package com.brivetia.skanapp.pdf;

import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.ColorModeType;

import java.util.ArrayList;

public class GPDFPageInfo extends GPDFObject {
    /**
     * Static, so parseRaw and parseRawResources never run at the same time across all instances.
     */
    private static final Object parseRawLock = new Object();
    private static final Object parseInjectFontRef_Lock = new Object();

        private int mPageIndex = 0;
        private GPDFObject mResources;
        private String mParams = "";
        private GPDFContents mContents;
        private GPDFExtGState mExtGState;
        private GPDFXObject mXObject;

//**********************************************************************************************************************
    public GPDFPageInfo(int pageIndex, int objNumber, int genNumber, long offset) {
        // page index argument is not used; page index is reset to 0
        super(2, objNumber, genNumber, offset);
        // Children start with object number 0 and offset 0. The parse methods later write the
        // numbers and offsets into these same child instances rather than replacing them.
        mContents = new GPDFContents(0,0,0);
        mExtGState = new GPDFExtGState(0,0,0);
        mXObject = new GPDFXObject(0,0,0, "");
        mPageIndex = 0;
    }

//**********************************************************************************************************************
    public GPDFPageInfo(int pageIndex, ColorModeType colorMode, int pictureQuality, String fileName, IntRef iRef, int genNumber, long offset) {
        // Type id 2 marks a page. The page takes the next number from the shared counter before
        // any child is built, so its number precedes any that the child constructors draw.
        super(2, ++(iRef.Value), genNumber, offset);

        // Create Child Objects of Page
        mContents = new GPDFContents(iRef, 0, 0);
        mExtGState = new GPDFExtGState(iRef, 0, 0);
        mXObject = new GPDFXObject(iRef,0, 0, fileName);

        // The content stream receives the resource names of the graphics-state and image objects.
        mContents.setExtGStateID(mExtGState.getID());
        mContents.setXObjectID(mXObject.getID());

        // The XObject constructor has already chosen its filter and bit depth from its default
        // mode, and these setters leave them unchanged.
        mXObject.setColorMode(colorMode);
        mXObject.setPictureQuality(pictureQuality);

        mPageIndex = pageIndex;
    }

    public void setResources(GPDFObject value) {mResources = value;}
    public GPDFObject getResources() {return mResources;}

    public int getPageIndex() {return  mPageIndex;}

//**********************************************************************************************************************
    public static boolean parseRawResources(GPDFPageInfo pageInfo, byte[] rawObjectData, ArrayList<GPDFObject> objTable) {
        synchronized (parseRawLock) {
            try {
                // Decodes the bytes with the platform default charset.
                String strObjectData = new String(rawObjectData);
                if (strObjectData.contains("/ExtGState")) {
                    int extGState_ObjectNumber = GPDFDocument.parseObjectNumber("/ExtGState", strObjectData);
                    GPDFObject extStateObj = GPDFDocument.findEntryById(objTable, extGState_ObjectNumber);
                    pageInfo.getExtGState().setObjNumber(extStateObj.getObjNumber());
                    pageInfo.getExtGState().setOffset(extStateObj.getOffset());
                }
                if (strObjectData.contains("/XObject")) {
                    int xObject_ObjectNumber = GPDFDocument.parseObjectNumber("/XObject", strObjectData);
                    GPDFObject xObjectObj = GPDFDocument.findEntryById(objTable, xObject_ObjectNumber);
                    pageInfo.getXObject().setObjNumber(xObjectObj.getObjNumber());
                    pageInfo.getXObject().setOffset(xObjectObj.getOffset());
                }
            } catch(Exception e) {
                AppSettings.addDebugLog(String.format("parseRawResources. Ex:%s", e.getMessage()), true);
                return false;
            }
        }
        return true;
    }

//**********************************************************************************************************************
    public static boolean parseRaw(GPDFPageInfo pageInfo, byte[] rawObjectData, ArrayList<GPDFObject> objTable) {
        synchronized (parseRawLock) {
            try {
                String strObjectData = new String(rawObjectData);
                int parentObjNumber = GPDFDocument.parseObjectNumber("/Parent", strObjectData);
                GPDFObject parentObj = GPDFDocument.findEntryById(objTable, parentObjNumber);
                pageInfo.setParent(parentObj);

                if (strObjectData.contains("/ExtGState")) {
                    int extGState_ObjectNumber = GPDFDocument.parseObjectNumber("/ExtGState", strObjectData);
                    GPDFObject extStateObj = GPDFDocument.findEntryById(objTable, extGState_ObjectNumber);
                    pageInfo.getExtGState().setObjNumber(extStateObj.getObjNumber());
                    pageInfo.getExtGState().setOffset(extStateObj.getOffset());

                } else if (strObjectData.contains("/Resources")) {
                    int resources_ObjectNumber = GPDFDocument.parseObjectNumber("/Resources", strObjectData);
                    GPDFObject resObj = GPDFDocument.findEntryById(objTable, resources_ObjectNumber);
                    pageInfo.setResources(resObj);
                }

                int contents_ObjectNumber = GPDFDocument.parseObjectNumber("/Contents", strObjectData);
                GPDFObject contentsObj = GPDFDocument.findEntryById(objTable, contents_ObjectNumber);
                pageInfo.getContents().setObjNumber(contentsObj.getObjNumber());
                pageInfo.getContents().setOffset(contentsObj.getOffset());

                if (strObjectData.contains("/XObject")) {
                    int xObject_ObjectNumber = GPDFDocument.parseObjectNumber("/XObject", strObjectData);
                    GPDFObject xObjectObj = GPDFDocument.findEntryById(objTable, xObject_ObjectNumber);
                    pageInfo.getXObject().setObjNumber(xObjectObj.getObjNumber());
                    pageInfo.getXObject().setOffset(xObjectObj.getOffset());
                }
            } catch(Exception e) {
                AppSettings.addDebugLog(String.format("parseRaw. Ex:%s", e.getMessage()), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns rawObject with fontRef inserted right after the first '>>' that follows '/XObject',
     * unless '/Font' occurs anywhere in rawObject. Whitespace after that '>>' is dropped in both
     * cases, so fontRef must carry its own separators. Returns "" when '/XObject' or a closing
     * '>>' is missing, or on any exception.
     */
    public static String parseInjectFontRefIfNeeded(String rawObject, String fontRef) {
        synchronized (parseInjectFontRef_Lock) {
            try {
                int pos = 0; // position to start search from
                StringBuilder sb = new StringBuilder();

                // locate string '/XObject'
                String xObjectLabel = "/XObject";
                int xObjectStart = rawObject.indexOf(xObjectLabel, pos);
                if (xObjectStart < 0) return "";

                pos = xObjectStart + 1;
                // locate dictionary end (double '>' characters)
                while (true) {
                    // Reaching the end without a '>>' gives "".
                    if (pos >= rawObject.length()) return "";
                    if ((rawObject.charAt(pos) == '>') && (rawObject.charAt(pos + 1) == '>'))
                        break;
                    else
                        pos++;
                }

                pos += 2; // advance past '>>'
                int dictEnd = pos;

                // skip whitespace following the dictionary end
                while (GPDFDocument.isPdfWhitespace(rawObject.charAt(pos))) {
                    ++pos;
                }

                // e.g. '/XObject << /X0 8 0 R >>\n/ProcSet' becomes '/XObject << /X0 8 0 R >>' +
                // fontRef + '/ProcSet'.
                sb.append(rawObject, 0, dictEnd); // original beginning, up to and including '>>'

                // Tests the whole raw object, so any '/Font' text, even one before '/XObject',
                // suppresses the injection.
                if (!rawObject.contains("/Font")) {
                    sb.append(fontRef); //inject font string
                }
                sb.append(rawObject.substring(pos)); // original remainder (starting at first non-whitespace character), appended to injected text/fontRef)

                rawObject = sb.toString();
            } catch (Exception e) {
                AppSettings.addDebugLog(String.format("parseInjectFontRef. Ex:%s", e.getMessage()), true);
                return "";
            }
        }
        return rawObject; // use modified content
    }

//**********************************************************************************************************************
    public void setPdfPageBmpParams(int pageWidth, int pageHeight, int left, int top, float scale, int bmpWidth, int bmpHeight) {
        mContents.setPdfPageBmpParams(pageWidth, pageHeight, left, top, scale, bmpWidth, bmpHeight);
    }
    public int getBmpWidth() {return mXObject.getWidth();}
    public int getBmpHeight() {return mXObject.getHeight();}
    public void setBmpSize(int width, int height) {mXObject.setBmpSize(width, height);}
    public void setParams(String value) {mParams = value;}
    public String getParams() {return mParams;}
    public String getFileName() {return mXObject.getFileName();}
    public GPDFContents getContents() {return mContents;}
    public GPDFExtGState getExtGState() {return mExtGState;}
    public GPDFXObject getXObject() {return mXObject;}
    public static int getObjectCount() {
        return 4;
    } // Page, Contents, ExtGstate, xObject
}
