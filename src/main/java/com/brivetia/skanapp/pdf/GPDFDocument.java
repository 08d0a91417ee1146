/*
 * Reads, rewrites and builds PDF files whose pages are images, working on the raw bytes. Readers
 * take the startxref value from the file's last 2048 bytes, load the xref table into GPDFObject
 * entries, and follow the trailer's /Root to /Pages and its /Kids to each page, its image and its
 * content stream. For building, addTempPage appends one line per page to a '.dat' file, and
 * generatePdf reads it back, writing each object while a LongRef tracks the byte position and
 * ending with an xref table built from the recorded offsets. The writers share the objects list
 * and its indexes, so they must run in generatePdf's order.
 */
package com.brivetia.skanapp.pdf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.brivetia.skanapp.ICloudTransferCallback;
import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.CloudTransfer;
import com.brivetia.skanapp.ColorModeType;
import com.brivetia.skanapp.MainActivity;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Static methods take a file path and keep nothing between calls. Instance methods build one
 * document and share the fields below. The objects list has two roles: splitPdf fills it with the
 * source file's xref entries, and generatePdf fills it with the objects it writes.
 */
public class GPDFDocument {

    /**
     * These names mirror the literal keys that addTempPage, writeHeader, findValue, parseMetadata,
     * getValidPageNumber and parsePage use in the '.dat' data file, where each entry is written as
     * key, ':', value, ';'.
     */
    private final String itemSeparator = ";";
    private final String keyValueSeparator = ":";
    private final String keyPageWidth = "pw";
    private final String keyPageHeight = "ph";
    private final String keyPl = "pl";
    private final String keyPt = "pt";
    private final String keyPs = "ps";
    private final String keyBitmapWidth = "bw";
    private final String keyBitmapHeight = "bh";
    private final String keyParams = "prms";
    private final String pageKey = "p";
    private final String keyPages = "pages";
    private final String keyM = "m";
    private final String keyPq = "pq";
    private final String keyFile = "f";
    private final String dotSeparator = ".";
    private final String dotPattern = "\\.";
    private final String keyKeywords = "kwd";
    private final String keyOcr = "ocr";

    /**
     * Guards the '.dat' data file and instance setup: the constructor, processPages, addTempPage,
     * findValue, readPageCountFromFile, generatePdf and the data-file delete in cleanupTempFiles
     * all lock it. Java monitors are reentrant, so generatePdf can call readPageCountFromFile and
     * findValue while it already holds this lock.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Serializes readFileText and writeTextFile, the reader and writer of the per-page '.ocr' text
     * caches.
     */
    private static final Object cacheLock = new Object();

    /**
     * Held by cleanupTempFiles while it deletes page images and caches. It takes FILE_LOCK inside
     * this lock, and generatePdf calls it while holding FILE_LOCK, so on that path FILE_LOCK is
     * held first and PAGE_LOCK second.
     */
    private static final Object PAGE_LOCK = new Object();

    /**
     * Serializes extractImage calls across all instances, since the lock is static.
     */
    private static final Object pageLock = new Object();

    /**
     * Serializes writeEditedPdf and exportPageImage, the two methods that rewrite an existing PDF
     * in place, so one rewrite finishes before the next starts.
     */
    private static final Object fileLock = new Object();

    private static final Object syncLock = new Object();

    private static final Object stateLock = new Object();

    /**
     * The first argument becomes m_pdfPath and the second the directory. The work path is
     * plain concatenation, so the directory must end with a separator: "/cache/" and
     * "/sdcard/a.pdf" give "/cache/a.pdf" and the data file "/cache/a.pdf.dat". Page count,
     * keywords, languages and context keep their defaults.
     */
    public GPDFDocument(String srcFilePath, String tempFilePath, String appDirPath) {

        synchronized (FILE_LOCK) {

            this.m_pdfPath = srcFilePath;

            this.m_fileDir = tempFilePath;

            // Only the last path component is kept, so the work file and the image names built by
            // addTempPage both start with the source file's name, dots included.
            this.m_displayName = new File(m_pdfPath).getName();

            // generatePdf writes the new PDF here first and copies it to m_pdfPath at the end.
            this.m_workPath = m_fileDir + m_displayName;

            // The '.dat' data file that addTempPage appends to and that readPageCountFromFile and
            // generatePdf read.
            this.m_filePath = m_workPath + ".dat";

            // Base folder for OCR resources. hasTessData and writeOcrResources append 'tessdata'
            // to it directly, so it also needs a trailing separator.
            this.m_appDirPath = appDirPath;
        }

    }

    /**
     * Paths are built by the same concatenation as above. This form also sets the page count,
     * keywords, OCR languages and context.
     */
    public GPDFDocument(String pdfPath, String docTitle, String fileDir, int pageCount, String keywords,
                          String appDirPath, String languages, ICloudTransferCallback appData) {

        this.m_pdfPath = pdfPath;

        this.m_fileDir = fileDir;

        this.m_displayName = new File(m_pdfPath).getName();

        // Used only in runOcrOnPage's timeout warning, which falls back to m_displayName when the
        // title is empty.
        this.m_docTitle = docTitle;

        this.m_workPath = m_fileDir + m_displayName;

        this.m_filePath = m_workPath + ".dat";

        // Written into the data-file header by writeHeader. generatePdf later replaces it with the
        // count validated from the file.
        this.m_pageCount = pageCount;

        // Written to the header's kwd entry. When it is non-empty, writeInfoDictionary also sets
        // it as the info dictionary's keywords.
        this.m_keywords = keywords;

        this.m_appDirPath = appDirPath;

        // Languages joined with '+', for example 'eng+deu', which is how hasTessData splits them.
        // An empty value turns OCR off through isOcrReady.
        this.m_ocrLanguages = languages;

        // broadcastWarning needs this in sync mode; without it, the warning is dropped there.
        this.m_appContext = appData;
    }

    /**
     * Returns the count given to the constructor until parseMetadata or generatePdf replaces it
     * with the value from the data file.
     */
    public  int getPageCount() {

        return m_pageCount;
    }

    /**
     * Counts the pages of a PDF by walking its page tree and parsing each page and its image
     * header. Returns 0 when the file is not a usable PDF, and the count reached so far when a
     * page fails to parse or an exception occurs. The class-level lock is the same monitor used by
     * the static synchronized readRange, deflate and inflate, so calls to those from other threads
     * wait while this runs.
     */
    public static  int extractPageCount(String srcFilePath) {
        synchronized (GPDFDocument.class) {

            int pageCount = 0;
            RandomAccessFile rafFile = null;

            byte[] buffer = null;
            int startXrefValueEndIndex = -1;
            int startXrefValueStartIndex = -1;
            String[] entry;
            long xrefOffset = 0;
            File docFile;
            String docPath = srcFilePath;
            String docName = "";
            ArrayList<GPDFObject> entries;
            GPDFObject rootEntry = null;
            GPDFObject pagesEntry = null;
            int rootIndex = -1;
            int infoIndex = -1;
            GPDFObject infoEntry = null;
            LongRef ropt = new LongRef(0L);

            docFile = new File(docPath);
            docName = docFile.getName();
            docPath.lastIndexOf(docName);

            // A name without an extension is rejected before the file is opened.
            if (docName.lastIndexOf(".") < 0) {

                return 0;
            }

            // A file shorter than the tail window cannot be scanned this way and counts as having
            // no pages.
            if (docFile.length() < (bufferSize)) {
                return 0;
            }

            // the trailer with "startxref" is expected within the last bufferSize bytes of the file
            ropt.Value = docFile.length() - bufferSize;
            entries = new ArrayList<>();

            try {
                rafFile = new RandomAccessFile(docFile, "r");

                rafFile.seek(ropt.Value);
                buffer = new byte[bufferSize];

                // read returns -1 only at end of file. A shorter read leaves the rest of the
                // buffer zeroed.
                if (rafFile.read(buffer, 0, bufferSize) < 0) {
                    return 0;
                }

                String containEntity = new String(buffer);

                // The tail is accepted when it holds either keyword.
                if (!containEntity.contains("startxref") && !containEntity.contains("%%EOF")) {
                    return 0;
                }

                // The number between the two markers is the startxref offset. For a tail ending in
                // 'startxref\n12345\n%%EOF', the first scan moves forward from after 'startxref'
                // to '1', the second moves back from '%' to '5', and the substring is '12345'.
                startXrefValueStartIndex = containEntity.indexOf("startxref") + "startxref".length();

                while (isDigit(containEntity.charAt(startXrefValueStartIndex)) == false) {
                    startXrefValueStartIndex += 1;
                }

                startXrefValueEndIndex = containEntity.indexOf("%%EOF");

                while (isDigit(containEntity.charAt(startXrefValueEndIndex)) == false) {
                    startXrefValueEndIndex -= 1;
                }

                ropt.Value = Long.parseLong(containEntity.substring(startXrefValueStartIndex, startXrefValueEndIndex + 1));
                xrefOffset = ropt.Value;
                // skip the "xref" keyword; the next non-empty line holds the object range
                rafFile.seek(ropt.Value + "xref".length());

                // Blank lines after the keyword are skipped. The first text line is the subsection
                // header, such as '0 15'.
                do {
                    containEntity = rafFile.readLine();
                } while (containEntity.isEmpty());

                entry = containEntity.split(" ");

                // The header's second number is used as the loop's end bound, so with '0 15' the
                // loop reads entries 0 to 14. Each entry's object number is its loop counter.
                int objectCounter = Integer.parseInt(entry[0]),
                        objectCount = Integer.parseInt(entry[1]);
                // each cross-reference entry is 20 bytes long
                buffer = new byte[20];
                String[] entries1;
                long refPosition = 0;
                int refGeneration = 0;

                while (objectCounter < objectCount) {

                    if (rafFile.read(buffer, 0, buffer.length) < buffer.length) {
                        break;
                    }

                    // An entry such as '0000000017 00000 n' plus its two-byte line end splits into
                    // three parts, the third starting with the n or f marker. Entries of any other
                    // shape are skipped but still use up a number.
                    entries1 = new String(buffer).split(" ");

                    if (entries1.length == 3) {
                        refPosition = Integer.parseInt(entries1[0]);
                        refGeneration = Integer.parseInt(entries1[1]);
                        // only objects in use ("n") are kept, free ones ("f") are skipped
                        if (entries1[2].charAt(0) == 'n' && refPosition >= 0 && refPosition < docFile.length()) {

                            // Only in-use entries are added, so list index k holds object k+1 only
                            // while entry 0 is the sole free entry. Every '- 1' lookup below
                            // depends on that.
                            entries.add(new GPDFObject(CODE_1, objectCounter,
                                    refGeneration, refPosition));
                        }
                    }

                    objectCounter++;
                }

                // read the trailer dictionary up to the next "startxref"
                while (true) {
                    // readLine returns null at end of file, which also ends the scan.
                    containEntity = rafFile.readLine();

                    if ((containEntity == null) || containEntity.contains("startxref")) {
                        break;
                    }

                    if (containEntity.contains("/Size")) {
                        continue;
                    }

                    // Trailer values are object numbers; subtracting 1 turns them into list
                    // indexes under the numbering rule above. Because of the continue, a line
                    // holding /Info is not also checked for /Root.
                    if (containEntity.contains("/Info")) {
                        infoIndex = parseObjectNumber("/Info", containEntity) - 1;
                        continue;
                    }

                    if (containEntity.contains("/Root")) {
                        rootIndex = parseObjectNumber("/Root", containEntity) - 1;
                    }
                }

                // Without a /Root entry, the page tree cannot be reached.
                if (rootIndex < 0) {
                    return 0;
                }

                // each object ends where the next one (or the xref table) begins
                assignEndOffsets(entries, xrefOffset);

                if (infoIndex >= 0) {
                    infoEntry = entries.get(infoIndex);
                    readRange(rafFile, infoEntry.getOffset(), infoEntry.getEndOffset());
                }

                // the document root refers to the Pages object
                rootEntry = entries.get(rootIndex);
                buffer = readRange(rafFile, rootEntry.getOffset(), rootEntry.getEndOffset());
                // The catalog's /Pages value names the page-tree object. Its byte range comes from
                // the end offsets assigned above.
                pagesEntry = entries.get(parseObjectNumber("/Pages", new String(buffer)) - 1);
                buffer = readRange(rafFile, pagesEntry.getOffset(), pagesEntry.getEndOffset());
                new GPDFPages(0, pagesEntry.getObjNumber(), pagesEntry.getGenNumber(), pagesEntry.getOffset());

                // the Kids array lists the page references as "n g R"
                containEntity = new String(buffer);
                int startIndex = containEntity.indexOf("[");
                int endIndex = containEntity.indexOf("]");
                // Splitting the /Kids array on 'R' gives one piece per reference. '[3 0 R 7 0 R]'
                // becomes '3 0 ' and ' 7 0 ', and split drops the empty piece after the last R.
                // After trimming, pieces with fewer than two space-separated values are skipped.
                entry = ((String) containEntity.subSequence(startIndex + "[".length(), endIndex)).split("R");
                String[] values;

                if (entry.length < 1) {
                    return 0;
                }

                for (String el : entry) {

                    el = el.trim();
                    values = el.split(" ");

                    if (values.length < 2) {
                        continue;
                    }

                    // The object number is the first run of digits in the first value, so any
                    // non-digit characters before it are skipped.
                    el = values[0];
                    int numberStart = 0;

                    while (numberStart < el.length() && isDigit(el.charAt(numberStart)) == false) {
                        numberStart++;
                    }

                    int numberEnd = numberStart + 1;

                    while (numberEnd < el.length() && isDigit(el.charAt(numberEnd)) == true) {
                        numberEnd++;
                    }

                    // Object numbers map to list indexes by subtracting 1.
                    GPDFObject pageEntry = entries.get(Integer.parseInt(el.substring(numberStart, numberEnd)) - 1);
                    buffer = readRange(rafFile, pageEntry.getOffset(), pageEntry.getEndOffset());
                    GPDFPageInfo pObject = new GPDFPageInfo(-1, pageEntry.getObjNumber(), pageEntry.getGenNumber(),
                            pageEntry.getOffset());

                    // A page that fails to parse stops the count, and the pages counted so far are
                    // returned.
                    if (!GPDFPageInfo.parseRaw(pObject, buffer, entries)) {
                        return pageCount;
                    }

                    // An XObject number of 0 means the page dictionary gave no image reference, so
                    // the separate resources object is parsed to find it.
                    if (pObject.getXObject().getObjNumber() == 0) {
                        GPDFObject resourcesEntry = pObject.getResources();

                        if (resourcesEntry != null) {

                            if (!GPDFPageInfo.parseRawResources(pObject,
                                    readRange(rafFile, resourcesEntry.getOffset(), resourcesEntry.getEndOffset()),
                                    entries)) {
                                return pageCount;
                            }
                        }
                    }

                    // read the header of the image stream
                    long streamOffset = pObject.getXObject().getOffset();
                    // Up to bufferSize bytes of the image object are read. The loop repeats short
                    // reads until the buffer is full or the file ends.
                    byte[] streamHeader = new byte[bufferSize];
                    rafFile.seek(streamOffset);
                    int remaining = streamHeader.length;
                    int position = 0;

                    do {
                        int rawDataSize = rafFile.read(streamHeader, position, remaining);
                        if (rawDataSize < 0) {
                            break;
                        }

                        remaining -= rawDataSize;
                        position += rawDataSize;
                    } while (remaining > 0);

                    String expandEntity = new String(streamHeader);

                    // Only each key's first occurrence in this window is read. parseLongAfter
                    // yields 0 for a missing key.
                    long len = parseLongAfter("/Length", expandEntity);
                    long width = parseLongAfter("/Width", expandEntity);
                    long height = parseLongAfter("/Height", expandEntity);
                    parseLongAfter("/BitsPerComponent", expandEntity);
                    extractValue("/ColorSpace", expandEntity);
                    String filterType = extractValue("/Filter", expandEntity);

                    if (!filterType.isEmpty() && filterType.equalsIgnoreCase("/FlateDecode")) {
                        parseLongAfter("/Predictor", expandEntity);
                        parseLongAfter("/Columns", expandEntity);
                    }

                    // The stream length and image size are stored on the page objects, although
                    // the method returns only the count.
                    pObject.getXObject().setStreamLength(len);
                    pObject.setBmpSize((int) width, (int) height);

                    if (!filterType.isEmpty()) {

                        pObject.getXObject().setFilter(filterType);
                    }

                    findOffsetAfter("stream", expandEntity);

                    // The count grows only for pages whose dictionary and image header were both
                    // read.
                    pageCount++;
                }
            } catch (Exception cex) {
                // Any exception ends the walk. The finally block closes the file, and the count
                // reached so far is returned.
                Log.e(logTag, String.format("extractPageCount. Ex:%s", cex.getMessage()));

            } finally {

                if (rafFile != null) {
                    try {
                        rafFile.close();
                    } catch (IOException ie) {

                        ie.printStackTrace();
                    }
                }
            }

            return pageCount;
        }
    }

    /**
     * Gives each entry an end offset equal to the next larger start offset among all entries, or
     * the xref offset for the last one. An object's bytes are therefore the gap up to the next
     * object. Example: starts 15, 120 and 300 with the xref at 500 give ends 120, 300 and 500.
     */
    private static void assignEndOffsets(ArrayList<GPDFObject> entries, long startXrefIndex) {

        GPDFObject entry;
        List<Long> offsets = new ArrayList<>();

        for (GPDFObject xe : entries) {
            offsets.add(xe.getOffset());
        }

        // Sorting is needed because xref entries are ordered by object number, not by position in
        // the file.
        Collections.sort(offsets);

        for (GPDFObject xe : entries) {

            entry = xe;
            long v = findNextOffset(offsets, entry.getOffset(), startXrefIndex);
            entry.setEndOffset(v);
        }
    }

    /**
     * Finds currentOffset in the sorted list and returns the value after it. Two entries with the
     * same offset both get that offset as their end. The last entry gets rootOffset only when
     * rootOffset lies beyond it; otherwise the result is 0.
     */
    private static long findNextOffset(List<Long> offsets, long currentOffset,
                                       long rootOffset) {

        long value = 0;
        long v;

        for (int i = 0; i < offsets.size(); i++) {

            v = offsets.get(i);

            if (v == currentOffset) {

                if (i < (offsets.size() - 1)) {
                    value = offsets.get(i + 1);
                } else if (rootOffset > currentOffset) {

                    value = rootOffset;
                }

                break;
            }
        }

        return value;
    }

    /**
     * Copies length bytes starting at from and returns them as text, inflating them first when the
     * filter is /FlateDecode. Any other filter name, including an empty one, returns the raw bytes
     * as US-ASCII text, and a failed inflate gives an empty string. writeEditedPdf calls it with
     * the offset found after the 'stream' keyword and the /Length value.
     */
    private static String decodeStream(byte[] buffer, long from, long length, String filter) {

        final String filterTypeFlate = "/FlateDecode";
        String result = "";

        // The test is written as length > buffer.length - from, so the sum of from and length is
        // never formed.
        if (buffer == null || from < 0 || length < 0 || from > buffer.length || length > buffer.length - from) {
            throw new IndexOutOfBoundsException(String.format("decodeStream. from:%d length:%d", from, length));
        }

        byte[] raw = new byte[(int) length];
        byte[] decoded;
        System.arraycopy(buffer, (int) from, raw, 0, (int) length);

        switch (filter) {
            case filterTypeFlate:

                decoded = inflate(raw);
                result = (decoded == null) ? "" : new String(decoded, StandardCharsets.US_ASCII);
                decoded = null;
                break;
            default:

                result = new String(raw, StandardCharsets.US_ASCII);
                break;
        }

        return result;
    }

    /**
     * Unlike the index arithmetic used elsewhere, this lookup does not depend on the list's order
     * or gaps. It returns the first match, or null.
     */
    public static GPDFObject findEntryById(List<GPDFObject> entries, int id) {

        for (GPDFObject xe : entries) {

            if (xe.getObjNumber() == id) {

                return xe;
            }
        }

        return null;
    }

    public static final String logTag = "GPDFDocument";
    /**
     * Keywords written to the data-file header and the info dictionary. parseMetadata replaces
     * them with the header's value.
     */
    private String m_keywords = "";
    /**
     * Crop origin, written as the first two numbers of /MediaBox. runOcrOnContents sets it from
     * the contents page.
     */
    private int m_cropX = 0;
    private int m_cropY = 0;
    /**
     * Page size in PDF points, used for /MediaBox and for mapping OCR word boxes. setPageSize,
     * parseMetadata and runOcrOnContents replace these defaults.
     */
    private int m_pageWidth = 612;
    private int m_pageHeight = 791;
    private String m_docTitle = "";
    /**
     * Folder holding the work file, the page images and their '.ocr' caches. Names are appended to
     * it directly, so it must end with a separator.
     */
    private String m_fileDir;
    private static final float halfScale = 0.5F;
    public static final float SCALE_N = halfScale;
    public static final float SIZE_O = 20.0f;
    private String m_ocrLanguages = "";
    private String m_filePath;
    private String m_workPath;
    private String m_pdfPath;
    private String m_displayName;
    private String m_appDirPath;
    public static final int TYPE_A = 7;
    public static final int TYPE_B = 8;
    public static final int TYPE_C = 9;
    public static final int TYPE_D = 10;
    public static final int TYPE_E = 11;
    public static final int TYPE_F = 12;
    public static final int TYPE_G = 13;
    public static final int TYPE_H = 14;
    public static final int TYPE_I = 15;
    public static final int TYPE_J = 16;
    private ICloudTransferCallback m_appContext = null;

    private int m_pageCount = 0;
    /**
     * Static and shared by every reader. extractPageCount and extractImage also read a window of
     * this many bytes at an image or content object to find its dictionary keys, so those keys
     * must lie within that many bytes of the object's start.
     */
    private static int bufferSize = 2048;
    private final static int bufferSize2 = 8192;
    private int dpi = 300;
    public static final int FLAG_K = 32;
    public static final int FLAG_L = 64;
    public static final int LEVEL_M = 6;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int BASE_FLAGS = 0x1000;
    public static final int MAX_SIZE = 18000;
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    private static final int headerLength = 12;

    /**
     * Object list shared by the instance writers. generatePdf adds the info, font, catalog and
     * root page-tree objects in writing order, while splitPdf fills it with the source file's
     * in-use xref entries. rootIndex, pagesIndex, infoIndex and fontIndex index into it.
     */
    private ArrayList<GPDFObject> objects = new ArrayList<>();

    private int rootIndex = -1;
    private int pagesIndex = -1;
    private int infoIndex = -1;
    private int xrefIndex = -1;
    private IntRef parsePosition = new IntRef(0);

    /**
     * Tesseract engines keyed by the hash code of the Callable running them, so a caller whose
     * wait timed out can find and stop the engine. recognizePage and recognizePageText remove
     * their entry when done. Hashtable's methods are synchronized, which matters because the
     * worker thread adds entries while the caller reads them.
     */
    private Hashtable<Integer, TessBaseAPI> ocrApis = new Hashtable<>();

    /**
     * Creates a Tesseract engine for m_ocrLanguages with its data under m_appDirPath. Returns null
     * when the language files are missing, init fails or an exception occurs. After an init
     * failure m_ocrLanguages is cleared, which makes isOcrReady false, so later pages of this
     * document skip OCR instead of retrying.
     */
    private TessBaseAPI initOCR() {

        TessBaseAPI docApi = null;

        try {

            docApi = new TessBaseAPI();
            // Mode 3 is the value named PSM_AUTO below. It is set again after init.
            docApi.setPageSegMode(3);

            if (hasTessData(m_appDirPath, m_ocrLanguages) == false) {

                return null;
            }

            if (docApi.init(m_appDirPath, m_ocrLanguages) == false) {

                m_ocrLanguages = "";

                // end releases the native engine before null is returned.
                docApi.end();

                return null;
            }

            docApi.setPageSegMode(3);
            return docApi;
        } catch (Exception e) {
            AppSettings.addDebugLog(String.format("initOCR %s", e.getMessage()), true);
        }

        return null;
    }

    /**
     * Returns true only when every '+'-separated language has a '.traineddata' file under
     * filesPath + 'tessdata/'. Example: '/data/app/' with 'eng+deu' checks
     * '/data/app/tessdata/eng.traineddata' and '/data/app/tessdata/deu.traineddata'. The first
     * missing file ends the check with false, and an empty language string returns false.
     */
    public static boolean hasTessData(String filesPath, String languages) {

        String tempFilePath;
        String fileTypeOcr = ".traineddata";
        String dataPath = "";
        String[] langEntries;
        boolean hasFiles = true;
        File tempFile;

        if (languages.isEmpty()) {

            return false;
        }

        // split takes a regular expression, so the '+' has to be escaped.
        langEntries = languages.split("\\+");
        dataPath = filesPath + "tessdata" + File.separator;

        for (String le : langEntries) {
            tempFilePath = String.format("%s%s%s", dataPath, le, fileTypeOcr);
            tempFile = new File(tempFilePath);

            if (tempFile.exists() == false) {
                hasFiles = false;
                break;
            }

        }

        return hasFiles;
    }

    /**
     * OCR runs only when both a language list and the resources folder are set. Because initOCR
     * empties the list after a failed init, one failure disables OCR for the rest of the document.
     */
    public boolean isOcrReady() {

        return !(m_ocrLanguages.isEmpty() || m_appDirPath.isEmpty());
    }
    // size of the file tail read to find the trailer, also used as copy chunk size
    public static final int PSM_AUTO_ONLY = 2;
    /**
     * initOCR passes this mode as the literal 3.
     */
    public static final int PSM_AUTO = 3;
    public static final int PSM_SINGLE_COLUMN = 4;
    public static final int PSM_RAW_LINE = 13;
    public static final int PSM_OSD_ONLY = 0;

    /**
     * Copies the whole source through FileChannel.transferFrom and returns false on any exception.
     * FileOutputStream truncates an existing destination first, and both channels are closed in
     * the finally block either way. writeEditedPdf and exportPageImage use this to place the
     * rewritten file beside the source before renaming it.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites one page's content stream in the PDF at pdfFileTo. The new stream is either the
     * decoded old stream with contents' text replacements applied, or contents' own stream bytes;
     * a font reference is added to the page when it has none. The result is built in a '.x' file
     * in the app's temp folder and then swapped in over the source. On any failure a message goes
     * to warningsStack and false is returned.
     */
    public static boolean writeEditedPdf(String pdfFileTo, int pageNumber, StringBuilder builder, GPDFContents contents,
            boolean useRawContents, StringBuilder warningsStack) {
        synchronized (fileLock) {
            boolean res_final = false;
            RandomAccessFile raFrom = null;
            FileOutputStream fOut = null;
            try {
                LongRef pos = new LongRef(0L);
                File fileFrom = new File(pdfFileTo);
                // A missing source is reported before any output file is created.
                if (!fileFrom.exists()) {
                    warningsStack.append(MainActivity.getString("error_file_not_found"));
                    return res_final;
                }
                String fromPdfName = fileFrom.getName();
                // Output goes to '<temp folder>/<name>.x'. Copying it to '<pdfFileTo>.temp' and
                // renaming that over the source happens only at the end.
                String toPdfName = String.format("%s%s%s.x", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, fromPdfName);
                File fileTo = new File(toPdfName);
                fOut = new FileOutputStream(fileTo);
                if (fileFrom.length() < bufferSize) {
                    warningsStack.append(MainActivity.getString("error_file_not_found"));
                    return res_final;
                }
                // Start of the tail window, the last bufferSize bytes of the file.
                pos.Value = fileFrom.length() - bufferSize;
                ArrayList<GPDFObject> lst = new ArrayList<GPDFObject>();
                raFrom = new RandomAccessFile(fileFrom, "r");
                raFrom.seek(pos.Value);
                // search for trailer
                byte[] buffer = new byte[bufferSize];
                if (raFrom.read(buffer, 0, bufferSize) >= 0) {
                    String bufferStr = new String(buffer);
                    if (!(bufferStr.contains("startxref") || bufferStr.contains("%%EOF"))) {
                        // Error number 10 marks each structural failure of this method; 11 is used
                        // only for a failed font write.
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                        return res_final;
                    }
                    // Same startxref extraction as in extractPageCount. Here i2 is moved one past
                    // the last digit because substring's end index is exclusive.
                    int i = bufferStr.indexOf("startxref") + "startxref".length();
                    for (; !isDigit(bufferStr.charAt(i)); i++) {
                    }
                    int i2 = bufferStr.indexOf("%%EOF");
                    for (; !isDigit(bufferStr.charAt(i2)); i2--) {
                    }
                    i2++;
                    pos.Value = Long.parseLong(bufferStr.substring(i, i2));
                    // read the xref table
                    long xref = pos.Value;
                    // The first non-empty line after 'xref' is the subsection header, read here as
                    // 'start end'.
                    raFrom.seek(pos.Value + "xref".length());
                    String line;
                    do {
                        line = raFrom.readLine();
                    }
                    while (line.isEmpty());
                    String[] parts = line.split(" ");
                    int start = Integer.parseInt(parts[0]);
                    int end = Integer.parseInt(parts[1]);
                    byte[] xrefline = new byte[20];
                    // the entry index is used as the object number
                    for (int n = start; n < end; n++) {
                        // Each 20-byte read is one fixed-width entry. Entries that do not split
                        // into three parts are skipped.
                        raFrom.read(xrefline, 0, xrefline.length);
                        String[] parts2 = new String(xrefline).split(" ");
                        if (parts2.length == 3) {
                            long offset = Integer.parseInt(parts2[0]);
                            int generation = Integer.parseInt(parts2[1]);
                            // Only in-use entries enter lst, so later '- 1' lookups assume entry 0
                            // is the only free one.
                            if (parts2[2].charAt(0) == 'n') {
                                lst.add(new GPDFObject(1, n, generation, offset));
                            }
                        }
                    }
                    // read the trailer
                    int rootObj = -1;
                    int fontObj = -1;
                    int infoObj = -1;
                    // Trailer lines are read until 'startxref'. Besides /Info and /Root, a /Font
                    // key here is taken as the font object.
                    while ((line = raFrom.readLine()) != null) {
                        if (line.contains("startxref")) {
                            break;
                        }
                        if (line.contains("/Size")) {
                            continue;
                        }
                        // Because of the continue, a line holding /Info is not checked for the
                        // other keys.
                        if (line.contains("/Info")) {
                            infoObj = parseObjectNumber("/Info", line) - 1;
                            continue;
                        }
                        if (line.contains("/Root")) {
                            rootObj = parseObjectNumber("/Root", line) - 1;
                            continue;
                        }
                        if (line.contains("/Font")) {
                            fontObj = parseObjectNumber("/Font", line) - 1;
                        }
                    }
                    if (rootObj < 0) {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                        return res_final;
                    }
                    // look for an existing font object, else a new one gets the next object number
                    int fontObjNum = -1;
                    // Without a trailer /Font, the first 50 bytes of each object from list index 1
                    // onward are searched for '/Font', and the first match becomes the font to
                    // reference. Otherwise the reference uses number lst.size() + 1. Example: 20
                    // in-use objects numbered 1 to 20 give 21.
                    if (fontObj == -1) {
                        byte[] tmpbuf = new byte[50];
                        for (int ii = 1; ii < lst.size(); ii++) {
                            GPDFObject e = lst.get(ii);
                            raFrom.seek(e.getOffset());
                            raFrom.read(tmpbuf, 0, tmpbuf.length);
                            if (new String(tmpbuf).contains("/Font")) {
                                fontObjNum = e.getObjNumber();
                                fontObj = ii;
                                break;
                            }
                        }
                        if (fontObj == -1) {
                            fontObjNum = lst.size() + 1;
                        }
                    }
                    // read the "root" object
                    GPDFObject e1 = lst.get(rootObj);
                    // The root object's bytes end where the next list entry starts, which assumes
                    // objects lie in the file in object-number order. The Pages, page and contents
                    // reads below use the same pattern.
                    GPDFObject e2 = lst.get(rootObj + 1);
                    byte[] rootBytes = readRange(raFrom, e1.getOffset(), e2.getOffset());
                    int pagesObj = parseObjectNumber("/Pages", new String(rootBytes)) - 1;
                    // read the "Pages" object
                    GPDFObject ePages1 = lst.get(pagesObj);
                    GPDFObject ePages2 = lst.get(pagesObj + 1);
                    // The resource entry added to the page: '\n/Font << /F0 N 0 R\n>>', where N is
                    // the font's object number.
                    String fntReferenceForCurrentPage = String.format("%s%s %s /F0 %d 0 R%s%s", '\n', "/Font", "<<", fontObjNum, '\n', ">>");
                    byte[] pagesBytes = readRange(raFrom, ePages1.getOffset(), ePages2.getOffset());
                    new GPDFPages(0, ePages1.getObjNumber(), ePages1.getGenNumber(), ePages1.getOffset());
                    // read all pages objects links
                    String tmp = new String(pagesBytes);
                    String allPagesStr = tmp.subSequence(tmp.indexOf("[") + "[".length(), tmp.indexOf("]")).toString();
                    String[] allPages = allPagesStr.split("R");
                    if (allPages.length < 1) {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                        return res_final;
                    }
                    int pageCtr = 0;
                    boolean noFontOnPage = false;
                    int pageObjIdx = -1;
                    String editedPageObject = "";
                    // /Kids pieces are counted in order, and the pageNumber-th reference, counted
                    // from 1, is the page that gets edited.
                    for (int i3 = 0; i3 < allPages.length; i3++) {
                        String[] objectRef = allPages[i3].split(" ");
                        if (objectRef.length >= 2) {
                            String objRef = objectRef[0];
                            int objStartIdx = 0;
                            // The object number is the first digit run of the first
                            // space-separated value.
                            for (; objStartIdx < objRef.length() && !isDigit(objRef.charAt(objStartIdx)); objStartIdx++) ;
                            int objEndIdx = objStartIdx + 1;
                            for (; objEndIdx < objRef.length() && isDigit(objRef.charAt(objEndIdx)); objEndIdx++) ;
                            int objIdx = Integer.parseInt(objRef.substring(objStartIdx, objEndIdx));
                            GPDFObject ePage1 = lst.get(objIdx - 1);
                            GPDFObject ePage2 = lst.get(objIdx);
                            if (++pageCtr == pageNumber) {
                                pageObjIdx = objIdx - 1;
                                String pageStr = new String(readRange(raFrom, ePage1.getOffset(), ePage2.getOffset()));
                                // A page that already names a /Font keeps its dictionary.
                                // Otherwise the font reference is injected, the page must be
                                // rewritten, and every later offset changes.
                                noFontOnPage = !pageStr.contains("/Font");
                                // page object with the font resource added
                                editedPageObject = GPDFPageInfo.parseInjectFontRefIfNeeded(pageStr, fntReferenceForCurrentPage);
                                // An empty result means the page dictionary could not be edited,
                                // so nothing is written.
                                if (editedPageObject.isEmpty()) {
                                    warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                    return res_final;
                                }
                                break;
                            }
                        }
                    }
                    // contents carries the object number and the old file offset of the stream to
                    // replace; these are the fields extractImage fills in.
                    int objectNum = contents.getObjNumber();
                    long len = contents.getOffset();
                    boolean contentsReached = false;
                    // When a font object exists and the page already references a font, no object
                    // before the contents stream changes. The file's first len bytes are then
                    // copied verbatim, and their offsets stay valid.
                    if (fontObj != -1 && !noFontOnPage) {
                        // copy everything before the contents object unchanged
                        pos.Value = 0;
                        raFrom.seek(0);
                        // Copies in bufferSize chunks and repeats short reads. A chunk that cannot
                        // be filled aborts with error 10.
                        while (len > 0) {
                            long chunk = Math.min(bufferSize, len);
                            int chunkSize = (int) chunk;
                            int bytesread = chunkSize;
                            int sz = 0;
                            while (bytesread > 0) {
                                int read = raFrom.read(buffer, sz, bytesread);
                                if (read < 0) {
                                    break;
                                }
                                sz += read;
                                bytesread -= read;
                            }
                            if (bytesread > 0) {
                                warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                return res_final;
                            }
                            fOut.write(buffer, 0, chunkSize);
                            len -= chunk;
                            pos.Value += chunk;
                        }
                    } else {
                        // copy objects up to the contents object, replacing the edited page
                        pos.Value = 0;
                        raFrom.seek(0);
                        // Objects are written in list order up to the contents object. Each
                        // object's offset is replaced by its new position so the rebuilt xref
                        // points at the copies.
                        for (int ii = 0; ii < lst.size(); ii++) {
                            e1 = lst.get(ii);
                            if (e1.getObjNumber() == objectNum) {
                                contentsReached = true;
                                break;
                            }
                            long t = e1.getOffset();//current object start offset
                            long objStart = t;
                            // The bytes before the first listed object, the file header, are
                            // copied verbatim once.
                            if (ii == 0) {
                                // header before the first object
                                while (t > 0) {
                                    long chunk = Math.min(bufferSize, t);
                                    int chunkSize = (int) chunk;
                                    int bytesread = chunkSize;
                                    int sz = 0;
                                    while (bytesread > 0) {
                                        int read = raFrom.read(buffer, sz, bytesread);
                                        if (read < 0) {
                                            break;
                                        }
                                        sz += read;
                                        bytesread -= read;
                                    }
                                    if (bytesread > 0) {
                                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                        return res_final;
                                    }
                                    fOut.write(buffer, 0, chunkSize);
                                    t -= chunk;
                                    pos.Value += chunk;
                                }
                            }
                            e1.setOffset(pos.Value);
                            // An object's old bytes run to the next list entry's offset, or to the
                            // old xref offset for the last entry.
                            long objEnd = ii < lst.size() - 1 ? lst.get(ii + 1).getOffset() : xref;
                            // The edited page dictionary replaces the chosen page's bytes.
                            if (ii == pageObjIdx) {
                                buffer = editedPageObject.getBytes(StandardCharsets.US_ASCII);
                            } else {
                                buffer = readRange(raFrom, objStart, objEnd);
                            }
                            fOut.write(buffer, 0, buffer.length);
                            pos.Value += buffer.length;
                        }
                    }
                    // read the contents object
                    int idxToEdit = objectNum - 1;
                    e1 = lst.get(idxToEdit);
                    e2 = lst.get(objectNum);
                    // The old contents object ends at the next list entry, index objectNum, under
                    // the k+1 numbering rule.
                    byte[] contentsBytes = readRange(raFrom, e1.getOffset(), e2.getOffset());
                    // In the object-by-object branch the contents object is written next at pos,
                    // so its xref offset moves there. In the verbatim branch pos already equals
                    // its old offset.
                    if (contentsReached) {
                        e1.setOffset(pos.Value);
                    }
                    String str = new String(contentsBytes);
                    // The stream data starts after the 'stream' keyword and its line end, and
                    // /Length bytes are decoded from there within the object's own bytes.
                    long streamLength = parseLongAfter("/Length", str);
                    String filter = extractValue("/Filter", str);
                    String decoded = decodeStream(contentsBytes, findOffsetAfter("stream", str), streamLength, filter);
                    StringBuilder newContents = new StringBuilder();
                    if (!useRawContents) {
                        // apply the replacements to the decoded stream
                        int idx;
                        // Each replacement keeps the text up to and including its start index,
                        // inserts its text, and resumes at its end index. Example: decoded
                        // '(Hello) Tj' with start 0, end 6 and text 'World' gives '(' + 'World' +
                        // ') Tj', that is '(World) Tj'. Without replacements idx stays 0 and the
                        // whole stream is kept.
                        if (contents.findReplacements(decoded)) {
                            Iterator<TextReplacement> iterator = contents.getReplacements().iterator();
                            idx = 0;
                            while (iterator.hasNext()) {
                                TextReplacement replacement = iterator.next();
                                newContents.append(decoded.substring(idx, replacement.getStart() + 1));
                                newContents.append(replacement.getText());
                                idx = replacement.getEnd();
                            }
                        } else {
                            idx = 0;
                        }
                        if (idx < decoded.length()) {
                            newContents.append(decoded.substring(idx));
                        }
                    }
                    // Raw mode takes contents' stream bytes as they are. Either way the result is
                    // recompressed, so the header always declares /FlateDecode.
                    byte[] compressed = deflate(useRawContents ? contents.getStreamBytes()
                            : newContents.toString().getBytes(StandardCharsets.US_ASCII));
                    // print prepared object
                    byte[] header = (String.format("%s%s", contents.toObjStart(), '\n')
                            + "<<" + String.format("%s %d%s", "/Length", compressed.length, '\n')
                            + String.format("%s %s%s", "/Filter", "/FlateDecode", '\n')
                            + String.format("%s%s", ">>", '\n')
                            + String.format(" %s%s", "stream", "\r\n")).getBytes(StandardCharsets.US_ASCII);
                    try {
                        fOut.write(header, 0, header.length);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                        return res_final;
                    }
                    // pos counts every byte written, so later objects and the xref get correct
                    // offsets.
                    pos.Value += header.length;
                    try {
                        fOut.write(compressed, 0, compressed.length);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                        return res_final;
                    }
                    pos.Value += compressed.length;
                    byte[] footer = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', GPDFObject.toObjEnd(), '\n')
                            .getBytes(StandardCharsets.US_ASCII);
                    try {
                        fOut.write(footer, 0, footer.length);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                        return res_final;
                    }
                    pos.Value += footer.length;
                    // copy the objects after the contents object in file order
                    if (idxToEdit < lst.size()) {
                        // List entries after the contents object, from index objectNum on, are
                        // re-sorted by old offset so they are copied in file order.
                        ArrayList<GPDFObject> lst2 = new ArrayList<>();
                        for (int k = objectNum; k < lst.size(); k++) {
                            lst2.add(lst.get(k));
                        }
                        Collections.sort(lst2, new Comparator<GPDFObject>() {
                            @Override
                            public int compare(GPDFObject o1, GPDFObject o2) {
                                return compareOffsets(o1, o2);
                            }

                            public int compareOffsets(GPDFObject o1, GPDFObject o2) {
                                if (o1.getOffset() < o2.getOffset()) {
                                    return -1;
                                }
                                if (o1.getOffset() > o2.getOffset()) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                        for (int ii = 0; ii < lst2.size(); ii++) {
                            e1 = lst2.get(ii);
                            long t = e1.getOffset();
                            e1.setOffset(pos.Value);
                            // Each object's old bytes run to the next object in file order; the
                            // last one runs to the old xref offset.
                            buffer = readRange(raFrom, t, ii < lst2.size() - 1 ? lst2.get(ii + 1).getOffset() : xref);
                            fOut.write(buffer, 0, buffer.length);
                            pos.Value += buffer.length;
                        }
                    }
                    // xrefNum is read after this call, so any entry writeFont adds to lst is
                    // counted. Without its font objects the file would be damaged, so it is not
                    // saved.
                    if (fontObj == -1 && writeFontObjects(fOut, pos, new IntRef(lst.size()), lst,
                                MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config") + File.separator) != NONE) {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 11));
                        return res_final;
                    }
                    // write xref table
                    int xrefNum = lst.size() + 1;
                    xref = pos.Value;
                    byte[] xrefBytes = String.format("%s%s%d %d%s", "xref", '\n', 0, xrefNum, "\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    fOut.write(xrefBytes, 0, xrefBytes.length);
                    pos.Value += xrefBytes.length;
                    // Entry 0 is the standard free-list head, written as offset 0 with generation
                    // 65535.
                    xrefBytes = String.format("%010d %05d f%s", 0, 65535, "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fOut.write(xrefBytes, 0, xrefBytes.length);
                    pos.Value += xrefBytes.length;
                    // Rows must follow object numbers, so the list is re-sorted by number. With
                    // numbers running 1 to N, index k again holds object k+1, which is what
                    // infoObj and rootObj assume below.
                    Collections.sort(lst, new Comparator<GPDFObject>() {
                        @Override
                        public int compare(GPDFObject o1, GPDFObject o2) {
                            return compareObjectNumbers(o1, o2);
                        }

                        public int compareObjectNumbers(GPDFObject o1, GPDFObject o2) {
                            if (o1.getObjNumber() < o2.getObjNumber()) {
                                return -1;
                            }
                            if (o1.getObjNumber() > o2.getObjNumber()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    for (int ii = 0; ii < lst.size(); ii++) {
                        e1 = lst.get(ii);
                        // Each row is '%010d %05d n' plus CR LF, 20 bytes, the same width as the
                        // entries read at the start.
                        xrefBytes = String.format("%010d %05d n%s", e1.getOffset(), e1.getGenNumber(), "\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        fOut.write(xrefBytes, 0, xrefBytes.length);
                        pos.Value += xrefBytes.length;
                    }
                    // The trailer points /Info and /Root at the entries named in the old trailer,
                    // which now carry their new offsets.
                    byte[] trailer = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size",
                            xrefNum, '\n', "/Info", lst.get(infoObj).toObjRef(), '\n', "/Root",
                            lst.get(rootObj).toObjRef(), '\n', ">>", '\n').getBytes(StandardCharsets.US_ASCII);
                    fOut.write(trailer, 0, trailer.length);
                    pos.Value += trailer.length;
                    // startxref gives the offset where 'xref' was written; that value was saved in
                    // xref before the table was written.
                    trailer = String.format("%s%s%d%s%s", "startxref", '\n', xref, '\n', "%%EOF")
                            .getBytes(StandardCharsets.US_ASCII);
                    fOut.write(trailer, 0, trailer.length);
                    pos.Value += trailer.length;
                    fOut.flush();
                    try {
                        // The streams are closed and set to null here so the finally block does
                        // not close them a second time.
                        raFrom.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    raFrom = null;
                    try {
                        fOut.flush();
                        fOut.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    fOut = null;
                    // replace the original file with the written one
                    File fileFrom2 = new File(String.format("%s%s", pdfFileTo, ".temp"));
                    // The written file is copied beside the source as '.temp' and renamed over it.
                    // The '.x' file is deleted only when both steps succeed.
                    if (copyFile(fileTo, fileFrom2) && fileFrom2.renameTo(fileFrom)) {
                        fileTo.delete();
                        res_final = true;
                    } else {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                    }
                } else {
                    warningsStack.append(String.format("%s %s%s %d", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                }
            } catch (Exception e) {
                // Any exception is reported with its message, and the method returns false.
                warningsStack.append(String.format("%s %s%s", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), e.getMessage()));
            } finally {
                if (raFrom != null) {
                    try {
                        raFrom.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (fOut != null) {
                    try {
                        fOut.flush();
                        fOut.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return res_final;
        }
    }


    // фиксированный размер буфера для чтения блоков файла (например, 2 КБ)

    public static final int NONE = 0;
    /**
     * Iterator level that recognizePage passes when it reads words.
     */
    public static final int WORD_LEVEL = 3;
    public static final int MAX_OCR_CHARS = 18000;

    // Заменяет рисунок на странице pageNumber PDF-файла изображением bitmap и заново записывает xref-таблицу и trailer
    public static boolean exportPageImage(String filePath, int pageNumber, GPDFContents contents, Bitmap bitmap, StringBuilder errorMessage) {
        // Returns true only when the file was rewritten and swapped in. Failures append a message
        // to errorMessage; structural ones add a suffix to error number 10 that names the stage:
        // .1 unreadable tail, .2 no trailer keywords, .3 no /Root, .4 empty /Kids, .5 page without
        // /XObject, .6 bad image reference, .7 short read while copying, .8 image dictionary not
        // parsed. Holds fileLock, as writeEditedPdf does.
        synchronized (fileLock) {
            boolean flag = false;
            LongRef opts = new LongRef(0L);
            File input = new File(filePath);
            RandomAccessFile in = null;
            FileOutputStream out = null;


            if (input.exists()) {
                String name = input.getName();
                // Same temp layout as writeEditedPdf: '<temp folder>/<name>.x', later copied to
                // '<filePath>.temp' and renamed.
                String tempPath = String.format("%s%s%s.x", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, name);
                File output = new File(tempPath);

                try {
                    out = new FileOutputStream(output);
                    // проверяем, достаточно ли размера файла для читки последних 2 КБ
                    if (input.length() < bufferSize) {
                        errorMessage.append(MainActivity.getString("error_file_not_found"));
                        flag = false;
                    } else {
                        opts.Value = input.length() - bufferSize;
                        List<GPDFObject> xrefEntries = new ArrayList<>();
                        flag = false;
                        in = new RandomAccessFile(input, "r");
                        try {

                            // 1. читаем последние 2 КБ
                            in.seek(opts.Value);
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = in.read(buffer, 0, bufferSize);

                            if (bytesRead < 0) {
                                errorMessage.append(String.format("%s %s%s %d.1", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));

                                flag = false;

                            } else {
                                String lastPart = new String(buffer);

                                // ищем "startxref", "%%EOF" в лимитах bufferSize
                                if (lastPart.contains("startxref") || lastPart.contains("%%EOF")) {

                                    // 2. Находим и читаем xref таблицу
                                    int start = lastPart.indexOf("startxref") + "startxref".length();
                                    while (!isDigit(lastPart.charAt(start))) {
                                        start++;
                                    }
                                    int end = lastPart.indexOf("%%EOF");
                                    while (!isDigit(lastPart.charAt(end))) {
                                        end--;
                                    }
                                    // The startxref digits run from the first digit after
                                    // 'startxref' to the last digit before '%%EOF'. Adding 1 to
                                    // end makes the substring include that last digit.
                                    String offset = lastPart.substring(start, end + 1);
                                    opts.Value = Long.parseLong(offset);
                                    long currentXrefOffset = opts.Value;
                                    in.seek(opts.Value + "xref".length());

                                    // читаем до первой ненулевой строки после "xref"
                                    String line;
                                    do {
                                        line = in.readLine();
                                    } while (line.isEmpty());

                                    String[] fr = line.split(" ");
                                    int number = Integer.parseInt(fr[0]);
                                    // The header's second number bounds the loop, so each entry's
                                    // object number is its loop counter.
                                    int until = Integer.parseInt(fr[1]);

                                    int info_object_number = -1;
                                    int root_object_number = -1;

                                    byte[] record = new byte[20];
                                    while (number < until) {
                                        in.read(record, 0, record.length);
                                        String data = new String(record);
                                        String[] ln = data.split(" ");

                                        if (ln.length == 3) {
                                            long offset1 = Integer.parseInt(ln[0]);
                                            int offset2 = Integer.parseInt(ln[1]);
                                            // Разрешение записи или объекта (n или f)
                                            char flag_char = ln[2].charAt(0);

                                            if (flag_char == 'n') {
                                                // Only in-use entries are kept, so index k of
                                                // xrefEntries holds object k+1 while entry 0 is the
                                                // only free one.
                                                xrefEntries.add(new GPDFObject(1, number, offset2, offset1));
                                            }
                                        }
                                        number++;
                                    }
                                    String line1 = null;
                                    while ((line1 = in.readLine()) != null) {

                                        if (line1.contains("startxref")) {
                                            break;
                                        }
                                        if (line1.contains("/Size")) {
                                            continue;
                                        }
                                        if (line1.contains("/Info")) {
                                            info_object_number = parseObjectNumber("/Info", line1) - 1;
                                            continue;
                                        }
                                        if (line1.contains("/Root")) {
                                            root_object_number = parseObjectNumber("/Root", line1) - 1;
                                        }
                                    }

                                    if (root_object_number >= 0) {
                                        GPDFObject rootEntry = xrefEntries.get(root_object_number);
                                        // The root's bytes end at the next list entry, which
                                        // assumes objects follow object-number order in the file.
                                        GPDFObject nextRootEntry = xrefEntries.get(root_object_number + 1);

                                        // При помощи сделанной записи из 2 номеров объектных ссылок — предыдущей и последующей,
                                        // читаем из файла текст, находящийся между ними, где находятся нужные записи
                                        byte[] page_data = readRange(in, rootEntry.getOffset(), nextRootEntry.getOffset());
                                        String pages_reference = new String(page_data);
                                        int page_obj_number = parseObjectNumber("/Pages", pages_reference) - 1;
                                        GPDFObject pages_entry = xrefEntries.get(page_obj_number);
                                        GPDFObject next_pages_entry = xrefEntries.get(page_obj_number + 1);

                                        byte[] pages_data = readRange(in, pages_entry.getOffset(), next_pages_entry.getOffset());
                                        new GPDFPages(0, pages_entry.getObjNumber(), pages_entry.getGenNumber(), pages_entry.getOffset());
                                        String pages_ref = new String(pages_data);
                                        // The /Kids array, between the first '[' and the first
                                        // ']', is split on 'R' into one piece per reference.
                                        String[] pages = pages_ref.subSequence(pages_ref.indexOf("[") + "[".length(), pages_ref.indexOf("]")).toString().split("R");

                                        if (pages.length < 1) {
                                            errorMessage.append(String.format("%s %s%s %d.4", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));

                                            flag = false;
                                        } else {
                                            int pageCount = 0;
                                            int xobject_number = -1;
                                            int gen_number = 0;
                                            int declaration_index = -1;
                                            long declaration_offset = -1;
                                            long stream_offset = -1;
                                            for (int i = 0; i < pages.length; i++) {
                                                String item = pages[i];
                                                String[] ref = item.split(" ");
                                                if (ref.length < 2) continue;
                                                String pg = ref[0];

                                                int first_number = 0;
                                                while (first_number < pg.length() && !isDigit(pg.charAt(first_number))) {
                                                    first_number++;
                                                }
                                                int second_number = first_number + 1;
                                                while (second_number < pg.length() && isDigit(pg.charAt(second_number))) {
                                                    second_number++;
                                                }

                                                // The first digit run of the piece's first value is
                                                // the page's object number.
                                                int page_number = Integer.parseInt(pg.substring(first_number, second_number));

                                                GPDFObject pageEntry = xrefEntries.get(page_number - 1);
                                                GPDFObject nextPageEntry = xrefEntries.get(page_number);
                                                pageCount++;
                                                // Only the pageNumber-th reference, counted from 1,
                                                // is opened; earlier pages are only counted.
                                                if (pageCount == pageNumber) {
                                                    byte[] pageData = readRange(in, pageEntry.getOffset(), nextPageEntry.getOffset());
                                                    String actualPage = new String(pageData);
                                                    if (actualPage.contains("/XObject")) {
                                                        // The image reference is the text between '/XObject'
                                                        // and the first 'R' after it, so no other 'R' may
                                                        // come first. Example: '/XObject << /Im0 12 0 R >>'
                                                        // gives ' << /Im0 12 0 ', whose last two tokens are
                                                        // 12 and 0.
                                                        int xobject_number_start = actualPage.indexOf("/XObject") + "/XObject".length();
                                                        int xobject_number_end = xobject_number_start + 1;
                                                        while (actualPage.charAt(xobject_number_end) != "R".charAt(0)) {
                                                            xobject_number_end++;
                                                        }
                                                        String xobject_reference = actualPage.substring(xobject_number_start, xobject_number_end);
                                                        String[] xobject = xobject_reference.split(" ");
                                                        if (xobject.length < 2) {
                                                            errorMessage.append(String.format("%s %s%s %d.6", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));

                                                            return false;
                                                        }
                                                        // The last two tokens are the image's object number
                                                        // and generation number.
                                                        xobject_number = Integer.parseInt(xobject[xobject.length - 2]);
                                                        gen_number = Integer.parseInt(xobject[xobject.length - 1]);

                                                        // находим оффсет, откуда идёт ссылка на рисунок
                                                        int ind = 0;
                                                        // Looks the image up by object number to get its
                                                        // start offset and its list position.
                                                        while (ind < xrefEntries.size()) {
                                                            GPDFObject ref_xobject = xrefEntries.get(ind);
                                                            if (ref_xobject.getObjNumber() == xobject_number) {
                                                                declaration_offset = ref_xobject.getOffset();
                                                                declaration_index = ind;
                                                                break;
                                                            }
                                                            ind++;
                                                        }
                                                        // находим следующую xref запись, после image
                                                        int id = 0;
                                                        // The image object ends at the smallest entry offset
                                                        // greater than its start. Every entry is scanned
                                                        // because the list is in number order, not file
                                                        // order.
                                                        while (id < xrefEntries.size()) {
                                                            GPDFObject next_next = xrefEntries.get(id);
                                                            if (next_next.getOffset() > declaration_offset) {
                                                                if (stream_offset == -1) {
                                                                    stream_offset = next_next.getOffset();
                                                                } else {
                                                                    if (next_next.getOffset() < stream_offset) {
                                                                        stream_offset = next_next.getOffset();
                                                                    }
                                                                }

                                                            }
                                                            id++;
                                                        }
                                                        // The target page has been handled, so the remaining
                                                        // /Kids are not read.
                                                        break;
                                                    } else {
                                                        errorMessage.append(String.format("%s %s%s %d.5", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                                        return false;
                                                    }
                                                }
                                            }
                                            // An image that is the last object in the file ends at
                                            // the old xref table.
                                            if (stream_offset == -1) stream_offset = currentXrefOffset;

                                            // начинаем запись в файл. Сначала переписываем файл с самого начала
                                            opts.Value = 0;
                                            in.seek(0);
                                            // Everything before the image object is copied byte
                                            // for byte, so those offsets stay valid in the new
                                            // xref.
                                            long bytesToRead = declaration_offset;

                                            while (bytesToRead > 0) {
                                                long currentChunk = Math.min(bufferSize, bytesToRead);
                                                int chunkToRead = (int) currentChunk;
                                                int totalRead = 0;

                                                while (chunkToRead > 0) {
                                                    int readBytes = in.read(buffer, totalRead, chunkToRead);
                                                    if (readBytes < 0) break;
                                                    totalRead += readBytes;
                                                    chunkToRead -= readBytes;
                                                }

                                                // chunkToRead drops to 0 only when the chunk was
                                                // read in full. A read that hits end of file first
                                                // aborts with stage .7.
                                                if (chunkToRead <= 0) {
                                                    out.write(buffer, 0, (int) currentChunk);
                                                    opts.Value += currentChunk;
                                                    bytesToRead -= currentChunk;
                                                } else {
                                                    errorMessage.append(String.format("%s %s%s %d.7", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                                    return false;
                                                }
                                            }


                                            // читаем декларацию объекта рисунка
                                            byte[] imageData = readRange(in, declaration_offset, stream_offset);
                                            String imageSection = new String(imageData);
                                            parseLongAfter("/Length", imageSection);
                                            extractValue("/Filter", imageSection);
                                            // Offset of the image's stream data inside
                                            // imageSection. The dictionary before it is what
                                            // parseStream receives.
                                            long streamDataOffset = findOffsetAfter("stream", imageSection);

                                            IntRef cursor = new IntRef(xobject_number - 1);
                                            // Парсим изображение
                                            GPDFXObject image = new GPDFXObject(cursor, gen_number, declaration_offset, "");

                                            // Парсим информацию об изображении: ширина, высота, фильтр, и т.д.
                                            if (image.parseStream(imageSection.substring(0, (int) streamDataOffset))) {
                                                // Whatever the old image was, the replacement is
                                                // declared as 8-bit RGB with /DCTDecode before
                                                // writeImageObject writes it.
                                                image.setColorMode(ColorModeType.Color);

                                                image.setColorComponents(3);
                                                image.setBitsPerComponent(8);
                                                image.setFilter("/DCTDecode");
                                                image.setColorSpace("/DeviceRGB");

                                                // writeImageObject records the image's new offset
                                                // and writes the whole object. A non-zero result
                                                // leaves flag false and the source file untouched.
                                                int result = writeImageObject(out, opts, image, bitmap, errorMessage);
                                                // при ошибке writeImageObject сам дописывает сообщение
                                                if (result == 0) {
                                                    int data_size = xrefEntries.size();
                                                    if (declaration_index < data_size) {
                                                        List<GPDFObject> sorted_entries = new ArrayList<GPDFObject>();
                                                        // Entries from index xobject_number on, the objects
                                                        // numbered above the image, are re-sorted by old
                                                        // offset and copied after the new image with updated
                                                        // offsets.
                                                        for (int id1 = xobject_number; id1 < xrefEntries.size(); id1++) {
                                                            sorted_entries.add(xrefEntries.get(id1));
                                                        }
                                                        Collections.sort(sorted_entries, new Comparator<Object>() {
                                                            @Override
                                                            public int compare(Object o1, Object o2) {
                                                                return compareOffsets((GPDFObject) o1, (GPDFObject) o2);
                                                            }


                                                            public int compareOffsets(GPDFObject a, GPDFObject b) {
                                                                if (a.getOffset() < b.getOffset()) {
                                                                    return -1;
                                                                }
                                                                if (a.getOffset() > b.getOffset()) {
                                                                    return 1;
                                                                }
                                                                return 0;
                                                            }
                                                        });

                                                        for (int k = 0; k < sorted_entries.size(); k++)
                                                        {
                                                            GPDFObject mr = sorted_entries.get(k);
                                                            long startin = mr.getOffset();
                                                            // The last object in file order ends at the old xref
                                                            // offset.
                                                            long endin = currentXrefOffset;
                                                            mr.setOffset(opts.Value);
                                                            if (k < sorted_entries.size() - 1) endin = sorted_entries.get(k + 1).getOffset();
                                                            byte[] data_ = readRange(in, startin, endin);

                                                            out.write(data_, 0, data_.length);

                                                            opts.Value += data_.length;

                                                        }
                                                    }

                                                    // /Size is the number of listed objects plus the
                                                    // free entry 0.
                                                    int last_xref_entries = xrefEntries.size() + 1;
                                                    // startxref must point here, where 'xref' is about
                                                    // to be written.
                                                    long last_startxref = opts.Value;
                                                    String xreff = "xref";
                                                    char ln = '\n';
                                                    String trailer_str = String.format("%s%s%d %d%s", xreff, ln, 0, last_xref_entries, "\r\n");
                                                    byte[] bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.Value += bytes.length;
                                                    trailer_str = String.format("%010d %05d f%s", 0, 65535, "\r\n");
                                                    bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.Value += bytes.length;

                                                    // Rows follow object numbers, so the list is
                                                    // re-sorted by number before they are written.
                                                    Collections.sort(xrefEntries, new Comparator<Object>(){
                                                        @Override
                                                        public int compare(Object o1,Object o2) {
                                                            return compareNumbers((GPDFObject)o1, (GPDFObject)o2);
                                                        }
                                                        public int compareNumbers(GPDFObject o1,GPDFObject o2) {
                                                            if (o1.getObjNumber() < o2.getObjNumber()) {
                                                                return -1;
                                                            }
                                                            if (o1.getObjNumber() > o2.getObjNumber()) {
                                                                return 1;
                                                            }
                                                            return 0;
                                                        }
                                                    });

                                                    for (int k = 0; k < xrefEntries.size(); k++) {
                                                        GPDFObject mr = xrefEntries.get(k);
                                                        String last_xref_str = String.format("%010d %05d n%s", mr.getOffset(), mr.getGenNumber(), "\r\n");
                                                        byte[] xrefBytes = last_xref_str.getBytes(StandardCharsets.US_ASCII);
                                                        out.write(xrefBytes, 0, xrefBytes.length);
                                                        opts.Value += xrefBytes.length;
                                                    }
                                                    // info_object_number and root_object_number are list
                                                    // indexes taken from the old trailer; after the
                                                    // number sort they still match when objects are
                                                    // numbered 1 to N.
                                                    trailer_str = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", last_xref_entries, '\n', "/Info", xrefEntries.get(info_object_number).toObjRef(), '\n', "/Root", xrefEntries.get(root_object_number).toObjRef(), '\n', ">>", '\n');
                                                    bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.Value += bytes.length;
                                                    trailer_str = String.format("%s%s%d%s%s", "startxref", '\n', last_startxref, '\n', "%%EOF");
                                                    bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.Value += bytes.length;

                                                    out.flush();
                                                    // flag is set before the copy and cleared again if
                                                    // the copy or the rename fails.
                                                    flag = true;
                                                    try {
                                                        in.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        out.flush();
                                                        out.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    String savePath = String.format("%s%s", filePath, ".temp");
                                                    File outTemp = new File(savePath);
                                                    // The new file is copied beside the source and
                                                    // renamed over it. The '.x' file is deleted only
                                                    // after a successful rename.
                                                    if (copyFile(output, outTemp)) {
                                                        try {
                                                            if (outTemp.renameTo(input)) {
                                                                output.delete();
                                                            } else {
                                                                errorMessage.append(MainActivity.getString("error_file_save"));
                                                                flag = false;
                                                            }
                                                        } catch (Exception ex) {
                                                            errorMessage.append(String.format("%s %s%s", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), ex.getMessage()));
                                                            flag = false;
                                                        }
                                                    } else {
                                                        errorMessage.append(MainActivity.getString("error_file_save"));
                                                        flag = false;
                                                    }
                                                }
                                            } else {
                                                errorMessage.append(String.format("%s %s%s %d.8", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                                flag = false;
                                            }
                                        }
                                    } else {
                                        errorMessage.append(String.format("%s %s%s %d.3", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                        flag = false;
                                    }
                                } else {
                                    errorMessage.append(String.format("%s %s%s %d.2", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), MainActivity.getString("error_number"), 10));
                                }
                            }

                        }
                        catch (Exception e) {
                            flag = false;
                            errorMessage.append(String.format("%s %s%s", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), e.getMessage()));
                        }
                    }

                } catch (Exception e) {
                    flag = false;
                    errorMessage.append(String.format("%s %s%s", MainActivity.getString("error_file_save"), System.getProperty("line.separator"), e.getMessage()));

                } finally {
                    if (in != null) try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                errorMessage.append(MainActivity.getString("error_file_not_found"));
                flag = false;
            }


            return flag;

        }
    }




    /**
     * Returns the image of the pageNumberToFetch-th page as a mutable Bitmap, or null on any
     * failure; pages are counted from 1 over those whose dictionary parses. Along the way it
     * appends the info dictionary's /Keywords text to sb. When pdfContent is given, it fills it
     * with the image size, the contents object's number, generation and offset, and the decoded
     * content stream text, which are the fields writeEditedPdf uses to find and replace that
     * stream.
     */
    public static Bitmap extractImage(
            String filePath,
            int pageNumberToFetch,
            StringBuilder sb, GPDFContents pdfContent) {
        Bitmap bitmap = null;
        // pageLock serializes extraction across instances; the readRange calls inside also take
        // the class lock.
        synchronized (pageLock) {
            LongRef options = new LongRef(0L);

            File pdfDoc = new File(filePath);
            long pdfDocSize = pdfDoc.length();
            String filename = pdfDoc.getName();
            int fi = filePath.lastIndexOf(filename);
            int p = filename.lastIndexOf(".");
            // A name without an extension returns null without opening the file.
            if (p >= 0) {
                if(pdfDocSize < bufferSize) return null;

                options.Value = pdfDocSize - bufferSize;

                int nImgCount = 0;
                ArrayList<GPDFObject> xrefList = new ArrayList<>();
                RandomAccessFile raFile = null;
                try {
                    raFile = new RandomAccessFile(pdfDoc, "r");
                    final String startXref = "startxref";
                    final String eof = "%%EOF";

                    raFile.seek(options.Value);
                    byte[] xrefTableEntry = new byte[bufferSize];
                    int n = raFile.read(xrefTableEntry,0, bufferSize);
                    if(n < 0) return null;
                    String s = new String(xrefTableEntry);
                    if(s.contains(startXref) || s.contains(eof)) {
                        int m = s.indexOf(startXref) + startXref.length();
                        while(true) {
                            if(isDigit(s.charAt(m))) break;
                            m++;
                        }
                        int n0 = s.indexOf(eof);
                        while(true) {
                            if(isDigit(s.charAt(n0))) break;
                            n0--;
                        }

                        // Same startxref extraction as the other readers: the digits between the
                        // two keywords.
                        String actualStartXrefValue = s.substring(m, n0+1);
                        options.Value = Long.parseLong(actualStartXrefValue);

                        // Fetch xref Table entries
                        // Skip the 'xref' keyword and advance to read actual table entries.
                        raFile.seek(options.Value + "xref".length());
                        String entries = "";
                        while(true) {
                            entries = raFile.readLine();
                            if(!entries.isEmpty()) {
                                break;
                            }
                        }
                        String[] entry = entries.split(" ");
                        int startObjectId = Integer.parseInt(entry[0]);
                        int totalObjects = Integer.parseInt(entry[1]);
                        final int recordSize = 20;
                        xrefTableEntry = new byte[recordSize];
                        // Read xref entries
                        for (int k = startObjectId; k < totalObjects; k++) {
                            // Each entry's object number is the loop counter. Only in-use entries
                            // are kept, so index k holds object k+1 while entry 0 is the only free
                            // one.
                            raFile.read(xrefTableEntry, 0, xrefTableEntry.length);
                            String[] data = new String(xrefTableEntry).split(" ");
                            if (data.length == 3) {
                                long offset = Integer.parseInt(data[0]);
                                int generation = Integer.parseInt(data[1]);
                                char type = data[2].charAt(0);
                                if (type == 'n') {
                                    // Add it to the xref list
                                    xrefList.add(
                                            new GPDFObject(1, k, generation, offset)
                                    );
                                }
                            }
                        }

                        // May have a trailer next. read next line after the xrefTable entries
                        // Look out for trailer values.
                        int rootIndex = -1;
                        int infoIndex = -1;
                        String trailerSection;
                        while(true){
                            trailerSection = raFile.readLine();
                            if(trailerSection == null || trailerSection.contains(startXref)) {
                                break;
                            }
                            // /Size  /Info  /Root  /ID values
                            if(trailerSection.contains("/Size")) {
                                // Do nothing
                            }
                            else if (trailerSection.contains("/Info")) {
                                infoIndex = parseObjectNumber("/Info", trailerSection)-1;
                            }
                            else if(trailerSection.contains("/Root")) {
                                rootIndex = parseObjectNumber("/Root", trailerSection)-1;
                            }
                        }
                        if(rootIndex < 0) return null;

                        // End offsets let each object be read as the gap up to the next one.
                        // options.Value still holds the xref offset at this point.
                        assignEndOffsets(xrefList, options.Value);
                        long startPos;

                        if(infoIndex >= 0) {
                            byte[] bufferBytes;
                            GPDFObject infoRef = xrefList.get(infoIndex);

                            // Info
                            bufferBytes = readRange(raFile, infoRef.getOffset(), infoRef.getEndOffset());
                            // ISO-8859-1 maps each byte to exactly one char, so an index found in
                            // infoValue is also the right index into bufferBytes for extractBytes.
                            String infoValue = new String (bufferBytes, StandardCharsets.ISO_8859_1);
                            // The /Keywords string bytes between the parentheses are decoded as
                            // UTF-16 after their byte order mark and appended to the caller's sb.
                            bufferBytes = extractBytes(bufferBytes, "/Keywords",infoValue, '(', ')');
                            if(bufferBytes != null) {
                                infoValue = new String(bufferBytes, StandardCharsets.UTF_16);
                                sb.append(infoValue);
                            }
                        }
                        byte[] bufferBytes;
                        // Root
                        GPDFObject rootRef = xrefList.get(rootIndex);
                        bufferBytes = readRange(raFile, rootRef.getOffset(), rootRef.getEndOffset());
                        String rootDictionaryObject = new String (bufferBytes);
                        // Object number of the page tree, read from the catalog's /Pages entry.
                        int objectNumber = parseObjectNumber("/Pages", rootDictionaryObject);

                        // /Pages
                        startPos = xrefList.get(objectNumber-1).getOffset();
                        bufferBytes = readRange(raFile, startPos, xrefList.get(objectNumber-1).getEndOffset());
                        new GPDFPages(
                                0,
                                xrefList.get(objectNumber-1).getObjNumber(),
                                xrefList.get(objectNumber-1).getGenNumber(),
                                startPos);
                        // Fetch the /Kids array that will have the list of all pages within the /Pages parent object.
                        String pageObj = new String(bufferBytes);
                        int kidsStart = pageObj.indexOf("[");
                        int kidsEnd = pageObj.indexOf("]");
                        // Only the text between the first '[' and the first ']' is read, so the
                        // /Kids array must be the first array in the object.
                        pageObj = pageObj.subSequence(kidsStart+1, kidsEnd).toString();
                        // Splitting on 'R' gives one piece per reference, such as '3 0 ' from '3 0
                        // R'.
                        String[] pageNumbers = pageObj.split("R");
                        if (pageNumbers.length < 1) return null;
                        for(String pgNo: pageNumbers) {
                            pgNo = pgNo.trim();
                            String[] data = pgNo.split(" ");
                            if(data.length < 2) continue;
                            String dataValue = data[0];
                            int y=0;
                            while(y< dataValue.length()) {
                                if(isDigit(dataValue.charAt(y))) {
                                    break;
                                }
                                y++;
                            }
                            int x=y+1;
                            while(x < dataValue.length()) {
                                if(!isDigit(dataValue.charAt(x)))
                                    break;
                                x++;
                            }
                            dataValue = dataValue.substring(y, x);
                            int pageObjNumber = Integer.parseInt(dataValue);
                            // Object numbers map to list indexes by subtracting 1.
                            GPDFObject pageEntry = xrefList.get(pageObjNumber-1);
                            bufferBytes = readRange(raFile, pageEntry.getOffset(), pageEntry.getEndOffset());

                            // Parse the dictionary details
                            GPDFPageInfo dictionary = new GPDFPageInfo(-1,
                                    pageEntry.getObjNumber(),
                                    pageEntry.getGenNumber(),
                                    pageEntry.getOffset());
                            if(GPDFPageInfo.parseRaw(dictionary, bufferBytes, xrefList)) {
                                // A zero XObject number means the page dictionary held no image
                                // reference, so the resources object is parsed to find it.
                                if(dictionary.getXObject().getObjNumber() == 0) {
                                    // check length value
                                    GPDFObject lengthRef = dictionary.getResources();
                                    if(lengthRef != null) {
                                        bufferBytes = readRange(raFile, lengthRef.getOffset(),
                                                lengthRef.getEndOffset());
                                        if (!GPDFPageInfo.parseRawResources(
                                                dictionary, bufferBytes,
                                                xrefList))
                                            return null;
                                    }
                                }

                                startPos = dictionary.getXObject().getOffset();
                                // The first bufferSize bytes of the image object hold its
                                // dictionary. Short reads are repeated until the window is full or
                                // the file ends.
                                bufferBytes = new byte[bufferSize];
                                raFile.seek(startPos);
                                int n1 = bufferBytes.length;
                                int c = 0;
                                while(true) {
                                    n0 = raFile.read(bufferBytes, c, n1);
                                    if(n0 < 0) break;
                                    n1 -= n0;
                                    c += n0;
                                    if(n1 <=0) break;
                                }
                                String pgProperties = new String(bufferBytes);

                                long streamLimit = parseLongAfter("/Length", pgProperties);
                                long imageWidth = parseLongAfter("/Width", pgProperties);
                                long imageHeight = parseLongAfter("/Height", pgProperties);
                                long compression = parseLongAfter("/BitsPerComponent", pgProperties);
                                String colorSpace = extractValue("/ColorSpace", pgProperties);
                                String filter = extractValue("/Filter", pgProperties);
                                // This value becomes the PNG color type for Flate images. It is
                                // set to 0, grayscale, for /FlateDecode and stays 1 otherwise, in
                                // which case no PNG is built.
                                long colorComponentCount = 1;
                                long dictionaryPredictor = 0;
                                long bytesPerRow = 0;
                                if(!filter.isEmpty()) {
                                    if(filter.equalsIgnoreCase("/FlateDecode")) {
                                        dictionaryPredictor = parseLongAfter("/Predictor", pgProperties);
                                        bytesPerRow = parseLongAfter("/Columns", pgProperties);
                                        colorComponentCount = 0;
                                    }
                                }

                                dictionary.getXObject().setStreamLength(streamLimit);
                                dictionary.setBmpSize((int) imageWidth, (int)imageHeight);
                                if(!filter.isEmpty()) {
                                    dictionary.getXObject().setFilter(filter);
                                }

                                // startPos moves from the object's start to the first byte of
                                // stream data.
                                long streamOffset = findOffsetAfter("stream", pgProperties);
                                startPos += streamOffset;
                                nImgCount += 1;
                                // Only the requested page's stream is read; earlier pages are only
                                // parsed and counted.
                                if(nImgCount == pageNumberToFetch) {
                                    // Read raw data
                                    raFile.seek(startPos);
                                    // A length that is negative, runs past the end of the file or
                                    // does not fit an int array makes the method return null.
                                    if(streamLimit < 0 || streamLimit > pdfDocSize - startPos
                                            || streamLimit > Integer.MAX_VALUE) return null;
                                    bufferBytes = new byte[(int)streamLimit];
                                    n1 = bufferBytes.length;
                                    c = 0;
                                    while(true) {
                                        n0 = raFile.read(bufferBytes, c, n1);
                                        if(n0 < 0) break;
                                        n1 -= n0;
                                        c += n0;
                                        if(n1 <=0) break;
                                    }

                                    // Decide image extraction based on filter
                                    switch(filter)
                                    {
                                        // DCT data is already a JPEG file, so BitmapFactory
                                        // decodes the raw stream directly.
                                        case "/DCTDecode":
                                        {
                                            BitmapFactory.Options dipOptions = new BitmapFactory.Options();
                                            dipOptions. inMutable = true;
                                            bitmap = BitmapFactory.decodeByteArray(bufferBytes, 0, bufferBytes.length,
                                                    dipOptions);
                                        }
                                        break;

                                        // Flate image data is wrapped into a PNG in memory: the
                                        // signature and IHDR, the data split into IDAT chunks,
                                        // then IEND. This decodes correctly when the stream was
                                        // written with a PNG predictor, as writePage and
                                        // writeImageObject declare with /Predictor 14, because
                                        // such data has PNG's layout of one filter byte before
                                        // every row.
                                        case "/FlateDecode":
                                        {
                                            int cc = (int)colorComponentCount;

                                            byte[] bufferForHeader = null;
                                            byte[] buffer = null;
                                            byte[] endBuffer = null;
                                            final int PNG_CHUNK_READ_SIZE = 8192;
                                            // Chunk type "IDAT"
                                            final int PNG_IDAT_CHUNK_TYPE = 0x49444154;
                                            // Add IHDR chunk
                                            int nWidth = (int)imageWidth;
                                            int nHeight = (int)imageHeight;
                                            int depth = (int) compression;
                                            // PNG color type: 0 grayscale, 2 rgb, 3 indexed
                                            int colorType = cc;
                                            int compressionMethod = 0;
                                            int filterMethod = 0;
                                            int interlaceMethod =0;
                                            bufferForHeader = buildPngHeaderChunk(nWidth, nHeight, depth, colorType,
                                                    compressionMethod,filterMethod, interlaceMethod);
                                            endBuffer = buildPngEndChunk();

                                            buffer = new byte[PNG_CHUNK_READ_SIZE + 12];
                                            // The chunk count rounds up. 20000 bytes give 2 full
                                            // chunks of 8192 plus one of 3616, so 3 chunks and a
                                            // buffer of 33 + 3 × 12 + 20000 + 12 = 20081 bytes.
                                            long totalChunks = bufferBytes.length / PNG_CHUNK_READ_SIZE;

                                            if (bufferBytes.length % PNG_CHUNK_READ_SIZE > 0) totalChunks += 1;
                                            int idxPos = 0;
                                            int inputOffset = 0;
                                            int remainingLength = bufferBytes.length;
                                            // Each IDAT chunk adds 12 bytes: length, type and CRC
                                            byte[] imageBuffer = new byte[bufferForHeader.length +
                                                    ((int)(totalChunks*12)) + bufferBytes.length +
                                                    endBuffer.length];
                                            /*
                                             Add Header
                                            */
                                            System.arraycopy(bufferForHeader, 0, imageBuffer, 0, bufferForHeader.length);
                                            idxPos += bufferForHeader.length;

                                            PngCrc chunkWriter = new PngCrc();
                                            do {
                                                // Every chunk except the last carries 8192 bytes;
                                                // the last carries the remainder.
                                                if(PNG_CHUNK_READ_SIZE > remainingLength) {
                                                    n = remainingLength;
                                                    remainingLength = 0;
                                                }
                                                else {
                                                    n = PNG_CHUNK_READ_SIZE;
                                                    remainingLength -= PNG_CHUNK_READ_SIZE;
                                                }

                                                if(n > 0) {

                                                    IntRef cursor = new IntRef(0);
                                                    // Each chunk is a 4-byte length, a 4-byte type, n
                                                    // data bytes and a 4-byte CRC, 12 bytes more than
                                                    // the data. writeCrc gets the type's offset 4 and
                                                    // the data length, the same way the header and
                                                    // end-chunk builders call it.
                                                    PngCrc.Writer.putInt(n, buffer, cursor);
                                                    PngCrc.Writer.putInt(PNG_IDAT_CHUNK_TYPE, buffer, cursor);
                                                    System.arraycopy(bufferBytes, inputOffset, buffer, cursor.Value, n);
                                                    inputOffset += n;
                                                    cursor.Value += n;

                                                    chunkWriter.writeCrc(buffer, 4, n);
                                                    int copylen = n + 12;
                                                    System.arraycopy(buffer, 0, imageBuffer,
                                                            idxPos, copylen);
                                                    idxPos += copylen;
                                                }
                                                if(remainingLength <=0) break;
                                            }while(true);

                                            // IEND closes the PNG, and idxPos now equals the
                                            // buffer length.
                                            System.arraycopy(endBuffer, 0, imageBuffer, idxPos, endBuffer.length);
                                            idxPos += endBuffer.length;

                                            BitmapFactory.Options dipOptions = new BitmapFactory.Options();
                                            dipOptions. inMutable = true;
                                            bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length,
                                                    dipOptions);
                                        }
                                        break;

                                        default:
                                            break;
                                    }

                                    // The content stream is read only when the caller asks for it.
                                    if(pdfContent != null) {
                                        // The size stored here is the one read from /Width and
                                        // /Height.
                                        pdfContent.setSize((int) imageWidth, (int) imageHeight);
                                        pdfContent.setObjNumber(dictionary.getContents().getObjNumber());
                                        pdfContent.setGenNumber(dictionary.getContents().getGenNumber());
                                        // Extract textContent
                                        StringBuilder contentBuffer = new StringBuilder();
                                        long b1 = dictionary.getContents().getOffset();
                                        pdfContent.setOffset(b1);

                                        // As with the image, the contents dictionary must fit in
                                        // the first bufferSize bytes of the object.
                                        byte[] contentCharBuffer = new byte[bufferSize];
                                        raFile.seek(b1);
                                        int c2 = contentCharBuffer.length;
                                        int cp = 0;
                                        while(true) {
                                            int n2 = raFile.read(contentCharBuffer, cp, c2);
                                            if(n2 < 0) break;
                                            c2 -= n2;
                                            cp += n2;
                                            if(c2 <=0) break;
                                        }
                                        pgProperties = new String(contentCharBuffer);
                                        streamLimit = parseLongAfter("/Length", pgProperties);
                                        filter = extractValue("/Filter", pgProperties);
                                        streamOffset = b1 + findOffsetAfter("stream", pgProperties);
                                        raFile.seek(streamOffset);
                                        // Same bounds rule as for the image stream. Failing it
                                        // returns null even though the image has already been
                                        // decoded.
                                        if(streamLimit < 0 || streamLimit > pdfDocSize - streamOffset
                                                || streamLimit > Integer.MAX_VALUE) return null;
                                        bufferBytes = new byte[(int)streamLimit];
                                        n1 = bufferBytes.length;
                                        c = 0;
                                        while(true) {
                                            n0 = raFile.read(bufferBytes, c, n1);
                                            if(n0 < 0) break;
                                            n1 -= n0;
                                            c += n0;
                                            if(n1 <=0) break;
                                        }
                                        // Check the filter
                                        switch(filter)
                                        {
                                            case "/FlateDecode":
                                                // A stream that fails to inflate adds no text, so
                                                // the text stays empty.
                                                contentCharBuffer = inflate(bufferBytes);
                                                if(contentCharBuffer != null) {
                                                    String s3 = new String(contentCharBuffer, StandardCharsets.US_ASCII);
                                                    contentBuffer.append(s3);
                                                }
                                                break;
                                            default:
                                                contentBuffer.append(new String(bufferBytes, StandardCharsets.US_ASCII));
                                                break;
                                        }
                                        pdfContent.setText(contentBuffer.toString());
                                    }
                                    // Stops after the requested page and skips the remaining
                                    // /Kids.
                                    break;
                                }
                            } else {
                                // object not fetched
                                return null;
                            }

                        }
                    }
                } catch (Exception ex) {
                    // Any exception gives null; the finally block still closes the file.
                    return null;
                } finally {
                    if(raFile != null) {
                        try {
                            raFile.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        raFile = null;
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads the remaining bytes through a duplicate, so the caller's buffer keeps its position.
     * The bytes are decoded with the platform's default charset.
     */
    public static String bufferToString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return new String(bytes);
    }

    /**
     * Per-page byte allowance for OCR text that splitPdf adds to each page's image length when it
     * sizes chunks.
     */
    public static final int MAX_OCR_CHARS_2 = 18000;
    public static final int OCR_TYPE_V2 = 2;


    /**
     * Splits the PDF at pdfPath into chunks whose estimated size stays below maxSize.
     * Each chunk is written to tempDirPath first and then copied next to the source file.
     * Returns 0 on success, otherwise an error code.
     */
    private synchronized int splitPdf(String pdfPath, String tempDirPath, long maxSize, ArrayList<PageRange> pdfChunks) {

        RandomAccessFile randomAccessFile = null;
        File pdfFile;

        LongRef opts = new LongRef(0L);

        pdfFile = new File(pdfPath);
        String fileName = pdfFile.getName();
        String pdfAbsolutePath = pdfFile.getAbsolutePath();
        // Directory part of the absolute path, ending with its separator; the final chunk files go
        // here.
        String pdfDir = pdfAbsolutePath.substring(0,
                pdfAbsolutePath.lastIndexOf(fileName));

        // Return codes: 12 no extension, 10 structure not understood, 11 file not found, 9 other
        // exception, 2 chunk write failure, 7 copy failure, plus the codes returned by writeHeader
        // and writePagesRange.
        if (fileName.lastIndexOf(".") < 0) {
            return 12;
        }
        if (pdfFile.length() < bufferSize) {
            return 10;
        }
        opts.Value = pdfFile.length() - bufferSize;

        try {
            randomAccessFile = new RandomAccessFile(pdfFile, "r");
            byte[] bytes = new byte[bufferSize];
            randomAccessFile.seek(opts.Value);
            // A negative count means the file ended before the tail window.
            long bytesRead = randomAccessFile.read(bytes, 0, bufferSize);
            if (bytesRead < 0) {
                return 10;
            }

            String k = new String(bytes);

            if (k.contains("startxref") || k.contains("%%EOF")) {

                int xrefOffSetIdx = k.indexOf("startxref");
                xrefOffSetIdx += "startxref".length();

                while (true) {
                    if (isDigit(k.charAt(xrefOffSetIdx))) {
                        break;
                    } else {
                        xrefOffSetIdx++;
                    }
                }

                int EOFIdx = k.indexOf("%%EOF");
                while (true) {
                    if (isDigit(k.charAt(EOFIdx))) {
                        break;
                    } else {
                        EOFIdx--;
                    }
                }

                String temp = k.substring(xrefOffSetIdx, EOFIdx + 1);
                long xrefStartOffSet = Long.parseLong(temp);
                opts.Value = xrefStartOffSet;

                randomAccessFile.seek(opts.Value + "xref".length());//go straight to the xref table

                String line;
                while (true) {
                    line = randomAccessFile.readLine();
                    if (!line.isEmpty()) {
                        break;
                    }
                }

                String[] lines = line.split(" ");

                // first and last bound the loop, and each entry's object number is the loop
                // counter.
                int first = Integer.parseInt(lines[0]);
                int last = Integer.parseInt(lines[1]);

                byte[] aRow = new byte[20];
                // Fills the instance's objects list with the in-use entries. The list is not
                // cleared first, which is why processPages uses a new instance for each split.
                while (first < last) {

                    randomAccessFile.read(aRow, 0, aRow.length);
                    String sRow = new String(aRow);
                    String[] sRows = sRow.split(" ");
                    // Malformed entries are skipped but still use up an object number.
                    if (sRows.length != 3) {
                        first++;
                        continue;
                    }

                    int offset_ = Integer.parseInt(sRows[0]);
                    int gen = Integer.parseInt(sRows[1]);
                    char c = sRows[2].charAt(0);

                    switch (c) {
                        case 'n'://in-use entry
                            GPDFObject xrefEntry = new GPDFObject(1, first, gen, offset_);
                            objects.add(xrefEntry);
                            break;

                        case 'f'://free entry
                            break;
                    }

                    first++;
                }

                while(true){
                    line = randomAccessFile.readLine();
                    if(line == null){
                        break;
                    }

                    if(line.contains("startxref")){
                        break;
                    }

                    if(line.contains("/Size")){
                        //size is not needed
                    }else if(line.contains("/Info")){
                        // rootIndex and infoIndex here are the instance fields, stored as list
                        // indexes (object number minus 1).
                        infoIndex = parseObjectNumber("/Info", line) - 1;
                    }else if(line.contains("/Root")){
                        rootIndex = parseObjectNumber("/Root", line) - 1;
                    }
                }

                byte[] rootObjBytes;
                byte[] pagesObjBytes;
                byte[] rawImg;
                GPDFPageInfo pdfObject;

                if(rootIndex >= 0){

                    GPDFObject xrefEntry_1 = objects.get(rootIndex);
                    // The catalog ends where the next list entry starts, assuming objects lie in
                    // object-number order.
                    GPDFObject xrefEntry_2  = objects.get(rootIndex + 1);
                    rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), xrefEntry_2.getOffset());
                }else{
                    return 10;
                }

                pagesIndex = parseObjectNumber("/Pages", new String(rootObjBytes)) - 1;

                GPDFObject xrefEntry = objects.get(pagesIndex);
                GPDFObject nextEntry = objects.get(pagesIndex + 1);

                pagesObjBytes = readRange(randomAccessFile, xrefEntry.getOffset(), nextEntry.getOffset());

                long streamOffset;
                long streamLen;

                //lets parse the pages object
                GPDFPages pdfObjectRef = new GPDFPages(0, xrefEntry.getObjNumber(), xrefEntry.getGenNumber(), xrefEntry.getOffset());

                // The /Kids array between the first '[' and ']' is split on 'R' into one piece per
                // page reference.
                String src = new String(pagesObjBytes);
                src = src.subSequence(src.indexOf("[") + "[".length(), src.indexOf("]")).toString();

                String[] tokens = src.split("R");
                if(tokens.length < 1){
                    return 10;
                }

                // The old xref offset marks the end of the file's last object.
                long xrefMax = xrefStartOffSet;

                int idx = -1;
                PageRange pdfChunk;
                // Running size estimate of the current chunk: 4096 bytes of fixed overhead plus,
                // for each page, its image stream length and MAX_OCR_CHARS_2 bytes for text.
                long aSize = 4096L;
                pdfChunk = new PageRange();

                for(String token : tokens){

                    String[] tks = token.split(" ");
                    if(tks.length < 2){
                        continue;
                    }

                    String dirty = tks[0];
                    int objectNumber = 0;
                    // The first digit run of the piece's first value is the page's object number.
                    for(int i = 0; i < dirty.length(); i++){
                        if(!isDigit(dirty.charAt(i))){
                            continue;
                        }


                        int x=i+1;
                        while(x < dirty.length() && isDigit(dirty.charAt(x))){
                            x++;
                        }

                        dirty = dirty.substring(i, x);
                        objectNumber = Integer.parseInt(dirty);
                        break;
                    }

                    // The page dictionary's bytes run to the start of the object numbered one
                    // above it.
                    GPDFObject xrefEntry1 = objects.get(objectNumber - 1);
                    GPDFObject xrefEntry2 = objects.get(objectNumber);

                    long offset_1 = xrefEntry1.getOffset();
                    long offset_2 = xrefEntry2.getOffset();

                    rootObjBytes = readRange(randomAccessFile, offset_1, offset_2);
                    pdfObject = new GPDFPageInfo(idx, xrefEntry1.getObjNumber(), xrefEntry1.getGenNumber(), xrefEntry1.getOffset());
                    boolean success = GPDFPageInfo.parseRaw(pdfObject, rootObjBytes, objects);
                    if(!success){
                        return 10;
                    }

                    streamOffset = pdfObject.getXObject().getOffset();

                    //read the start of the stream object
                    byte[] rawImageBuff = new byte[bufferSize];

                    //1. read /Length

                    randomAccessFile.seek(streamOffset);
                    int bytesToRead = rawImageBuff.length;
                    int _read = 0;
                    int __read = 0;
                    while(true){
                        _read = randomAccessFile.read(rawImageBuff, __read, bytesToRead);

                        if(_read < 0){
                            break;
                        }else{
                            bytesToRead -= _read;
                            __read += _read;
                        }

                        if(bytesToRead <= 0){
                            break;
                        }
                    }

                    // The image's /Length drives the size estimate, so it must appear within the
                    // first bufferSize bytes of the image object.
                    streamLen = parseLongAfter("/Length", new String(rawImageBuff));
                    pdfObject.getXObject().setStreamLength(streamLen);

                    // Every parsed page becomes a child of pdfObjectRef. writePagesRange, the copy
                    // loop and writeXrefTable read the pages back from it by index.
                    pdfObjectRef.addChild(pdfObject, true);

                    // A page starts a new chunk when the current chunk already has a page and
                    // adding this one would exceed maxSize. Example with maxSize 1,000,000 and
                    // 300,000-byte streams: the size goes 322,096, 640,096, 958,096, and the
                    // fourth page, at 1,276,096, opens chunk two. A single page larger than
                    // maxSize still gets its own chunk.
                    if(pdfChunk.isChildIdxStartSet() && aSize + MAX_OCR_CHARS_2 + streamLen > maxSize){

                        //close the current chunk and start a new one
                        pdfChunk.setLength(aSize);
                        pdfChunks.add(pdfChunk);

                        pdfChunk = new PageRange();

                        aSize = 4096L;

                    }

                    // idx is the page's index among pdfObjectRef's children, counted from 0.
                    idx++;

                    if(!pdfChunk.isChildIdxStartSet()){
                        pdfChunk.setChildIdxStart(idx);
                    }

                    pdfChunk.setChildIdxEnd(idx);
                    aSize += (streamLen + MAX_OCR_CHARS_2);
                }

                // The final chunk is added unconditionally after the loop.
                pdfChunk.setLength(aSize);
                pdfChunks.add(pdfChunk);

                //split the file
                int startPage;
                int endPage;
                int pageCount;
                int idx_ = 1;
                for(PageRange pdfChunk_:pdfChunks){
                    pdfChunk_.finalizeRange();
                    startPage = pdfChunk_.getChildIdxStart();
                    endPage = pdfChunk_.getChildIdxEnd();
                    // Both indexes are inclusive, so a range from 3 to 5 holds 3 pages.
                    pageCount = endPage - startPage + 1;

                    int i_ = fileName.lastIndexOf(".");
                    // Chunk names insert '-1', '-2' and so on before the extension, so 'scan.pdf'
                    // becomes 'scan-1.pdf'.
                    Object[] data = {fileName.substring(0, i_), idx_++, fileName.substring(i_)};

                    String subFileName = String.format("%s-%d%s", data);

                    Object[] data_ = {pdfDir, subFileName};
                    String subPdfPath = String.format("%s%s", data_);

                    //temp
                    String __subPdfPath = String.format("%s%s", tempDirPath, subFileName);

                    // The final path is in pdfDir and the temp path in tempDirPath. Chunks are
                    // written to the temp path and copied over only after all of them are done.
                    pdfChunk_.setPath(subPdfPath);
                    pdfChunk_.setTempPath(__subPdfPath);

                    FileOutputStream fileOutputStream = null;

                    try{
                        File pdfChunkFile_ = new File(__subPdfPath);
                        fileOutputStream = new FileOutputStream(pdfChunkFile_);

                        // Each chunk is a complete PDF: header, info object, the objects between
                        // info and root, catalog, page-tree node, the chunk's pages, and an xref
                        // table.
                        LongRef options = new LongRef(0L);

                        //write header
                        int retMain = writeHeader(fileOutputStream, options);
                        if(retMain != 0){
                            return retMain;
                        }

                        //infoIndex is an index into objects, not an object number
                        GPDFObject xrefEntry_1 = objects.get(infoIndex);

                        xrefEntry_1.setOffset(options.Value);

                        //	i. get start and end offset
                        randomAccessFile.seek(xrefEntry_1.getOffset());
                        GPDFObject infoXrefEntry2 = objects.get(xrefEntry_1.getObjNumber());

                        //	ii. write to file
                        rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), infoXrefEntry2.getOffset());
                        fileOutputStream.write(rootObjBytes, 0, rootObjBytes.length);

                        options.Value += rootObjBytes.length;

                        fileOutputStream.flush();
                        // getFD().sync() forces the written bytes to storage after each object.
                        fileOutputStream.getFD().sync();

                        GPDFObject xrefEntry2;

                        //objects between the info object and the root object
                        if(rootIndex > infoIndex + 1){

                            xrefEntry_1 = objects.get(infoIndex + 1);

                            xrefEntry_1.setOffset(options.Value);

                            //	i. get start and end offset
                            randomAccessFile.seek(xrefEntry_1.getOffset());
                            xrefEntry2 = objects.get(rootIndex);

                            //	ii. write to file
                            rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), xrefEntry2.getOffset());
                            if(rootObjBytes.length > 0){
                                fileOutputStream.write(rootObjBytes, 0, rootObjBytes.length);

                                options.Value += rootObjBytes.length;

                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                            }
                        }

                        //root catalog object
                        xrefEntry_1 = objects.get(rootIndex);
                        xrefEntry_1.setOffset(options.Value);

                        //	i. get start and end offset
                        randomAccessFile.seek(xrefEntry_1.getOffset());
                        xrefEntry2 = objects.get(xrefEntry_1.getObjNumber());

                        //	ii. write to file
                        rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), xrefEntry2.getOffset());
                        fileOutputStream.write(rootObjBytes, 0, rootObjBytes.length);

                        options.Value += rootObjBytes.length;

                        fileOutputStream.flush();
                        fileOutputStream.getFD().sync();

                        //pagesObj & its kids
                        pdfObjectRef.setOffset(options.Value);

                        int retMain_ = writePagesRange(fileOutputStream, options, pdfObjectRef, startPage, pageCount);
                        if(retMain_ != 0){
                            return retMain_;
                        }

                        GPDFPageInfo pdfObject_1;
                        GPDFContents contents;
                        GPDFExtGState resources;
                        GPDFXObject pdfImage;
                        for(int j=startPage; j<=endPage; j++){

                            pdfObject_1 = (GPDFPageInfo) pdfObjectRef.getChild(j);
                            contents = pdfObject_1.getContents();
                            resources = pdfObject_1.getExtGState();
                            pdfImage = pdfObject_1.getXObject();

                            //page object
                            randomAccessFile.seek(pdfObject_1.getOffset());
                            rawImg = readRange(randomAccessFile, pdfObject_1.getOffset(), contents.getOffset());
                            pdfObject_1.setOffset(options.Value);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.Value += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();


                            //contents object
                            randomAccessFile.seek(contents.getOffset());
                            rawImg = readRange(randomAccessFile, contents.getOffset(), resources.getOffset());
                            contents.setOffset(options.Value);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.Value += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();

                            //resources object
                            randomAccessFile.seek(resources.getOffset());
                            rawImg = readRange(randomAccessFile, resources.getOffset(), pdfImage.getOffset());
                            resources.setOffset(options.Value);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.Value += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();

                            //stream object, which ends at the next object or at the xref table
                            randomAccessFile.seek(pdfImage.getOffset());
                            if(pdfImage.getObjNumber() >= objects.size()){
                                rawImg = readRange(randomAccessFile, pdfImage.getOffset(), xrefMax);
                            }else{
                                rawImg = readRange(randomAccessFile, pdfImage.getOffset(), objects.get(pdfImage.getObjNumber()).getOffset());
                            }
                            pdfImage.setOffset(options.Value);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.Value += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();
                        }

                        writeXrefTable(fileOutputStream, options,pdfObjectRef, startPage, pageCount);


                    }catch(Exception ex){

                        AppSettings.addDebugLog(String.format("parsedSplit. Ex:%s pdfPath:%s", ex.getMessage(), pdfPath), true);
                        return 2;
                    }finally{
                        if(fileOutputStream != null){
                            try{
                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                            }catch(IOException e){
                                e.printStackTrace();
                            }

                            try{
                                fileOutputStream.close();
                            }catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                //copy to actual output dir
                for(PageRange pdfChunk_:pdfChunks){
                    String pdfChunk2Cpy = pdfChunk_.getPath();
                    String tempFilePath = pdfChunk_.getTempPath();

                    File pdfChunkOutputFile = new File(pdfChunk2Cpy);
                    if(!pdfChunkOutputFile.exists()){
                        if(!pdfChunkOutputFile.createNewFile()){
                            return 7;
                        }
                    }

                    File tempFile = new File(tempFilePath);
                    if(AppSettings.copyFile2(tempFile, pdfChunkOutputFile)){
                        tempFile.delete();
                    }else{
                        return 7;
                    }
                }
            }else{
                return 10;
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return 11;
        }catch(Exception ex){
            return 9;
        }finally{
            if(randomAccessFile != null){
                try{
                    randomAccessFile.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    private static synchronized byte[] readRange(RandomAccessFile randomAccessFile, long offset_1, long offset_2){

        byte[] bytes;
        try{
            long fileLength = randomAccessFile.length();
            if(offset_1 < 0 || offset_2 < offset_1 || offset_2 > fileLength
                    || offset_2 - offset_1 > Integer.MAX_VALUE){
                return null;
            }
            randomAccessFile.seek(offset_1);
            int bytesToRead = (int) (offset_2 - offset_1);
            bytes = new byte[bytesToRead];

            int bytesRead;

            int totalBytesRead = 0;
            while(true){
                bytesRead = randomAccessFile.read(bytes, totalBytesRead, bytesToRead);
                if(bytesRead < 0){
                    break;
                }else{
                    bytesToRead -= bytesRead;
                    totalBytesRead += bytesRead;
                }

                if(bytesToRead <= 0){
                    break;
                }
            }
        }catch(Exception e){
            bytes = null;
        }

        return bytes;
    }
    public static final int SYMBOL_LEVEL = 2;
    public static final int LINE_LEVEL = 4;
    public static final int PARAGRAPH_LEVEL = 5;


    // PDF metadata

    public static final int FLAG_PAGE = 2;

    public static long findOffsetAfter(String s_find, String pdfString) {
        if (!pdfString.contains(s_find)) return 0;

        int i_offset = pdfString.indexOf(s_find) + s_find.length();
        while (pdfString.charAt(i_offset) == '\r' || pdfString.charAt(i_offset) == '\n') {
            i_offset++;
        }
        return i_offset;
    }

    // Extract value of keys, for example /Type /Page
    public static String extractValue(String s_find, String pdfString) {
        if (!pdfString.contains(s_find)) return "";
        int i_end = pdfString.length();
        int i_offset = pdfString.indexOf(s_find) + s_find.length();

        while(++i_offset < i_end && isPdfWhitespace(pdfString.charAt(i_offset)));
        // includes the char before the value; trim() removes it when it is whitespace
        int i_start = i_offset - 1;

        while (i_offset < i_end
                && !isPdfWhitespace(pdfString.charAt(i_offset))
                && pdfString.charAt(i_offset) != '\r'
                && pdfString.charAt(i_offset) != '\n'
        )
            i_offset++;

        return new String(pdfString.substring(i_start, i_offset).trim());
    }

    // Extract bytes between two chars
    // for example /XMP (xxxxxxxxx) -> xxxxxxxxx will be extracted
    public static byte[] extractBytes(byte[] pdfBytes, String s_find, String pdfString, char startByte, char endByte) {

        if (!pdfString.contains(s_find)) return null;
        if (pdfBytes == null) return null;

        int i_end = pdfString.length();
        int i_offset = pdfString.indexOf(s_find) + s_find.length();

        while(i_offset < i_end && pdfString.charAt(i_offset) != startByte) {i_offset++;}
        // the string starts at the first byte after startByte
        i_offset++;
        // A byte after a backslash is escaped, so it neither ends the string nor stays escaped.
        ByteArrayOutputStream bytesFound = new ByteArrayOutputStream();
        while (i_offset < i_end && pdfString.charAt(i_offset) != endByte) {
            byte b = pdfBytes[i_offset];
            if (b == '\\' && i_offset + 1 < i_end) {
                b = pdfBytes[++i_offset];
                if (b == 'r') b = '\r';
            }
            bytesFound.write(b);
            i_offset++;
        }
        if (i_offset >= pdfBytes.length) return null;
        return bytesFound.toByteArray();
    }

    // Extract number value of keys, for example /DPI 600 -> 600
    public static long parseLongAfter(String s_find, String pdfString) {
        if (!pdfString.contains(s_find)) return 0;
        int i_offset = pdfString.indexOf(s_find) + s_find.length();
        int i_start = i_offset;

        while (isDigit(pdfString.charAt(++i_offset)));

        String s_numberStr = pdfString.substring(i_start, i_offset);

        return Long.parseLong(s_numberStr.trim());
    }

    public static int parseObjectNumber(String key, String pdfString) {
        int i_offset = pdfString.indexOf(key) + key.length();

        int i_start;
        int i_objectNumber;
        switch(key) {
            case "/ExtGState":
            case "/XObject":
                while(pdfString.charAt(i_offset) != '/') i_offset++;
                while(pdfString.charAt(++i_offset) != " ".charAt(0));
            case "/Parent":
            default:
                while(isDigit(pdfString.charAt(i_offset)) == false) i_offset++;
                i_start = i_offset;

                while(pdfString.charAt(++i_offset) != " ".charAt(0));
                String objNumber = pdfString.substring(i_start, i_offset +1).trim();
                i_objectNumber = Integer.parseInt(objNumber);

                while(isDigit(pdfString.charAt(i_offset)) == false) i_offset++;
                i_start = i_offset;
                while(isDigit(pdfString.charAt(++i_offset)));
                String genNumber = pdfString.substring(i_start, i_offset +1).trim();
                // the generation number is only validated
                Integer.parseInt(genNumber);
                break;
        }
        return i_objectNumber;
    }

    public static int processPages(String inputPdf, String tempFilePath, String displayName, long firstPageOffset, ArrayList<PageRange> arrPages) {
        synchronized (FILE_LOCK) {
            if (!new File(inputPdf).exists()) return 8;

            GPDFDocument pdfLib = new GPDFDocument(inputPdf,tempFilePath, displayName);
            int res = pdfLib.splitPdf(inputPdf,tempFilePath, firstPageOffset, arrPages);
            if (res != 0) return res;
        }
        return 0;
    }

    public String buildImageName(int pageNumber, ColorModeType colorMode) {
        String type = colorMode == ColorModeType.BW? "png" : "jpg";
        return String.format("%s.%d.%s", m_workPath,pageNumber,type);
    }

    public String readFileText(File file) {
        synchronized (cacheLock) {
            if (!file.exists()) return "";
            FileInputStream fis = null;
            byte[] bytes = new byte[(int)file.length()];

            try {
                fis = new FileInputStream(file);

                long total = bytes.length;
                int offset = 0;
                int r;
                while (total > 0 && (r = fis.read(bytes, offset, (int) total)) >= 0) {
                    offset += r;
                    total -= r;
                }
                if (total > 0) {
                    AppSettings.addDebugLog(String.format("readOCR failed to read all data Read:%d Expected:%d path: %s", total, bytes.length, file.getAbsolutePath()),true);
                    return "";
                }
                return new String(bytes, StandardCharsets.US_ASCII);

            } catch (Exception e) {
                e.printStackTrace();
                AppSettings.addDebugLog(String.format("readOCR. Ex:%s path:%s", e.getMessage(), file.getAbsolutePath()),true);
            }
            finally {
                if (fis != null) {
                    try { fis.close(); } catch (IOException ex) {
                        AppSettings.addDebugLog(String.format("readOCR. Ex:%s path:%s", ex.getMessage(), file.getAbsolutePath()),true);

                    }
                }
            }
        }
        return "";
    }

    public boolean writeTextFile(String text, File fileOut) {
        boolean bRes = false;
        synchronized (cacheLock) {
            BufferedOutputStream out = null;
            FileOutputStream fos = null;
            try {
                if (text == null || text.isEmpty()) {
                    fileOut.createNewFile();
                    return true;
                }

                fos = new FileOutputStream(fileOut);

                byte[] textBytes = text.getBytes(StandardCharsets.US_ASCII);
                out = new BufferedOutputStream(fos);
                out.write(textBytes);
                out.flush();
                fos.flush();
                bRes = true;
            } catch (Exception e) {
                AppSettings.addDebugLog(String.format("writeOCR. Ex:%s path:%s", e.getMessage(), fileOut.getAbsolutePath()),true);
            }
            finally {
                if (out != null) {
                    try { out.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }
        return bRes;
    }

    // Save image and page information to temp file
    public boolean addTempPage(int pageNo, ColorModeType colorMode, int quality, int pageWidth, int pageHeight, int pageXOffset, int pageYOffset, float pageScale, int bitWidth, int bitHeight, String params, String extension) {
        synchronized (FILE_LOCK) {

            String tempImageName = "";
            FileWriter writer;

            try {
                writer = new FileWriter(m_filePath, pageNo == 1 ? false : true);
                if (pageNo == 1) {
                    if (writeHeader(writer) == false) return false;
                }

                // The page number is read back from the dot-separated part before the extension.
                tempImageName = String.format("%s%s%d%s%s", m_displayName, ".", pageNo, ".", extension);
            } catch (Exception e) {
                AppSettings.addDebugLog(String.format("addTempPage. Ex:%s tempFileName:%s", e.getMessage(), tempImageName), true);
                return false;
            }
            try {
                String s = String.format("%s%s%s%s%s%s%s%s%s%s%s",
                        formatIntEntry("m", colorMode.getValue()),
                        formatIntEntry("pq", quality),
                        formatIntEntry("pw", pageWidth),
                        formatIntEntry("ph", pageHeight),
                        formatIntEntry("pl", pageXOffset),
                        formatIntEntry("pt", pageYOffset),
                        formatFloatEntry("ps", pageScale),
                        formatIntEntry("bw", bitWidth),
                        formatIntEntry("bh", bitHeight),

                        formatEntry("prms", params),
                        formatEntry("f", tempImageName));

                // write page to file
                writer.append(s);
                writer.append(System.lineSeparator());
                writer.flush();

                writer.close();
                return true;
            } catch (Exception e2) {
                AppSettings.addDebugLog(String.format("addTempPage. Ex:%s tempFileName:%s", e2.getMessage(), tempImageName), true);
            }
            return false;
        }
    }

    private String  formatEntry(String key, String val) {
        return String.format("%s%s%s%s", key, ":", val, ";");
    }
    private String  formatIntEntry(String key, int val) {
        return String.format("%s%s%d%s", key, ":", val, ";");
    }
    private String  formatFloatEntry(String key, float val) {
        return String.format("%s%s%d%s", key, ":", (int)(val * 1000), ";");
    }

    private boolean writeHeader(FileWriter writer) {
        // These six fields are exactly the ones parseMetadata requires. Null keywords or a null
        // path are written as "null".
        String s = String.format("%s%s%s%s%s%s",
                formatIntEntry("pw", m_pageWidth),
                formatIntEntry("ph", m_pageHeight),
                formatIntEntry("pages", m_pageCount),
                formatEntry("kwd", m_keywords),
                formatEntry("p", m_pdfPath),
                formatEntry("ocr", m_ocrLanguages));
        try {
            writer.append(s);
            writer.append(System.lineSeparator());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPageSize(int pw, int ph) {
        m_pageWidth = pw;
        m_pageHeight = ph;
    }

    private String findValue(String line, String key) {
        synchronized (FILE_LOCK) {
            String[] arr = line.split(";");

            for (String a : arr) {
                String[] lineParts = a.split(":"); // pq: 600;

                String vName = "";
                String vValue = "";
                if (lineParts.length > 1) {
                    vName = lineParts[0];
                    vValue = lineParts[1];
                } else if (lineParts.length == 1) {
                    vName = lineParts[0];
                } else {
                    continue;
                }

                if (vName.equalsIgnoreCase(key)) return vValue;
            }
            return "";
        }
    }

    private synchronized boolean parseMetadata(String line) {
        int i_validFileds = 63;
        String [] arr = line.split(";");
        if (arr.length < 4)
            return false;

        for (String a: arr) {
            String []lineParts = a.split(":"); // pq:500

            String vName = "";
            String vValue = "";
            if (lineParts.length > 1) {
                vName = lineParts[0];
                vValue = lineParts[1];
            }
            else if (lineParts.length == 1){
                vName = lineParts[0];
            }else
                continue;

            switch (vName) {
                case "pw": {
                    m_pageWidth = Integer.parseInt(vValue);
                    i_validFileds &= ~0x01;
                    break;
                }
                case "ph": {
                    m_pageHeight = Integer.parseInt(vValue);
                    i_validFileds &= ~0x02;
                    break;
                }

                case "p": {
                    m_pdfPath = vValue;
                    i_validFileds &= ~0x04;
                    break;
                }
                case "pages": {
                    m_pageCount = Integer.parseInt(vValue);
                    i_validFileds &= ~0x08;
                    break;
                }
                case "kwd": {
                    m_keywords = vValue;
                    i_validFileds &= ~0x10;
                    break;
                }

                case "ocr": {
                    m_ocrLanguages = vValue;
                    i_validFileds &= ~0x20;
                    break;
                }
            }
        }
        return i_validFileds == 0 ? true : false;
    }

    private synchronized int getValidPageNumber(String line) {
        String [] arr = line.split(";");

        int validFields = 1023;
        int pageNumber = 0;

        for (String a: arr) {
            try {
                String []lineParts = a.split(":"); // pq:500
                if (lineParts.length >= 2) {
                    String vName = lineParts[0];
                    String vValue = lineParts[1];
                    switch (vName) {
                        case "m":{ // 1
                            validFields &= ~0x01;
                            break;
                        }
                        case "pq":{ // 2
                            validFields &= ~0x02;
                            break;
                        }
                        case "f":{ // 4
                            // The page number is the part before the extension: "my.scan.pdf.3.jpg"
                            // yields 3. A name with too few parts, or a part that is not a number,
                            // leaves bit 4 set, and the method returns 0.
                            String[] images = vValue.split("\\.");
                            if (images != null && images.length > 3) {
                                pageNumber = Integer.parseInt(images[images.length - 2]);
                                validFields &= ~0x04;
                            }
                            break;
                        }
                        case "pt":{ // 64
                            validFields &= ~0x40;
                            break;
                        }
                        case "pw":{ // 8
                            validFields &= ~0x08;
                            break;
                        }
                        case "ph":{ // 16
                            validFields &= ~0x10;
                            break;
                        }
                        case "pl":{ // 32
                            validFields &= ~0x20;
                            break;
                        }

                        case "ps":{ // 128
                            validFields &= ~0x80;
                            break;
                        }
                        case "bw":{ // 256
                            validFields &= ~0x100;
                            break;
                        }
                        case "bh":{ // 512
                            validFields &= ~0x200;
                            break;
                        }
                    }
                }
            } catch (Exception exception) {
                AppSettings.addDebugLog(String.format("getValidPageNumber. Ex:%s line:%s", exception.getMessage(), line), true);
            }
        }
        return validFields <= 0 ? pageNumber : 0; // page number only when all required fields were found
    }


    private IntRef context = new IntRef(0);
    public static final int DEFAULT_LIMIT = 18000;

    // region Utility Functions
    private synchronized GPDFPageInfo parsePage(int pgNum, String data) {
        String[] lines = data.split(";");
        if (lines.length < 2) {
            return null;
        }

        // each bit marks a required key that has not been read yet
        int defect = 1023;
        int pageNumber = 0;
        int pictureQuality = 100;
        String fileName = "";
        String params = "";
        int bmpWidth = 0;
        int pageLeft = 0;
        int pageTop = 0;
        int pageWidth = 0;
        int bmpHeight = 0;
        int pageHeight = 792;
        float pageScale = 1.0f;
        ColorModeType colorMode = ColorModeType.Color;

        for (String item: lines) {
            try {
                String[] pairs = item.split(":");
                if (pairs.length < 2) {
                    continue;
                }

                switch (pairs[0]) {
                    case "prms":
                        params = pairs[1];
                        break;
                    case "bw":
                        bmpWidth = Integer.parseInt(pairs[1]);
                        defect &= ~0x100;
                        break;
                    case "bh":
                        bmpHeight = Integer.parseInt(pairs[1]);
                        defect &= ~0x200;
                        break;
                    case "pw":
                        pageWidth = Integer.parseInt(pairs[1]);
                        defect &= ~8;
                        break;
                    case "ph":
                        pageHeight = Integer.parseInt(pairs[1]);
                        defect &= ~0x10;
                        break;
                    case "pl":
                        pageLeft = Integer.parseInt(pairs[1]);
                        defect &= ~0x20;
                        break;
                    case "pt":
                        pageTop = Integer.parseInt(pairs[1]);
                        defect &= ~0x40;
                        break;
                    case "pq":
                        pictureQuality = Integer.parseInt(pairs[1]);
                        defect &= ~2;
                        break;
                    case "m":
                        colorMode = ColorModeType.fromValue(Integer.parseInt(pairs[1]));
                        defect &= ~1;
                        break;
                    case "f":
                        fileName = pairs[1];
                        // the page number is the dot-separated part before the extension
                        String[] parts = pairs[1].split("\\.");
                        if (parts.length > 3) {
                            pageNumber = Integer.parseInt(parts[parts.length - 2]);
                            defect &= ~4;
                        }
                        break;
                    case "ps":
                        pageScale = (float) (Integer.parseInt(pairs[1]) / 1000.0);
                        defect &= ~0x80;
                        break;
                    default:
                }
            } catch (Exception ex) {
                AppSettings.addDebugLog(String.format("parsePage. Ex:%s", ex.getMessage()), true);
            }
        }

        if (defect > 0) {
            return null;
        }

        if (pgNum + 1 != pageNumber) {
            return null;
        }

        GPDFPageInfo pdfPage = new GPDFPageInfo(pgNum, colorMode, pictureQuality, fileName, context, 0, 0L);
        pdfPage.setPdfPageBmpParams(pageWidth, pageHeight, pageLeft, pageTop, pageScale, bmpWidth, bmpHeight);
        pdfPage.setBmpSize(bmpWidth, bmpHeight);
        if (!params.isEmpty()) {
            pdfPage.setParams(params);
        }

        return pdfPage;
    }

    private int readPageCountFromFile(String fileName) {
        synchronized (FILE_LOCK) {
            FileReader fr = null;
            String inputLine = null;
            BufferedReader bufferedReader = null;
            HashSet<Integer> uniquePages = new HashSet<>();
            try {
                // The file read is m_filePath; fileName appears only in the log messages.
                fr = new FileReader(this.m_filePath);
                bufferedReader = new BufferedReader(fr);
                boolean isValidDataFile = false;

                int expectedPageCount = 0;
                int currentPageNumber = 0;
                while ((inputLine = bufferedReader.readLine()) != null) {

                    if (!isValidDataFile) {
                        // empty lines before the header are skipped
                        if (inputLine.isEmpty()) {
                            continue;
                        }

                        if (!parseMetadata(inputLine)) {
                            AppSettings.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", inputLine == null ? "null" : inputLine, fileName), true);
                            break;
                        }

                        String pageCountString = findValue(inputLine, "pages");
                        if (pageCountString.isEmpty()) {
                            AppSettings.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", inputLine == null ? "null" : inputLine, fileName), true);
                            break;
                        }

                        expectedPageCount = Integer.parseInt(pageCountString);
                        if (expectedPageCount < 1) {
                            AppSettings.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", inputLine == null ? "null" : inputLine, fileName), true);
                            break;
                        }

                        isValidDataFile = true;
                        continue;
                    }

                    currentPageNumber = getValidPageNumber(inputLine);
                    if (currentPageNumber < 1 || uniquePages.contains(currentPageNumber)) {
                        continue;
                    }

                    uniquePages.add(currentPageNumber);
                }

                if (!isValidDataFile || expectedPageCount < 1) {
                    return 0;
                }

                for (int i = 1; i <= expectedPageCount; i++) {
                    if (!uniquePages.contains(i)) {
                        AppSettings.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid file:%s, page:%d is missing pageCount:%d", fileName, i, expectedPageCount), true);
                        return 0;
                    }
                }

                return expectedPageCount;
            } catch (Exception ex) {
                // an unreadable file counts as having no pages
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return 0;
        }
    }

    // Writes a /Pages node, then its kid page-tree nodes.
    private int writePagesNode(FileOutputStream fos, LongRef request, GPDFPages currentRef) {
        // only page-tree nodes (type 3) are written here.
        if (currentRef.getTypeId() != 3) {
            return 3;
        }

        // update cursor
        currentRef.setOffset(request.Value);

        String contents = "";
        StringBuilder contentHumanReadable = new StringBuilder();
        contentHumanReadable.append(contents + String.format("%s%s", currentRef.toObjStart(), '\n'));
        contentHumanReadable.append("<<");
        contentHumanReadable.append(contents + String.format(" %s %s%s", "/Type", "/Pages", '\n'));
        int count = currentRef.getChildCount();
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Count", count, '\n'));
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Kids", "[", '\n'));

        // list the references of all kid nodes.
        GPDFObject node;
        for(int i = 0; i < count; i++) {
            node = currentRef.getChild(i);
            contentHumanReadable.append(contents + String.format("%s%s", node.toObjRef(), '\n'));
        }

        contentHumanReadable.append(contents + String.format("%s%s", "]", '\n'));

        if (currentRef.hasParent()) {
            contentHumanReadable.append(contents + String.format("%s %s%s", "/Parent", currentRef.getParent().toObjRef(), '\n'));
        }

        int r;
        byte[] contents_b;
        contentHumanReadable.append(contents + String.format("%s%s", ">>", '\n'));
        contentHumanReadable.append(contents + String.format("%s%s", GPDFObject.toObjEnd(), '\n'));
        contents = contentHumanReadable.toString();
        contents_b = contents.getBytes(StandardCharsets.US_ASCII);

        try {
            fos.write(contents_b, 0, contents_b.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }
        try {
            fos.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }

        request.Value += contents_b.length;

        for (int i = 0; i < count; i++) {
            node = currentRef.getChild(i);
            if (node.getTypeId() != 3) {
                break;
            }

            r = writePagesNode(fos, request, (GPDFPages) node);
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    private int writePagesRange(FileOutputStream fos, LongRef request, GPDFPages currentRef, int startPage, int pageCount) {
        if (currentRef.getTypeId() != 3) {
            return 3;
        }

        // update cursor
        currentRef.setOffset(request.Value);

        String contents = "";
        StringBuilder contentHumanReadable = new StringBuilder();
        contentHumanReadable.append(contents + String.format("%s%s", currentRef.toObjStart(), '\n'));
        contentHumanReadable.append("<<");
        contentHumanReadable.append(contents + String.format(" %s %s%s", "/Type", "/Pages", '\n'));
        int i = 0;
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Count", pageCount, '\n'));
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Kids", "[", '\n'));

        GPDFObject node;
        int maxPageNumber = startPage + pageCount;
        for (i = startPage; i < maxPageNumber; i++) {
            node = currentRef.getChild(i);
            contentHumanReadable.append(contents + String.format("%s%s", node.toObjRef(), '\n'));
        }
        contentHumanReadable.append(contents + String.format("%s%s", "]", '\n'));

        if (currentRef.hasParent()) {
            contentHumanReadable.append(contents + String.format("%s %s%s", "/Parent", currentRef.getParent().toObjRef(), '\n'));
        }

        int r;
        byte[] contents_b;
        contentHumanReadable.append(contents + String.format("%s%s", ">>", '\n'));
        contentHumanReadable.append(contents + String.format("%s%s", GPDFObject.toObjEnd(), '\n'));

        contents = contentHumanReadable.toString();
        contents_b = contents.getBytes(StandardCharsets.US_ASCII);
        try {
            fos.write(contents_b, 0, contents_b.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }
        try {
            fos.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }

        request.Value += contents_b.length;

        for (i = startPage; i < maxPageNumber; i++) {
            node = currentRef.getChild(i);
            if (node.getTypeId() != 3) {
                break;
            }

            r = writePagesNode(fos, request, (GPDFPages) node);
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    private String getMediaBox() {
        String contents = String.format("%s%s", "[", '\n');
        contents += String.format("%d %d %d %d%s", m_cropX, m_cropY, m_pageWidth, m_pageHeight, '\n');
        contents += String.format("%s%s", "]", '\n');
        return contents;
    }

    private String toReference(GPDFContents contents) {
        String result = "";
        result += String.format("%s%s", contents.toObjRef(), '\n');
        return result;
    }

    private static int writeImageObject(FileOutputStream fos, LongRef request, GPDFXObject image, Bitmap rawData, StringBuilder code) {
        image.setOffset(request.Value);

        StringBuilder builder = new StringBuilder();
        byte[] byteA = bitmapToStreamBytes(image, rawData, code);
        if (byteA == null) {
            return 5;
        }
        String contents = "";
        builder.append(contents + String.format("%s%s", image.toObjStart(), '\n'));
        builder.append("<<");
        builder.append(contents + String.format(" %s %s%s", "/Type", "/XObject", '\n'));
        builder.append(contents + String.format("%s %s%s", "/Subtype", "/Image", '\n'));
        builder.append(contents + String.format("%s %d%s", "/Width", image.getWidth(), '\n'));
        builder.append(contents + String.format("%s %d%s", "/Height", image.getHeight(), '\n'));
        builder.append(contents + String.format("%s %s%s", "/ColorSpace", image.getColorSpace(), '\n'));
        builder.append(contents + String.format("%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n'));
        builder.append(contents + String.format("%s %s%s", "/Filter", image.getFilter(), '\n'));
        builder.append(contents + String.format("%s %d%s", "/Length", byteA.length, '\n'));

        if (image.usePNGPridictor()) {
            builder.append(contents + String.format("%s%s", "/DecodeParms", '\n'));
            builder.append(contents + String.format("%s%s", "<<", '\n'));
            builder.append(contents + String.format("%s %d%s", "/Predictor", 14, '\n'));
            builder.append(contents + String.format("%s %d%s", "/Colors", image.getColorComponents(), '\n'));
            builder.append(contents + String.format("%s %d%s", "/Columns", image.getWidth(), '\n'));
            builder.append(contents + String.format("%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n'));
            builder.append(contents + String.format("%s%s", ">>", '\n'));
        }

        builder.append(contents + String.format("%s%s", ">>", '\n'));
        builder.append(contents + String.format(" %s%s", "stream", "\r\n"));

        contents = builder.toString();
        byte[] contents_b = contents.getBytes(StandardCharsets.US_ASCII);
        try {
            fos.write(contents_b, 0, contents_b.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        }

        request.Value += contents_b.length;

        try {
            fos.write(byteA, 0, byteA.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        }
        request.Value += byteA.length;

        contents = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', GPDFObject.toObjEnd(), '\n');
        byte[] contents_c = contents.getBytes(StandardCharsets.US_ASCII);
        try {
            fos.write(contents_c, 0, contents_c.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
        try {
            fos.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // update offset and content length
        request.Value += contents_c.length;
        return 0;
    }

    // endregion


    private static int inflateBufferSize = 2048;


    public final static int WRITE_ERROR = 2;
    public final static int IO_ERROR = 5;
    public final static int MIN_OCR_TIMEOUT = 10;
    public final static int STATUS_FLAG_PDF = 4096;
    private final static Object OCR_LOCK = new Object();
    private final static Object OCR_PAGE_LOCK = new Object();

    private int fontIndex = -1;





    private int writePage(FileOutputStream stream,LongRef localOptions,GPDFPages parent,GPDFPageInfo pageObj){
        byte[] fileBytes = null;
        String st;
        pageObj.setOffset(localOptions.Value);

        StringBuilder pageObjBuilder = new StringBuilder();
        pageObjBuilder.append(String.format("%s%s",pageObj.toObjStart(), '\n'));
        //dict start
        pageObjBuilder.append(String.format("%s","<<"));
        pageObjBuilder.append(String.format("%s %s%s","/Type","/Page",'\n'));
        pageObjBuilder.append(String.format("%s %s%s","/Parent",parent.toObjRef(),'\n'));

        pageObjBuilder.append(String.format("%s%s","/Resources",'\n'));
        pageObjBuilder.append("<<");
        pageObjBuilder.append(String.format(" %s %s","/ProcSet",GPDFPages.getProcSetArray()));
        pageObjBuilder.append(String.format("%s %s","/ExtGState",pageObj.getExtGState().getIDRefDictionary()));
        pageObjBuilder.append(String.format("%s %s","/XObject",pageObj.getXObject().getIDRefDictionary()));
        if(isOcrReady()){
            if(fontIndex >= 0)
            {
                pageObjBuilder.append(String.format("%s %s","/Font",((GPDFFont) this.objects.get(fontIndex)).getIDRefDictionary()));
            }
        }
        pageObjBuilder.append(String.format("%s%s",">>",'\n'));

        pageObjBuilder.append(String.format("%s %s%s","/MediaBox",getMediaBox(),'\n'));

        pageObjBuilder.append(String.format("%s %s%s","/Contents",toReference(pageObj.getContents()),'\n'));
        //dict end
        pageObjBuilder.append(String.format("%s%s",">>",'\n'));
        pageObjBuilder.append(String.format("%s%s",GPDFObject.toObjEnd(),'\n'));

        fileBytes = pageObjBuilder.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }

        localOptions.Value += fileBytes.length;

        GPDFContents contentObj = pageObj.getContents();
        contentObj.setOffset(localOptions.Value);
        byte[] pageInfoBytes = deflate(contentObj.getStreamBytes());

        String pageInfo = contentObj.toObjStart() + '\n';

        pageInfo += "<<";
        pageInfo += String.format("%s %d%s","/Length",pageInfoBytes.length,'\n');
        pageInfo += String.format("%s %s%s","/Filter","/FlateDecode",'\n');
        pageInfo += String.format("%s%s",">>",'\n');

        pageInfo += String.format(" %s%s","stream","\r\n");

        fileBytes = pageInfo.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }

        localOptions.Value += fileBytes.length;
        try {
            stream.write(pageInfoBytes, 0, pageInfoBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }

        localOptions.Value += pageInfoBytes.length;
        pageInfo = "";
        pageInfo += String.format("%s%s%s%s%s","\r\n","endstream",'\n',GPDFObject.toObjEnd(),'\n');

        fileBytes = pageInfo.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.Value += fileBytes.length;

        GPDFExtGState resourcesObj = pageObj.getExtGState();
        resourcesObj.setOffset(localOptions.Value);

        st = String.format("%s%s",resourcesObj.toObjStart(),'\n');
        st += resourcesObj.getNameValuePairsDictionary();
        st += String.format("%s%s",GPDFObject.toObjEnd(),'\n');
        fileBytes = st.getBytes(StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.Value += fileBytes.length;

        GPDFXObject imageObj=pageObj.getXObject();

        imageObj.setOffset(localOptions.Value);

        StringBuilder streamDescr = new StringBuilder();
        //stream start

        StringBuilder errMessage=new StringBuilder();
        byte[] imageStreamBytes=fileToStreamBytes(imageObj,this.m_fileDir,errMessage);
        if(imageStreamBytes==null){
            return 5;
        }

        streamDescr.append(String.format("%s%s", imageObj.toObjStart(), '\n'));
        //dict start
        streamDescr.append("<<");
        streamDescr.append(String.format(" %s %s%s", "/Type", "/XObject", '\n'));
        streamDescr.append(String.format("%s %s%s", "/Subtype", "/Image", '\n'));
        streamDescr.append(String.format("%s %d%s", "/Width", imageObj.getWidth(), '\n'));
        streamDescr.append(String.format("%s %d%s", "/Height", imageObj.getHeight(), '\n'));

        streamDescr.append(String.format("%s %s%s", "/ColorSpace", imageObj.getColorSpace(), '\n'));

        streamDescr.append(String.format("%s %d%s","/BitsPerComponent", imageObj.getBitsPerComponent(),'\n'));

        streamDescr.append(String.format("%s %s%s", "/Filter", imageObj.getFilter(), '\n'));

        streamDescr.append(String.format("%s %d%s","/Length",imageStreamBytes.length,'\n'));

        if(imageObj.getColorMode()== ColorModeType.BW){
            String decodeParms="";

            streamDescr.append(String.format("%s%s","/DecodeParms",'\n'));
            StringBuilder decodeParmsValue=new StringBuilder();
            decodeParmsValue.append(String.format("%s%s","<<",'\n'));

            decodeParmsValue.append(String.format("%s %d%s","/Predictor",14,'\n'));
            decodeParmsValue.append(String.format("%s %d%s","/Colors",imageObj.getColorComponents(),'\n'));
            decodeParmsValue.append(String.format("%s %d%s","/Columns",imageObj.getWidth(),'\n'));
            decodeParmsValue.append(String.format("%s %d%s","/BitsPerComponent",imageObj.getBitsPerComponent(),'\n'));
            decodeParmsValue.append(String.format("%s%s",">>",'\n'));

            decodeParms = decodeParmsValue.toString();

            streamDescr.append(decodeParms);
        }

        //dict end
        streamDescr.append(String.format("%s%s",">>",'\n'));

        streamDescr.append(String.format(" %s%s", "stream", "\r\n"));

        byte[] image1ByteDescr = streamDescr.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(image1ByteDescr, 0, image1ByteDescr.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.Value+=image1ByteDescr.length;

        try {
            stream.write(imageStreamBytes, 0, imageStreamBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.Value+=imageStreamBytes.length;

        String image1Descr = String.format("%s%s%s%s%s","\r\n","endstream",'\n',GPDFObject.toObjEnd(),'\n');

        byte[] image1Bytes = image1Descr.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(image1Bytes, 0, image1Bytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 2;

        }
        //stream end
        try {
            stream.flush();
            stream.getFD().sync();
        }
        catch(IOException io){
            io.printStackTrace();
        }
        localOptions.Value+=image1Bytes.length;
        return 0;

    }

    static private synchronized byte[] deflate(byte[] dataIn){
        // Deflate until the whole input is compressed; the output may be larger than the input
        ByteArrayOutputStream output = new ByteArrayOutputStream(dataIn.length);
        byte[] localData = new byte[inflateBufferSize];
        Deflater deflater = new Deflater(6);
        deflater.setInput(dataIn);
        deflater.finish();
        while (!deflater.finished()) {
            int bytes = deflater.deflate(localData);
            output.write(localData, 0, bytes);
        }
        deflater.end();
        return output.toByteArray();
    }

    // PNG IEND chunk: zero length, type and CRC
    private static byte[] buildPngEndChunk() {
        byte[] chunk = new byte[12];
        IntRef cursor = new IntRef(0);
        PngCrc.Writer.putInt(0, chunk, cursor);
        int typeOffset = cursor.Value;
        PngCrc.Writer.putInt(1229278788, chunk, cursor);
        new PngCrc().writeCrc(chunk, typeOffset, 0);
        return chunk;
    }

    // PNG signature followed by the IHDR chunk
    private static byte[] buildPngHeaderChunk(int width, int height, int bitDepth, int colorType, int compression,
            int filter, int interlace) {
        byte[] chunk = new byte[33];
        IntRef cursor = new IntRef(0);
        writeHexBytes(chunk, "89504E470D0A1A0A", cursor);
        PngCrc.Writer.putInt(13, chunk, cursor);
        int typeOffset = cursor.Value;
        PngCrc.Writer.putInt(1229472850, chunk, cursor);
        PngCrc.Writer.putInt(width, chunk, cursor);
        PngCrc.Writer.putInt(height, chunk, cursor);
        PngCrc.Writer.putByte(bitDepth, chunk, cursor);
        PngCrc.Writer.putByte(colorType, chunk, cursor);
        PngCrc.Writer.putByte(compression, chunk, cursor);
        PngCrc.Writer.putByte(filter, chunk, cursor);
        PngCrc.Writer.putByte(interlace, chunk, cursor);
        new PngCrc().writeCrc(chunk, typeOffset, 13);
        return chunk;
    }

    static private synchronized byte[] inflate(byte[] dataIn){
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(dataIn);
            ByteArrayOutputStream output = new ByteArrayOutputStream(dataIn.length);
            byte[] buffer = new byte[inflateBufferSize];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                output.write(buffer, 0, count);
            }
            output.close();
            return output.toByteArray();
        }
        catch(Exception ex){
            return null;
        }
        finally {
            inflater.end();
        }
    }

    public void broadcastWarning(int mode, String reason){
        try {
            if(!CloudTransfer.SYNC_MODE){
                MainActivity.showWarning(reason, mode);
            }
            else if(m_appContext != null) {
                Intent i = new Intent("SkanApp.FILTER");
                i.putExtra("COMMAND", 1024);
                i.putExtra("DATA", reason);
                i.putExtra("OCR_STATUS_FLAG", mode);

                LocalBroadcastManager.getInstance(m_appContext.getContext()).sendBroadcast(i);
            }
        }
        catch(Exception ex){
            String message = String.format("broadcastWarning. %s", ex.getMessage());
            Log.e("GPDFDocument", message);

        }
    }

    public String runOcrOnContents(int timeoutSec, int minTimeoutSec, final GPDFContents contentsPage, final String displayName) {

        synchronized (OCR_LOCK) {
            if (timeoutSec < minTimeoutSec) {
                //Timeout too short for OCR - returns an empty string
                return "";
            }
            String result = "";

            m_pageWidth = contentsPage.getPageWidth();
            m_pageHeight = contentsPage.getPageHeight();
            m_cropX = contentsPage.getCropX();
            m_cropY = contentsPage.getCropY();

            ExecutorService executor = Executors.newSingleThreadExecutor();

            long timeout = (long) timeoutSec;

            Callable<String> task = new Callable<String>() {
                @Override
                public String call() {
                    return this.runTask();
                }

                public String runTask() {
                    com.googlecode.tesseract.android.TessBaseAPI api = initOCR();
                    if (api == null) {
                        return "";
                    }
                    ocrApis.put(hashCode(), api);
                    String result = recognizePageText(contentsPage, displayName, api, hashCode());
                    return result;
                }
            };


            Future<String> future = executor.submit(task);

            try {
                result = future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                try {
                    if (ocrApis.containsKey(task.hashCode())) {
                        com.googlecode.tesseract.android.TessBaseAPI api = ocrApis.get(task.hashCode());
                        if (api != null) {
                            api.stop();
                        }
                    }
                } catch (Exception e) {
                    Log.e("PDF", "Timeout. mTessApi.stop() caused exception!!!");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exi) {
                    exi.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            } finally {
                try {
                    future.cancel(true);
                    executor.shutdownNow();

                } catch (Exception e) {
                    Log.e("PDF", e.getMessage());

                }
            }
            return result;

        }
    }

    private String runOcrOnPage(int timeoutSec, int minTimeoutSec, final GPDFPageInfo page, final String imagePath) {

        synchronized (OCR_PAGE_LOCK) {

            if (timeoutSec < minTimeoutSec) {
                //Timeout too short for OCR - returns an empty string
                return "";
            }
            String result = "";

            ExecutorService executor = Executors.newSingleThreadExecutor();

            long timeout = (long) timeoutSec;

            Callable<String> task = new Callable<String>() {
                @Override
                public String call() {
                    return this.runTask();
                }

                public String runTask() {
                    com.googlecode.tesseract.android.TessBaseAPI api = initOCR();
                    if (api == null) {
                        return "";
                    }
                    ocrApis.put(hashCode(), api);
                    String result = recognizePage(page, imagePath, api, hashCode());
                    return result;
                }
            };


            Future<String> future = executor.submit(task);

            try {
                result = future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                try {
                    broadcastWarning(2, String.format("%s %d, %s", MainActivity.getString("ocr_timeout_warning"),
                            page.getPageIndex() + 1, m_docTitle.isEmpty() ? m_displayName : String.format("%s%s", m_docTitle, ".pdf")));
                    if (ocrApis.containsKey(task.hashCode())) {
                        com.googlecode.tesseract.android.TessBaseAPI api = ocrApis.get(task.hashCode());
                        if (api != null) {
                            api.stop();
                        }
                    }
                } catch (Exception e) {
                    Log.e("PDF", "Timeout. mTessApi.stop() caused exception!!!");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exi) {
                    exi.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            } finally {
                try {
                    future.cancel(true);
                    executor.shutdownNow();

                } catch (Exception e) {
                    Log.e("PDF", e.getMessage());

                }
            }
            return result;
        }
    }

    private synchronized int writePageTree(FileOutputStream stream,LongRef localOptions, GPDFPages pages,ICloudTransferCallback cloudContext){
        int ret = 0;

        int kidsCount = pages.getChildCount();
        GPDFObject entry = null;

        for (int i = 0; i < kidsCount; i++) {
            entry = pages.getChild(i);
            if(entry.getTypeId()== 3){
                ret = writePageTree(stream,localOptions,(GPDFPages)entry,cloudContext);
                if (ret != 0) {
                    return ret;
                }
            }

            else if(entry.getTypeId() == 2){
                try {
                    GPDFPageInfo pageObj = (GPDFPageInfo) entry;

                    if (pageObj.getPageIndex() >= m_pageCount) {
                        AppSettings.addDebugLog(String.format("writePagesInOrder. node.getPageCount():%d idx:%d >= mPageCount:%d", pages.getPageCount(), pageObj.getPageIndex(), m_pageCount), true);
                        return 2;
                    }
                    int flags = 4096;
                    if (isOcrReady())
                        flags = 20480;

                    switch (pageObj.getXObject().getColorMode()) {
                        case ColorText:
                        case Color:
                            flags |= 0x10000;
                            break;
                        case GrayScale:
                            flags |= 0x20000;
                            break;
                        case BW:
                            flags |= 0x40000;
                            break;
                        default:
                            break;
                    }

                    if (cloudContext != null)
                        cloudContext.broadcastPDFStatus(flags, String.format("%d/%d", pageObj.getPageIndex() + 1, m_pageCount));

                    if (isOcrReady()) {
                        try {
                            String imagePathName = this.m_fileDir + pageObj.getXObject().getFileName();
                            String textPathName = imagePathName + ".ocr";

                            File imgFile = new File(textPathName);

                            if (imgFile.exists()) {
                                String cachedText = readFileText(imgFile);
                                if (cachedText != null && !cachedText.isEmpty()) {
                                    pageObj.getContents().addOcrText(cachedText);
                                }
                            } else if (MainActivity.OCR_TIMEOUT_SEC >= MIN_OCR_TIMEOUT) {

                                String RecognizedText=runOcrOnPage(MainActivity.OCR_TIMEOUT_SEC,MIN_OCR_TIMEOUT,pageObj,imagePathName);
                                if (RecognizedText != null && !RecognizedText.isEmpty()) {
                                    pageObj.getContents().addOcrText(RecognizedText);
                                }
                                if (!writeTextFile(RecognizedText, imgFile)) {
                                    if (imgFile.exists()) {
                                        imgFile.delete();
                                    }
                                }
                            }
                        } catch (OutOfMemoryError ex) {
                            String message = String.format("writePagesInOrder %s", ex.getMessage());
                            Log.e("PDF", message);
                            AppSettings.addDebugLog(message, true);
                        } catch (Exception ex) {
                            String message = String.format("writePagesInOrder %s", ex.getMessage());
                            Log.e("PDF", message);
                            AppSettings.addDebugLog(message, true);
                        }
                    }

                    ret = writePage(stream, localOptions, pages, (GPDFPageInfo) entry);
                    if (ret != 0) {
                        if (cloudContext != null)
                            cloudContext.broadcastPDFStatus(8192, "");
                        return ret;
                    }
                }catch(Exception ex){
                    String message = String.format("writePagesInOrder page objNumber:%d ex:%s", entry.getObjNumber(),ex.getMessage());
                    Log.e("GPDFDocument", message);
                    AppSettings.addDebugLog(message, true);
                    return 2;

                }
            }
        }
        return ret;
    }


    public static String formatRect(Rect r) {
        return String.format("%d %d %d %d %d %d",1,0,0,1,r.left, r.top);

    }

    public static int scaleToDpi(int crop, int dpi){
        double tmp = crop * dpi;
        tmp /= 72;
        return (int)tmp;
    }

    void fillRect(int dpi_src, int xpix0, int ypix0, int xpix1, int ypix1, PdfRect rect ){

        rect.x0 = xpix0;
        rect.y0 = ypix0;
        rect.x1 = xpix1;
        rect.y1 = ypix1;

        double height = 72 * Math.abs(ypix1 - ypix0)/dpi_src;
        double width = 72 * Math.abs(xpix1 - xpix0)/dpi_src;

        if((height < 2) && (2 < width)){
            //reduce height
            rect.y0 = rect.y1 = (ypix0 + ypix1)/2;

        }


    }

    public static double roundToThousandths(double val) {
        double integer = (double) Math.round(val * 1000);
        double result = integer / 1000;
        if (result == 0.0) {
            return 0.0;
        }
        return result;
    }

    public static void fillRotationMatrix(GPDFWritingDirectionType direction, int xpix0, int ypix0, int xpix1, int ypix1, PdfMatrix matrix){
        double angleInRadians = Math.atan2(ypix0 - ypix1,xpix1 - xpix0);
        matrix.a = Math.cos(angleInRadians);
        matrix.b = Math.sin(angleInRadians);
        matrix.c = -Math.sin(angleInRadians);
        matrix.d = Math.cos(angleInRadians);
        switch(direction){
            case WRITING_DIRECTION_RIGHT_TO_LEFT:
                matrix.a = -matrix.a;
                matrix.b = -matrix.b;
                break;
            default:
                break;
        }

    }

    public static void computeTextPosition(GPDFWritingDirectionType direction,int dpi,int pageHeight, int xpix0, int ypix0, int xpix1, int ypix1, int line_x0, int line_y0, int line_x1, int line_y1,TextPosition position){
        int left;
        int bottom;
        int right;
        int right_top;
        double dpi_factor;
        if(direction== GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT){
            left = xpix1;
            bottom = ypix1;
            right= xpix0;
            right_top = ypix0;
        }
        else{
            left = xpix0;
            bottom = ypix0;
            right= xpix1;
            right_top = ypix1;
        }
        double pointX;
        double pointY;
        double lineLengthSquared = squaredDistance(line_x0,line_y0,line_x1,line_y1);
        if (lineLengthSquared == 0){
            pointX = (double)line_x0;
            pointY = (double)line_y0;
        }
        else{
            int x0_minus_x1=line_x1-line_x0;
            int y0_minus_y1=line_y1-line_y0;

            // projection of the word start onto the baseline
            double factor = ((left - line_x1) * x0_minus_x1 + (bottom - line_y1) * y0_minus_y1)/lineLengthSquared;
            pointX = (double)line_x1 + factor * x0_minus_x1;
            pointY = (double)line_y1 + factor * y0_minus_y1;

        }
        double length = Math.sqrt(squaredDistance(left,bottom,right,right_top ))*72.0;
        dpi_factor = (double)dpi;

        position.x = (pointX*72.0)/dpi_factor;
        position.y = (double)pageHeight - (pointY*72.0)/dpi_factor;

        position.width = length/dpi_factor;

    }

    public static float fitScale(int scW, int scH, int bmW, int bmH) {
        //Always contains a full bitmap
        double xFactor = (double) scW/(double) bmW;
        double yFactor = (double)scH/(double)bmH;
        return (float)Math.min(xFactor,yFactor);
    }

    public static int centerOffset(int scW, int scH, int bmW, int bmH) {
        double xFactor = (double) scW/(double) bmW;
        double yFactor = (double)scH/(double)bmH;
        float factor = (float)Math.min(xFactor,yFactor);
        float off = ((float)scW - (float)bmW * factor) / 2.0f + 0.5f;//0.5 is to emulate round

        return (int)off;
    }
    public static int centerOffsetFloat(int scW, int scH, int bmW, int bmH) {
        float xFactor = (float) scW/(float) bmW;
        float yFactor = (float)scH/(float)bmH;
        float factor = (float)Math.min(xFactor,yFactor);

        float off = ((float)scH - (float)bmH * factor) / 2.0f + 0.5f;//0.5 is to emulate round

        return (int)off;
    }


    /* Global constants */

    private static byte [] bitmapToStreamBytes(GPDFXObject pdfImage, Bitmap bitmap, StringBuilder strbErrorMessages){
        byte [] returnBytes;
        byte [] btxObjStreamBytes;
        int iIDATChkCnt;

        try{
            returnBytes = null;
            /* Compress the bitmap in memory to PNG or JPEG */
            ByteArrayOutputStream base64Stream = new ByteArrayOutputStream();

            bitmap.compress(pdfImage.usePNGPridictor() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100 /* ignored for PNG */, base64Stream);
            btxObjStreamBytes = base64Stream.toByteArray();
            int iStreamLength = btxObjStreamBytes.length;

            /* For PNG streams we need to special parse the full bytes to get the decoded bitmap bytes */
            int iStreamIndex = 0;
            IntRef ibtxObjStreamIndex = new IntRef(iStreamIndex);

            int iPNGSig = 8;
            if (pdfImage.usePNGPridictor() && isPngSignature(btxObjStreamBytes, iPNGSig, ibtxObjStreamIndex)) {
                int iSigEnd = ibtxObjStreamIndex.Value;
                boolean bIEndChunk = false;

                /* Length and label of the first chunk */
                int iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                String strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                /* If this is an IHdr chunk then parse out the image attributes */

                if (strChunkLabel.equalsIgnoreCase("IHDR")){
                    int iImW = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    int iImH = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    pdfImage.setBmpSize(iImW, iImH);
                    /* Write PDF attributes */
                    pdfImage.setBitsPerComponent(readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex));
                    switch (readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex)){
                        case NONE: //GrayScale | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceGray");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                        case CODE_2: //TrueColor | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceRGB");
                            pdfImage.setColorComponents(3);
                            break;
                        }
                        case 3: //Palette
                        {
                            pdfImage.setColorSpace("/Indexed");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                    }
                    int iCompMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);
                    if (iCompMethod == 0){
                        pdfImage.setFilter("/FlateDecode");
                    }
                    int iFilterMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);     // filter method, not used
                    int iIterlaceMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);      // 1 for Adam7 interlace and 0 for None (No interlace)
                    if (iCompMethod != 0 || iIterlaceMethod != 0){
                        /* We return the full 'raw' stream for these cases */
                        return btxObjStreamBytes;
                    }
                }

                /* Skip chunks up to the first IDAT; each chunk has 12 bytes of length, label and CRC besides its data */
                iIDATLen = iIDATLen + 12;
                iIDATChkCnt = iSigEnd + iIDATLen;
                ibtxObjStreamIndex.Value = iIDATChkCnt;
                int iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                while (!strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChkCnt = iIDATChkCnt + iIDATChkLen;
                    ibtxObjStreamIndex.Value = iIDATChkCnt;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                ibtxObjStreamIndex.Value = iIDATChkCnt;

                /* Now we have found the first IDAT chunk. Count the IDAT chunks and add up their lengths */
                int iIDATChunkPos = iIDATChkCnt;
                int iIDATChunks = 0;
                int iIDATTotalLen = 0;
                while (strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChunks++;
                    iIDATTotalLen += iIDATChkLen;
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChunkPos = iIDATChunkPos + iIDATChkLen;
                    ibtxObjStreamIndex.Value = iIDATChunkPos;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                if (strChunkLabel.equalsIgnoreCase("IEND")){
                    bIEndChunk = true;
                }

                if (bIEndChunk){
                    /* Yes - we are at the end */
                    returnBytes = new byte [iIDATTotalLen];
                    ibtxObjStreamIndex.Value = iIDATChkCnt;

                    int iIDATStreamIndex = 0;
                    /* Concatenate the data of all IDATs to one binary buffer */
                    for (int idatLoopIndex = 0; idatLoopIndex < iIDATChunks; idatLoopIndex++){
                        iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        System.arraycopy(btxObjStreamBytes, ibtxObjStreamIndex.Value, returnBytes, iIDATStreamIndex, iIDATLen);
                        ibtxObjStreamIndex.Value += iIDATLen + 4;
                        iIDATStreamIndex += iIDATLen;
                    }
                }
            } else{
                iIDATChkCnt = 0;
            }
        } catch (Exception ex) {
            strbErrorMessages.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage()));
            AppSettings.addDebugLog(String.format("PDF. getXObjectStreamBytes Ex:%s", strbErrorMessages.toString()), true);
            return null;
        }
        /* Not a parsed PNG: return the whole buffer, else the extracted IDAT data */
        if (iIDATChkCnt == 0) return btxObjStreamBytes;
        return returnBytes;
    } //bitmapToStreamBytes

    private static byte [] fileToStreamBytes(GPDFXObject pdfImage, String strFolder, StringBuilder strbErrorMessages){
        String strFilePath = strFolder + pdfImage.getFileName();
        File frOrigin = new File(strFilePath);
        byte [] returnBytes = null;
        BufferedInputStream sfOriginStream = null;
        try{
            if (!frOrigin.exists()){
                String strErrorMessage = "File not found: %s";
                strbErrorMessages.append(String.format(strErrorMessage, strFilePath));
                return null;
            }
            byte[] btxObjStreamBytes = new byte[(int)frOrigin.length()];
            sfOriginStream = new BufferedInputStream(new FileInputStream(frOrigin));
            sfOriginStream.read(btxObjStreamBytes, 0, btxObjStreamBytes.length);
            sfOriginStream.close();

            IntRef ibtxObjStreamIndex = new IntRef(0);
            int iStreamLength = btxObjStreamBytes.length;
            int iIDATChkCnt;

            int iPNGSig = 8;
            /* Only black and white pages are parsed as PNG */
            if (pdfImage.getColorMode() == ColorModeType.BW && isPngSignature(btxObjStreamBytes, iPNGSig, ibtxObjStreamIndex)) {
                int iSigEnd = ibtxObjStreamIndex.Value;
                boolean bIEndChunk = false;

                /* Length and label of the first chunk */
                int iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                String strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);

                if (strChunkLabel.equalsIgnoreCase("IHDR")){
                    int iImW = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    int iImH = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    pdfImage.setBmpSize(iImW, iImH);
                    pdfImage.setBitsPerComponent(readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex));
                    switch (readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex)){
                        case NONE: //GrayScale | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceGray");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                        case CODE_2: //TrueColor | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceRGB");
                            pdfImage.setColorComponents(3);
                            break;
                        }
                        case 3: //Palette
                        {
                            pdfImage.setColorSpace("/Indexed");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                    }
                    int iCompMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);
                    if (iCompMethod == 0){
                        pdfImage.setFilter("/FlateDecode");
                    }
                    int iFilterMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);     // filter method, not used
                    int iIterlaceMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);      // 1 for Adam7 interlace and 0 for None (No interlace)
                    if (iCompMethod != 0 || iIterlaceMethod != 0){
                        /* We return the full 'raw' stream for these cases */
                        return btxObjStreamBytes;
                    }
                }

                /* Skip chunks up to the first IDAT; each chunk has 12 bytes of length, label and CRC besides its data */
                iIDATLen = iIDATLen + 12;
                iIDATChkCnt = iSigEnd + iIDATLen;
                ibtxObjStreamIndex.Value = iIDATChkCnt;
                int iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                while (!strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChkCnt = iIDATChkCnt + iIDATChkLen;
                    ibtxObjStreamIndex.Value = iIDATChkCnt;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                ibtxObjStreamIndex.Value = iIDATChkCnt;

                /* Count the IDAT chunks and add up their lengths */
                int iIDATChunkPos = iIDATChkCnt;
                int iIDATChunks = 0;
                int iIDATTotalLen = 0;
                while (strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChunks++;
                    iIDATTotalLen += iIDATChkLen;
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChunkPos = iIDATChunkPos + iIDATChkLen;
                    ibtxObjStreamIndex.Value = iIDATChunkPos;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                if (strChunkLabel.equalsIgnoreCase("IEND")){
                    bIEndChunk = true;
                }

                if (bIEndChunk){
                    returnBytes = new byte [iIDATTotalLen];
                    ibtxObjStreamIndex.Value = iIDATChkCnt;

                    int iIDATStreamIndex = 0;
                    /* Concatenate the data of all IDATs to one binary buffer */
                    for (int idatLoopIndex = 0; idatLoopIndex < iIDATChunks; idatLoopIndex++){
                        iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        System.arraycopy(btxObjStreamBytes, ibtxObjStreamIndex.Value, returnBytes, iIDATStreamIndex, iIDATLen);
                        ibtxObjStreamIndex.Value += iIDATLen + 4;
                        iIDATStreamIndex += iIDATLen;
                    }
                }
            } else{
                iIDATChkCnt = 0;
            }
            /* Not a parsed PNG: return the whole buffer, else the extracted IDAT data */
            if (iIDATChkCnt != 0) return returnBytes;
            return btxObjStreamBytes;
        } catch (FileNotFoundException fnfEx){
            String strErrorMessage = fnfEx.getMessage();
            strbErrorMessages.append(strErrorMessage);
            return null;
        } catch (Exception ex){
            strbErrorMessages.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage()));
            /* Remove the unreadable file */
            try{
                if (frOrigin.exists()){
                    frOrigin.delete();
                }
            } catch (Exception delEx){
                strbErrorMessages.append(String.format(" %s", delEx.getMessage()));
            } finally {
                AppSettings.addDebugLog(String.format("PDF. getXObjectStreamBytes Ex:%s", strbErrorMessages.toString()), true);
            }
            return null;
        } finally {
            if(sfOriginStream != null){
                try{
                    sfOriginStream.close();
                } catch (IOException iex) { /*nothing*/}
            }
        }
    } //fileToStreamBytes

    /* Utility bytearray functions below */
    private static byte [] readFileBytes(String strFilePath, StringBuilder strbErrorMessages){
        /* Open a file stream and read into the buffer the whole file */
        File frOrigin;
        BufferedInputStream sfOriginStream = null;
        try{
            frOrigin = new File(strFilePath);
            if (!frOrigin.exists()){
                String strErrorMessage = "File not found: %s";
                strbErrorMessages.append(String.format(strErrorMessage, strFilePath));
                return null;
            } else{
                byte[] byteSDCardSrcFileBytes = new byte[(int)frOrigin.length()];
                sfOriginStream = new BufferedInputStream(new FileInputStream(frOrigin));
                sfOriginStream.read(byteSDCardSrcFileBytes, 0, byteSDCardSrcFileBytes.length);
                sfOriginStream.close();
                return byteSDCardSrcFileBytes;
            } //else -> if (!frOrigin.exists())
        } catch (FileNotFoundException fnfEx){
            String strErrorMessage = fnfEx.getMessage();
            strbErrorMessages.append(strErrorMessage);
        } catch (Exception ex){
            /* Other read errors just give null */
        } finally {
            if(sfOriginStream != null){
                try{
                    sfOriginStream.close();
                } catch (IOException iex) { /*nothing*/}
            } //if(sfOriginStream != null)
        } //try{frOrigin...
        return null;
    } //readFileBytes

    /* We translate the byte array to hex and see if it matches the string below (signature of a png stream) - 89504E470D0A1A0A */
    public static boolean isPngSignature(byte [] byImage, int iLength, IntRef iStreamIndex){
        StringBuilder strHexSB = new StringBuilder();
        for (int i = 0; i < iLength; i++){
            strHexSB.append(String.format("%02X", byImage[iStreamIndex.Value++]));
        } //Read grp of bytes
        String strHexOut = strHexSB.toString();
        if (strHexOut.equalsIgnoreCase("89504E470D0A1A0A")){
            return true;
        } else{
            return false;
        } //if (strHex.equalsIgnoreCase("89504E470D0A1A0A"))
    }//isPNGSignature

    public static void writeHexBytes(byte [] byBuffer, String strHex, IntRef iStreamIndex){
        /* Convert the hex string to an int and then send it out as a writebyte */
        for (int i = 0; i < strHex.length(); i+=2){
            String strByteHex = String.format("%s%s", strHex.charAt(i), strHex.charAt(i+1));
            int iByteInt = Integer.parseInt(strByteHex, 16);
            /* Write out the byte */
            byBuffer[iStreamIndex.Value++] = (byte)(iByteInt & 0xFF);
        } //Read grp of bytes
    } //writeHexBytes

    public static int readHexInt(byte [] btxStreamBytes, int iBytes, IntRef ibtxObjStreamIndex){
        StringBuilder sbHex = new StringBuilder();
        for (int i = 0; i < iBytes; i++){
            sbHex.append(String.format("%02X", btxStreamBytes[ibtxObjStreamIndex.Value++]));
        } //Read grp of bytes
        String strHex = sbHex.toString();
        return Integer.parseInt(strHex, 16);
    } //readHexInt
    public static String readAsciiString(byte [] btxStreamBytes, int iBytes, IntRef ibtxObjStreamIndex){
        StringBuilder sbAscii = new StringBuilder();
        for (int i = 0; i < iBytes; i++){
            sbAscii.append(String.format("%s", (char)btxStreamBytes[ibtxObjStreamIndex.Value++]));
        } //Read grp of bytes
        return sbAscii.toString();
    } //readAsciiString

    public int generatePdf(ICloudTransferCallback callback) {
        synchronized (FILE_LOCK) {
            m_pageCount = readPageCountFromFile(m_filePath);
            if (m_pageCount < 1) {
                AppSettings.addDebugLog(String.format("generatePdf. invalid mPageCount:%d in %s", m_pageCount, m_filePath), true);
                return 10;
            }
            FileReader readIn = null;
            BufferedReader read = null;
            FileOutputStream writeOut = null;
            try {
                readIn = new FileReader(m_filePath);
                read = new BufferedReader(readIn);
                File tempFile = new File(m_workPath);
                writeOut = new FileOutputStream(tempFile);

                String line = read.readLine();
                if (!parseMetadata(line)) {
                    return 10;
                }

                LongRef options = new LongRef(0L);
                int result = writeHeader(writeOut, options);
                if (result != 0) return result;
                result = writeInfoDictionary(writeOut, options);
                if (result != 0) return result;
                if (isOcrReady()) {
                    result = writeOcrResources(writeOut, options);
                    if (result != 0) return result;
                }
                result = writeCatalog(writeOut, options);
                if (result != 0) return result;
                final GPDFPages pdfTreeRoot = (GPDFPages) objects.get(pagesIndex);

                pdfTreeRoot.setOffset(options.Value);

                int countPage = 0;
                while ((line = read.readLine()) != null) {
                    if (line != null && !line.isEmpty()) {
                        GPDFPageInfo page = parsePage(countPage, line);
                        if (null != page) {
                            if (pdfTreeRoot.addChild(page, false)) {
                                ++countPage;
                            }
                        }
                    }
                }

                if (pdfTreeRoot.getPageCount() != m_pageCount) {
                    AppSettings.addDebugLog(String.format("generatePdf. mPageCount:%d != pdfTreeRoot.getPageCount():%d", m_pageCount, pdfTreeRoot.getPageCount()), true);
                    return 10;
                }
                result = writePagesNode(writeOut, options, pdfTreeRoot);
                if (result != 0) return result;
                result = writePageTree(writeOut, options, pdfTreeRoot, callback);
                if (result != 0) return result;
                result = writeXrefAndTrailer(writeOut, options, pdfTreeRoot);
                if (result != 0) return result;
                cleanupTempFiles();
                File targetFile = new File(m_pdfPath);
                if (!targetFile.exists() && !targetFile.createNewFile()) {
                    return 7;
                }
                tempFile = new File(m_workPath);
                if (AppSettings.copyFile2(tempFile, targetFile)) {
                    tempFile.delete();
                } else {
                    return 7;
                }
                if (null != callback) {
                    callback.broadcastPDFStatus(8192, "");
                }
                return 0;
            }
            catch (Exception ex) {
                String message = String.format("generatePdf. Ex:%s", ex.getMessage());
                Log.e("GPDFDocument", message);
                AppSettings.addDebugLog(message, true);
                return 2;
            }
            finally {
                if (read != null) {
                    try {
                        read.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (readIn != null) {
                    try {
                        readIn.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        Log.e("GPDFDocument", String.format("generatePdf. IOEx:%s Path:%s", ex.getMessage(), m_workPath));
                    }
                }
                if (writeOut != null) {
                    try {
                        writeOut.flush();
                        writeOut.getFD().sync();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        writeOut.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static long usedMemory() {
        long value = -1L;
        try {
            Runtime runtime = Runtime.getRuntime();
            long freeMem = runtime.freeMemory();
            value = runtime.totalMemory() - freeMem;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }









    private int writeHeader(FileOutputStream output, LongRef options) {
        int result = 0;
        try {
            String header = String.format("%s%s", "%PDF-1.4", Character.valueOf('\n'));
            byte buffer[] = header.getBytes(StandardCharsets.US_ASCII);
            // High-bit bytes mark the file as binary
            byte magic[] = new byte[]{(byte)0x80, (byte)0x81, (byte)0x82, (byte)0x83};

            output.write(buffer, 0, buffer.length);
            output.write(magic, 0, magic.length);

            output.flush();
            output.getFD().sync();

            options.Value += (buffer.length + magic.length);
        }
        catch (IOException ex) {
            result = 1;
            ex.printStackTrace();
        }

        return result;
    }

    private int writeCatalog(FileOutputStream output, LongRef options) {
        int result = 0;

        GPDFCatalog catalog = null;
        try {
            catalog = new GPDFCatalog(5, context, 0, options.Value);
            objects.add(catalog);
            rootIndex = objects.size() - 1;

            final GPDFPages mRootNode = new GPDFPages(0, context, 0, 0L);
            objects.add(mRootNode);
            pagesIndex = objects.size() - 1;

            String header = String.format("%s%s", catalog.toObjStart(), Character.valueOf('\n'));
            String catalogString = "<<"
                    + String.format(" %s %s%s", "/Type", "/Catalog", Character.valueOf('\n'))
                    + String.format("%s %s%s", "/Pages", mRootNode.toObjRef(), Character.valueOf('\n'))
                    + String.format("%s%s", ">>", Character.valueOf('\n'))
                    + String.format("%s%s", GPDFObject.toObjEnd(), Character.valueOf('\n'));

            byte buffer[] = (header + catalogString).getBytes(StandardCharsets.US_ASCII);

            output.write(buffer, 0, buffer.length);

            options.Value += buffer.length;

            output.flush();
            output.getFD().sync();
        }
        catch (IOException ex) {
            result = 2;
            ex.printStackTrace();
        }
        return result;
    }



	









	/**
	 * Objects in the order they were added; rootIndex, infoIndex and fontIndex index into this
	 * list.
	 */
	// index of root object
	// index of info dictionary
	// index of font subset object

	private static int writeFontObjects(final FileOutputStream output, final LongRef opts, IntRef cursor,
			final ArrayList<GPDFObject> objects, final String bp) {
		final GPDFFont page = new GPDFFont(cursor, 0, opts.Value);
		objects.add(page);
		try {
			String pageStr = String.format("%s%s", page.toObjStart(), '\n')
				+ page.getNameValuePairsDictionary()
				+ String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytes = pageStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			output.flush();
			output.getFD().sync();
			final GPDFFontType2 res = page.getDescendantFont();
			res.setOffset(opts.Value);
			String resStr = String.format("%s%s", res.toObjStart(), '\n') + res.getNameValuePairsDictionary() + String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytesRes = resStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesRes, 0, bytesRes.length);
			opts.Value += bytesRes.length;
			output.flush();
			output.getFD().sync();
			objects.add(res);
			final GPDFToUnicode cont = page.getToUnicode();
			cont.setOffset(opts.Value);
			String str = String.format("%s%s", cont.toObjStart(), '\n');
			final String text = cont.getStream();
			String contStr = str
				+ "<<"
				+ String.format(" %s %d%s", "/Length", text.length(), '\n')
				+ String.format("%s%s", ">>", '\n')
				+ String.format("%s%s", "stream", "\r\n")
				+ text
				+ String.format("%s%s%s", "\r\n", "endstream", '\n')
				+ String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytesCont = contStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesCont, 0, bytesCont.length);
			opts.Value += bytesCont.length;
			output.flush();
			output.getFD().sync();
			objects.add(cont);

			GPDFCid2GidMap filter = res.getCid2GidMap();
			filter.setOffset(opts.Value);
	    String filterStr;
	    StringBuilder stringBuilder = new StringBuilder();
			byte[] fontData = filter.getStreamData();
			if (fontData == null)
				return NONE;
			filterStr = stringBuilder.append(String.format("%s%s", filter.toObjStart(), '\n')).append("<<")
				.append(String.format("%s %s%s", "/Filter", filter.getFilterName(), '\n'))
				.append(String.format(" %s %d%s", "/Length",fontData.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFilter = filterStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFilter, 0, bytesFilter.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += bytesFilter.length;
			try {
				output.write(fontData, 0, fontData.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += fontData.length;
			String strend = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', GPDFObject.toObjEnd(), '\n');
			byte[] bytesend = strend.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesend, 0, bytesend.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.Value += bytesend.length;
			objects.add(filter);
			
			final GPDFFontDescriptor fontDesc = res.getFontDescriptor();
			fontDesc.setOffset(opts.Value);
	    String fontDescStr = String.format("%s%s", fontDesc.toObjStart(), '\n') + fontDesc.getNameValuePairsDictionary() + String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytesFontDesc = fontDescStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesFontDesc, 0, bytesFontDesc.length);
			opts.Value += bytesFontDesc.length;
			output.flush();
			output.getFD().sync();
			objects.add(fontDesc);
			final GPDFFontFile font = fontDesc.getFontFile();
			font.setOffset(opts.Value);
	    StringBuilder stringBuilder1 = new StringBuilder();
	    StringBuilder stringBuilder2 = new StringBuilder();
			byte[] fontContents = readFileBytes(bp + "tessdata" + File.separator + "pdf.ttf", stringBuilder2);
			if (fontContents == null)
				return CODE_11;
			String fontStr = stringBuilder1.append(String.format("%s%s", font.toObjStart(), '\n'))
				.append(String.format("%s%s", "<<", '\n'))
				.append(String.format("%s %d%s", "/Length", fontContents.length, '\n'))
				.append(String.format("%s %d%s", "/Length1", fontContents.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFont = fontStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFont, 0, bytesFont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += bytesFont.length;
			try {
				output.write(fontContents, 0, fontContents.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += fontContents.length;

			output.flush();
			output.getFD().sync();

			final String strendfont = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', GPDFObject.toObjEnd(), '\n');
			final byte[] bytesendfont = strendfont.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesendfont, 0, bytesendfont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.Value += bytesendfont.length;
			objects.add(font);
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	private int writeOcrResources(final FileOutputStream output, final LongRef opts) {
		final GPDFFont page = new GPDFFont(context, 0, opts.Value);
		objects.add(page);
		fontIndex = objects.size() - 1;
		try {
			String pageStr = String.format("%s%s", page.toObjStart(), '\n')
				+ page.getNameValuePairsDictionary()
				+ String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytesPage;
			bytesPage = pageStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesPage, 0, bytesPage.length);
			opts.Value += bytesPage.length;
			output.flush();
			output.getFD().sync();
			final GPDFFontType2 res = page.getDescendantFont();
			res.setOffset(opts.Value);
			final String resStr = String.format("%s%s", res.toObjStart(), '\n')
				+ res.getNameValuePairsDictionary()
				+ String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytesRes = resStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesRes, 0, bytesRes.length);
			opts.Value += bytesRes.length;
			output.flush();
			output.getFD().sync();
			final GPDFToUnicode cont = page.getToUnicode();
			cont.setOffset(opts.Value);
			String contentStr = String.format("%s%s", cont.toObjStart(), '\n');
			final String text = cont.getStream();
			contentStr += "<<"
				+ String.format(" %s %d%s", "/Length", text.length(), '\n')
				+ String.format("%s%s", ">>", '\n')
				+ String.format("%s%s", "stream", "\r\n")
				+ text
				+ String.format("%s%s%s", "\r\n", "endstream", '\n')
				+ String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytescontentStr = contentStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytescontentStr, 0, bytescontentStr.length);
			opts.Value += bytescontentStr.length;
			output.flush();
			output.getFD().sync();
			final GPDFCid2GidMap filter = res.getCid2GidMap();
			filter.setOffset(opts.Value);
	    StringBuilder stringBuilder = new StringBuilder();
			byte[] fontData = filter.getStreamData();
			if (fontData == null)
				return NONE;
			String filterStr = stringBuilder.append(String.format("%s%s", filter.toObjStart(), '\n')).append("<<")
				.append(String.format("%s %s%s", "/Filter", filter.getFilterName(), '\n'))
				.append(String.format(" %s %d%s", "/Length", fontData.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFilter = filterStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFilter, 0, bytesFilter.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += bytesFilter.length;
			try {
				output.write(fontData, 0, fontData.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += fontData.length;
			String strend = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', GPDFObject.toObjEnd(), '\n');
			byte[] bytesend = strend.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesend, 0, bytesend.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.Value += bytesend.length;
			final GPDFFontDescriptor fontDesc = res.getFontDescriptor();
			fontDesc.setOffset(opts.Value);
			String fontDescStr = String.format("%s%s", fontDesc.toObjStart(), '\n')
				+ fontDesc.getNameValuePairsDictionary()
				+ String.format("%s%s", GPDFObject.toObjEnd(), '\n');
			byte[] bytesFontDesc = fontDescStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesFontDesc, 0, bytesFontDesc.length);
			opts.Value += bytesFontDesc.length;
			output.flush();
			output.getFD().sync();
			final GPDFFontFile font = fontDesc.getFontFile();
			font.setOffset(opts.Value);
	    StringBuilder stringBuilder1 = new StringBuilder();
	    StringBuilder stringBuilder2 = new StringBuilder();
			byte[] fontContents = readFileBytes(m_appDirPath + "tessdata" + File.separator + "pdf.ttf", stringBuilder2);
			if (fontContents == null)
				return CODE_11;
			String fontStr = stringBuilder1.append(String.format("%s%s", font.toObjStart(), '\n'))
				.append(String.format("%s%s", "<<", '\n'))
				.append(String.format("%s %d%s", "/Length", fontContents.length, '\n'))
				.append(String.format("%s %d%s", "/Length1", fontContents.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFont = fontStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFont, 0, bytesFont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += bytesFont.length;
			try {
				output.write(fontContents, 0, fontContents.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.Value += fontContents.length;
			output.flush();
			output.getFD().sync();
			String strendfont = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', GPDFObject.toObjEnd(), '\n');
			byte[] bytesendfont = strendfont.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesendfont, 0, bytesendfont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.Value += bytesendfont.length;
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	private int writeInfoDictionary(final FileOutputStream output, final LongRef opts) {
		final GPDFInfo info = new GPDFInfo(context, 0, opts.Value);
		// Null or empty keywords leave the object's own default in place.
		if (m_keywords != null && !m_keywords.isEmpty()) {
			info.setKeywords(m_keywords);
		}
		objects.add(info);
		infoIndex = objects.size() - 1;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s%s%s", '\n', info.toObjStart(), '\n'))
				.append("<<")
				.append(String.format(" %s (", "/Creator"));
			byte[] bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			byte[] bytecreator = info.getKeywordsUnicodeBytes();
			output.write(bytecreator, 0, bytecreator.length);
			opts.Value += bytecreator.length;
			sb = new StringBuilder();
			sb.append(String.format(")%s", '\n'));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			sb = new StringBuilder();
			sb.append(String.format("%s %s%s", "/CreationDate", info.getCreationDate(), '\n'))
				.append(String.format(" %s (", "/Producer"));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			final byte[] byteProducer = info.getProducerUnicodeBytes();
			output.write(byteProducer, 0, byteProducer.length);
			opts.Value += byteProducer.length;
			sb = new StringBuilder();
			sb.append(String.format(")%s", '\n'));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			sb = new StringBuilder();
			if (info.hasKeywords()) {
				sb.append(String.format("%s (", "/Keywords"));
				bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
				output.write(bytes, 0, bytes.length);
				opts.Value += bytes.length;
				final byte[] bytesKeywords = info.getKeywordsUnicodeBytes();
				output.write(bytesKeywords, 0, bytesKeywords.length);
				opts.Value += bytesKeywords.length;
				sb = new StringBuilder();
				sb.append(String.format(")%s", '\n'));
				bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
				output.write(bytes, 0, bytes.length);
				opts.Value += bytes.length;
				sb = new StringBuilder();
			}
			sb.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", GPDFObject.toObjEnd(), '\n'));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			output.flush();
			output.getFD().sync();
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	/**
	 * Counts this node plus, for each type-2 child, GPDFPageInfo.getObjectCount() entries, recursing
	 * into type-3 children. Any other type counts as 0.
	 */
	private int countPages(final GPDFPages ref) {
		if (ref.getTypeId() != 3)
			return NONE;
		int n = 1;
		for (int j = 0, pages = ref.getChildCount(); j < pages; ++j) {
			final GPDFObject entry = ref.getChild(j);
			if (entry.getTypeId() == 2) {
				n += GPDFPageInfo.getObjectCount();
				continue;
			}
			if (entry.getTypeId() != 3)
				continue;
			n += countPages((GPDFPages) entry);
		}
		return n;
	}

	private int countObjects(final GPDFObject entry) {
		int n = 1;
		for (int j = 0, kids = entry.getChildCount(); j < kids; ++j) {
			n += countObjects(entry.getChild(j));
		}
		return n;
	}

	private static int writeXrefEntry(final FileOutputStream output, final LongRef opts, final GPDFObject entry) {
		try {
			String entryStr = String.format("%010d %05d n%s", entry.getOffset(), entry.getGenNumber(), "\r\n");
			byte[] bytes = entryStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			for (int j = 0, size = entry.getChildCount(); j < size; ++j) {
				writeXrefEntry(output, opts, entry.getChild(j));
			}
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	private static int writeXrefTreeEntries(final FileOutputStream output, final LongRef opts, final GPDFPages ref) {
		if (ref.getTypeId() != 3)
			return NONE;
		try {
			String ststr = String.format("%010d %05d n%s", ref.getOffset(), ref.getGenNumber(), "\r\n");
			byte[] bytes = ststr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			for (int j = 0, size = ref.getChildCount(); j < size; ++j) {
				final GPDFObject entry = ref.getChild(j);
				if (entry.getTypeId() != 3)
					return NONE;
				writeXrefTreeEntries(output, opts, (GPDFPages) entry);
			}
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	private static int writeXrefLeafEntries(final FileOutputStream output, final LongRef opts, final GPDFPages ref, final int j, final int size) {
		byte[] bytes;
		for (int i = j; i < j + size; ++i) {
			try {
				final GPDFObject entry = ref.getChild(i);
				if (entry.getTypeId() == 2) {
					final GPDFPageInfo kid = (GPDFPageInfo) entry;
					String kidstr = String.format("%010d %05d n%s", kid.getOffset(), kid.getGenNumber(), "\r\n");
					bytes = kidstr.getBytes(StandardCharsets.US_ASCII);
					output.write(bytes, 0, bytes.length);
					opts.Value += bytes.length;
					byte[] kidflatstr = String.format("%010d %05d n%s", kid.getContents().getOffset(), kid.getContents().getGenNumber(), "\r\n").getBytes(StandardCharsets.US_ASCII);
					output.write(kidflatstr, 0, kidflatstr.length);
					opts.Value += kidflatstr.length;
					byte[] kidfontstr = String.format("%010d %05d n%s", kid.getExtGState().getOffset(), kid.getExtGState().getGenNumber(), "\r\n").getBytes(StandardCharsets.US_ASCII);
					output.write(kidfontstr, 0, kidfontstr.length);
					opts.Value += kidfontstr.length;
					byte[] kidtxtstr = String.format("%010d %05d n%s", kid.getXObject().getOffset(), kid.getXObject().getGenNumber(), "\r\n").getBytes(StandardCharsets.US_ASCII);
					output.write(kidtxtstr, 0, kidtxtstr.length);
					opts.Value += kidtxtstr.length;
				} else if (entry.getTypeId() == 3) {
					final GPDFPages pages = (GPDFPages) entry;
					writeXrefLeafEntries(output, opts, pages, j, size);
				}
			} catch (IOException ex) {
				return CODE_2;
			}
		}
		return NONE;
	}

	private int writeXrefAndTrailer(final FileOutputStream output, final LongRef opts, final GPDFPages pages) {
		byte[] bytes;
		try {
			final long xref = opts.Value;
			GPDFFont font = null;
			int size = countPages(pages) + 3;
			if (fontIndex != -1) {
				font = (GPDFFont) objects.get(fontIndex);
				size += countObjects(font);
			}
			String str = String.format("%s%s%d %d%s", "xref", '\n', 0, size, "\r\n");
			bytes = str.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			String xrefstr = String.format("%010d %05d f%s", 0, 65535, "\r\n");
			bytes = xrefstr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			final GPDFObject info = objects.get(infoIndex);
			byte[] entryinfostr = String.format("%010d %05d n%s", info.getOffset(), info.getGenNumber(), "\r\n").getBytes(StandardCharsets.US_ASCII);
			output.write(entryinfostr, 0, entryinfostr.length);
			opts.Value += entryinfostr.length;
			if (font != null) {
				writeXrefEntry(output, opts, font);
			}
			final GPDFObject root = objects.get(rootIndex);
			byte[] entryrootstr = String.format("%010d %05d n%s", root.getOffset(), root.getGenNumber(), "\r\n").getBytes(StandardCharsets.US_ASCII);
			output.write(entryrootstr, 0, entryrootstr.length);
			opts.Value += entryrootstr.length;
			writeXrefTreeEntries(output, opts, pages);
			writeXrefLeafEntries(output, opts, pages, 0, pages.getChildCount());
			String s = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", size, '\n', "/Info", objects.get(infoIndex).toObjRef(), '\n', "/Root", objects.get(rootIndex).toObjRef(), '\n', ">>", '\n');
			bytes = s.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.Value += bytes.length;
			final byte[] eofstr = String.format("%s%s%d%s%s", "startxref", '\n', xref, '\n', "%%EOF").getBytes(StandardCharsets.US_ASCII);
			output.write(eofstr, 0, eofstr.length);
			opts.Value += eofstr.length;
			output.flush();
			output.getFD().sync();
		} catch (IOException ex) {
			ex.printStackTrace();
			return CODE_2;
		}
		return NONE;
	}

    public static final int KIND_5                  = 5;


    // Writes the cross-reference table, the trailer and the startxref marker.
    private int writeXrefTable(FileOutputStream outputStream, LongRef settings, GPDFPages pages, int index, int pageCacheSize) {
        try {
            int firstCount = pages.getObjNumber() + 1;
            boolean eqLoc = pages.getObjNumber() + 1 != pages.getChild(index).getObjNumber();

            long xrefOffset = settings.Value;
            // For example, pages object 5, object count 4 and cache size 3 give 5 + 1 + 12 = 18.
            int objectsLength = pages.getObjNumber() + 1 + GPDFPageInfo.getObjectCount() * pageCacheSize;
            // The trailer /Size is one more than the highest object number, which lies past the gap
            // when the table has two subsections.
            int size = eqLoc ? pages.getChild(index).getObjNumber() + GPDFPageInfo.getObjectCount() * pageCacheSize : objectsLength;
            String xrefText = String.format("%s%s%d %d%s", "xref", '\n', 0, (eqLoc ? firstCount : objectsLength), "\r\n");
            byte[] xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.Value += xBuffer.length;

            String xrefFreeText = String.format("%010d %05d f%s", 0, 65535, "\r\n");
            xBuffer = xrefFreeText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.Value += xBuffer.length;

            if (infoIndex > -1) {
                GPDFObject infoXref = objects.get(infoIndex);
                xrefText = String.format("%010d %05d n%s", infoXref.getOffset(), infoXref.getGenNumber(), "\r\n");

                xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

                outputStream.write(xBuffer, 0, xBuffer.length);
                settings.Value += xBuffer.length;
            }

            int curIndex = infoIndex > -1 ? infoIndex + 1 : 0;
            for (; curIndex < rootIndex; curIndex++) {
                GPDFObject xrefEntry = objects.get(curIndex);

                xrefText = String.format("%010d %05d n%s", xrefEntry.getOffset(), xrefEntry.getGenNumber(), "\r\n");

                xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

                outputStream.write(xBuffer, 0, xBuffer.length);
                settings.Value += xBuffer.length;
            }

            GPDFObject rootEntry = objects.get(rootIndex);
            xrefText = String.format("%010d %05d n%s", rootEntry.getOffset(), rootEntry.getGenNumber(), "\r\n");

            xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.Value += xBuffer.length;
            
            writeXrefTreeEntries(outputStream, settings, pages);

            if (eqLoc) {
                xrefText = String.format("%d %d%s", pages.getChild(index).getObjNumber(), objectsLength - firstCount, "\r\n");

                xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

                outputStream.write(xBuffer, 0, xBuffer.length);
                settings.Value += xBuffer.length;
            }

            writeXrefLeafEntries(outputStream, settings, pages, index, pageCacheSize);

            if (infoIndex < 0) {
                xrefText = String.format("%s%s%s %s %d%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", size, '\n', "/Root", objects.get(rootIndex).toObjRef(), '\n', ">>", '\n');
            } else {
                xrefText = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", size, '\n', "/Info", objects.get(infoIndex).toObjRef(), '\n', "/Root", objects.get(rootIndex).toObjRef(), '\n', ">>", '\n');
            }
            xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.Value += xBuffer.length;

            xrefText = String.format("%s%s%d%s%s", "startxref", '\n', xrefOffset, '\n', "%%EOF");
            xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.Value += xBuffer.length;

            outputStream.flush();
            outputStream.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
            
        }
        return 0;
    }

    private boolean cleanupTempFiles() {
        synchronized (PAGE_LOCK) {
            try {
                GPDFPages loadedPagesObj = (GPDFPages) objects.get(pagesIndex);
                int totalPages = loadedPagesObj.getChildCount();
                for (int i = 0; i < totalPages; i++) {
                    GPDFObject xrefEntry = loadedPagesObj.getChild(i);
                    if (xrefEntry.getTypeId() == 2) {
                        String tempInputFileName = m_fileDir + ((GPDFPageInfo) xrefEntry).getFileName();
                        String temOutFileName = tempInputFileName + ".ocr";

                        File outFile = new File(tempInputFileName);
                        if (outFile.exists()) {
                            outFile.delete();
                        }

                        outFile = new File(temOutFileName);
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                    }
                }

                synchronized (FILE_LOCK) {
                    File tempFileObj = new File(m_filePath);
                    if (tempFileObj.exists()) {
                        tempFileObj.delete();
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static long squaredDistance(int x1, int y1, int x2, int y2) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;

        return deltaX * deltaX + deltaY * deltaY;
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isPdfWhitespace(char ch) {
        switch (ch) {
            case '\0':
            case '\t':
            case '\n':
            case '\f':
            case '\r':
            case ' ':
                return true;
            default:
                return false;
        }
    }

    private String recognizePage(GPDFPageInfo page, String imageJpegFile, TessBaseAPI apiAux, int level) {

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

                GPDFXObject pdfImage = page.getXObject();

                if (jpegFile.exists()) {

                    image = ReadFile.readFile(jpegFile);

                    if (image != null) {

                        image.getWidth();
                        image.getHeight();

                        ColorModeType colorModeType = pdfImage.getColorMode();
                        if (colorModeType != ColorModeType.BW) {

                            scaled = Scale.scaleWithoutSharpening(image, 1.0f);

                            gray = Convert.convertTo8(scaled);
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

                        int imageWidth = source == null ? image.getWidth() : source.getWidth();
                        int imageHeight = source == null ? image.getHeight() : source.getHeight();

                        pdfImage.setBmpSize(imageWidth, imageHeight);

                        float scale = fitScale(m_pageWidth, m_pageHeight, imageWidth, imageHeight);
                        float offsetX = centerOffset(m_pageWidth, m_pageHeight, imageWidth, imageHeight);
                        float offsetY = centerOffsetFloat(m_pageWidth, m_pageHeight, imageWidth, imageHeight);

                        page.getContents().setPdfPageBmpParams(m_pageWidth, m_pageHeight, (int) offsetX, (int) offsetY, scale, imageWidth, imageHeight);

                        tessApi.setImage(source == null ? image : source);

                        String resultText = tessApi.getHOCRText(page.getPageIndex());

                        if (resultText != null && !resultText.isEmpty()) {

                            ResultIterator iterator = tessApi.getResultIterator();

                            if (iterator != null) {


                                StringBuilder sb = new StringBuilder();

                                iterator.begin();//Reset before to ensure the iterator is starting where it should.

                                GPDFWritingDirectionType writingDir = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
                                double hScale = (m_pageWidth - offsetX * 2.0f) / (double) imageWidth;
                                double vScale = (m_pageHeight - offsetY * 2.0f) / (double) imageHeight;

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
                                                    textPosition.y = wordBoundingBox.bottom * vScale + offsetY;
                                                    textPosition.width = wordBoundingBox.width() * hScale;


                                                    //FONT SIZE
                                                    double fontSize = wordBoundingBox.height() * vScale;
                                                    if (fontSize != lastFontSize) {
                                                        //A zero font size falls back to 8.
                                                        if (fontSize == 0)
                                                            fontSize = 8.0;


                                                        sb.append(String.format(Locale.US, "/F0 %.1f %s%s", fontSize, "Tf", '\n'));

                                                        lastFontSize = fontSize;
                                                    }

                                                    //TEXT MATRIX
                                                    //The first word of a line sets the text matrix, later words are
                                                    //moved relative to the previous word.

                                                    double horizontalTextScaling = textPosition.width / (fontSize / 2.0 * word.length()) * 100.0;

                                                    if (firstWordInLine) {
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

                                                    previousWordXEnd = textPosition.x;
                                                    previousWordYEnd = textPosition.y;


                                                    sb.append("[ ");

                                                    for (int i = 0; i < word.length(); i++) {

                                                        int codePoint = word.codePointAt(i);

                                                        //Surrogate halves and values beyond the last plane are skipped.
                                                        if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)
                                                            continue;
                                                        if (codePoint > Character.MAX_CODE_POINT)
                                                            continue;
                                                        if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                                                            //A character in the common plane 0 basic multi lingual plane.
                                                            sb.append(String.format("<%04X>", codePoint));
                                                        } else {//A supplementary 32 bit character requiring two 16 bit hex words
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
                                                    if (writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN || writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT) {
                                                        lineEnd = wordBoundingBox.right == boundingBox.right;
                                                    } else if (writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT) {
                                                        lineEnd = wordBoundingBox.left == boundingBox.left;
                                                    } else {
                                                        lineEnd = writingDir == GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM
                                                                && wordBoundingBox.bottom == boundingBox.bottom;
                                                    }
                                                    nextWord = !lineEnd && iterator.next(WORD_LEVEL);
                                                } while (nextWord);
                                            }
                                        } while (iterator.next(CODE_2));
                                    }

                                } while (iterator.next(0));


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
    public static final int PAGE_ITERATOR_LEVEL_TEXTLINE = 2;
    public static final int PAGE_ITERATOR_LEVEL_WORD = 3;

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
            int width = pixs.getWidth();
            int height = pixs.getHeight();
            scaledFrame = Scale.scaleWithoutSharpening(pixs, 1.0f);
            grayFrame = Convert.convertTo8(scaledFrame);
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
            pdf_page.setPdfPageBmpParams(pdf_page.getPageWidth(), pdf_page.getPageHeight(), (int) dx, (int) dy, fs, width, height);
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
            double sx = (double) (this.m_pageWidth - dx * 2.0f) / width;
            double sy = (double) (this.m_pageHeight - dy * 2.0f) / height;
            TextPosition pos = new TextPosition();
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
                                    wordUtf8Text = " ";
                                }
                                Rect wordRect = iterator.getBoundingRect(3);
                                rectLine.contains(wordRect);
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
                                double char_w = fontSize / 2.0d;
                                // horizontal scaling so that the word fills its bounding box
                                int hScale = (int) (pos.width / (char_w * wordUtf8Text.length()) * 100.0d);
                                if (firstWord) {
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
                                if (endOfLine || !iterator.next(3)) {
                                    break;
                                }
                            }
                        }
                    } while (iterator.next(2));
                }
            } while (iterator.next(0));
            if (wordcount == 0) {
                return "";
            }
            return sb.append(String.format(" %s", "ET")).toString();
        } catch (Exception e) {
            return "";
        } finally {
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
