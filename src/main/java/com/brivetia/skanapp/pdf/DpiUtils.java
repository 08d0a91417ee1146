package com.brivetia.skanapp.pdf;

import android.util.Log;
import com.brivetia.skanapp.AppContext;
import com.brivetia.skanapp.AppUtils;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the paths and OCR settings of one document. It also reads page counts from files that use
 * a cross-reference table of 20-byte entries.
 */
public class DpiUtils {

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

    private static final Object FILE_LOCK = new Object();

    private static final Object cacheLock = new Object();

    private static final Object PAGE_LOCK = new Object();

    private static final Object pageLock = new Object();

    private static final Object fileLock = new Object();

    private static final Object syncLock = new Object();

    private static final Object stateLock = new Object();

    /**
     * The first argument becomes m_tempFilePath and the second the directory. The work path is
     * plain concatenation, so the directory must end with a separator: "/cache/" and
     * "/sdcard/a.pdf" give "/cache/a.pdf" and the data file "/cache/a.pdf.dat". Page count,
     * version, languages and context keep their defaults.
     */
    public DpiUtils(String srcFilePath, String tempFilePath, String appDirPath) {

        synchronized (FILE_LOCK) {

            this.m_tempFilePath = srcFilePath;

            this.m_fileDir = tempFilePath;

            this.m_displayName = new File(m_tempFilePath).getName();

            this.m_workPath = m_fileDir + m_displayName;

            this.m_filePath = m_workPath + ".dat";

            this.m_appDirPath = appDirPath;
        }

    }

    /**
     * Paths are built by the same concatenation as above. This form also sets the page count,
     * version, OCR languages and context.
     */
    public DpiUtils(String tempFilePath, String docTitle, String fileDir, int pageCount, String version,
                          String appDirPath, String languages, AppContext appData) {

        this.m_tempFilePath = tempFilePath;

        this.m_fileDir = fileDir;

        this.m_displayName = new File(m_tempFilePath).getName();

        this.m_docTitle = docTitle;

        this.m_workPath = m_fileDir + m_displayName;

        this.m_filePath = m_workPath + ".dat";

        this.m_pageCount = pageCount;

        this.m_version = version;

        this.m_appDirPath = appDirPath;

        this.m_ocrLanguages = languages;

        this.m_appContext = appData;
    }

    public  int getPageCount() {

        return m_pageCount;
    }

    /**
     * Counts the pages whose image stream header could be read. It returns 0 when the name has no
     * dot, when the file is shorter than bufferSize, or when no /Root is found. A parse error or a
     * page that fails stops the count and returns the pages counted so far. Calls are serialized
     * on the class.
     */
    public static  int extractPageCount(String srcFilePath) {
        synchronized (DpiUtils.class) {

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
            ArrayList<XrefEntry> entries;
            XrefEntry rootEntry = null;
            XrefEntry pagesEntry = null;
            int rootIndex = -1;
            int infoIndex = -1;
            XrefEntry infoEntry = null;
            PdfRequestOptions ropt = new PdfRequestOptions(0L);

            docFile = new File(docPath);
            docName = docFile.getName();
            docPath.lastIndexOf(docName);

            // A name without any dot is not read as a document.
            if (docName.lastIndexOf(".") < 0) {

                return 0;
            }

            // The tail read below needs a full bufferSize bytes.
            if (docFile.length() < (bufferSize)) {
                return 0;
            }

            // the trailer with "startxref" is expected within the last bufferSize bytes of the file
            ropt.value = docFile.length() - bufferSize;
            entries = new ArrayList<>();

            try {
                rafFile = new RandomAccessFile(docFile, "r");

                rafFile.seek(ropt.value);
                buffer = new byte[bufferSize];

                if (rafFile.read(buffer, 0, bufferSize) < 0) {
                    return 0;
                }

                String containEntity = new String(buffer);

                if (!containEntity.contains("startxref") && !containEntity.contains("%%EOF")) {
                    return 0;
                }

                startXrefValueStartIndex = containEntity.indexOf("startxref") + "startxref".length();

                // Walks forward from the end of "startxref" to the first digit and back from
                // "%%EOF" to the last digit. For "startxref\n1234\n%%EOF" the substring is "1234",
                // whatever line endings surround it.
                while (isDigit(containEntity.charAt(startXrefValueStartIndex)) == false) {
                    startXrefValueStartIndex += 1;
                }

                startXrefValueEndIndex = containEntity.indexOf("%%EOF");

                while (isDigit(containEntity.charAt(startXrefValueEndIndex)) == false) {
                    startXrefValueEndIndex -= 1;
                }

                ropt.value = Long.parseLong(containEntity.substring(startXrefValueStartIndex, startXrefValueEndIndex + 1));
                xrefOffset = ropt.value;
                // skip the "xref" keyword; the next non-empty line holds the object range
                rafFile.seek(ropt.value + "xref".length());

                // The seek lands just after "xref", so the first line read is the rest of that
                // line, usually empty. The loop skips ahead to the line holding the two numbers.
                do {
                    containEntity = rafFile.readLine();
                } while (containEntity.isEmpty());

                entry = containEntity.split(" ");

                int objectCounter = Integer.parseInt(entry[0]),
                        objectCount = Integer.parseInt(entry[1]);
                // each cross-reference entry is 20 bytes long
                buffer = new byte[20];
                String[] entries1;
                long refPosition = 0;
                int refGeneration = 0;

                // Object numbers start at the first value of that line. Reading stops when the
                // counter reaches the second value or fewer than 20 bytes remain.
                while (objectCounter < objectCount) {

                    if (rafFile.read(buffer, 0, buffer.length) < buffer.length) {
                        break;
                    }

                    // An entry such as "0000000017 00000 n\r\n" splits into three fields, and the
                    // third starts with the type letter. An entry that splits into any other
                    // number of fields is dropped but still advances the counter.
                    entries1 = new String(buffer).split(" ");

                    if (entries1.length == 3) {
                        refPosition = Integer.parseInt(entries1[0]);
                        refGeneration = Integer.parseInt(entries1[1]);
                        // only objects in use ("n") are kept, free ones ("f") are skipped
                        if (entries1[2].charAt(0) == 'n' && refPosition >= 0 && refPosition < docFile.length()) {

                            entries.add(new XrefEntry(CODE_1, objectCounter,
                                    refGeneration, refPosition));
                        }
                    }

                    objectCounter++;
                }

                // read the trailer dictionary up to the next "startxref"
                while (true) {
                    containEntity = rafFile.readLine();

                    if ((containEntity == null) || containEntity.contains("startxref")) {
                        break;
                    }

                    if (containEntity.contains("/Size")) {
                        continue;
                    }

                    if (containEntity.contains("/Info")) {
                        // Object numbers become list positions by subtracting one, so these
                        // lookups rely on the kept entries running in order from object 1 without
                        // gaps.
                        infoIndex = parseObjectNumber("/Info", containEntity) - 1;
                        continue;
                    }

                    if (containEntity.contains("/Root")) {
                        rootIndex = parseObjectNumber("/Root", containEntity) - 1;
                    }
                }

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
                pagesEntry = entries.get(parseObjectNumber("/Pages", new String(buffer)) - 1);
                buffer = readRange(rafFile, pagesEntry.getOffset(), pagesEntry.getEndOffset());
                new PdfObjectRef(0, pagesEntry.getObjectNumber(), pagesEntry.getGeneration(), pagesEntry.getOffset());

                // the Kids array lists the page references as "n g R"
                containEntity = new String(buffer);
                int startIndex = containEntity.indexOf("[");
                int endIndex = containEntity.indexOf("]");
                // Splitting on "R" turns "3 0 R 7 0 R" into "3 0 " and " 7 0 ". split drops the
                // trailing empty part.
                entry = ((String) containEntity.subSequence(startIndex + "[".length(), endIndex)).split("R");
                String[] values;

                if (entry.length < 1) {
                    return 0;
                }

                for (String el : entry) {

                    el = el.trim();
                    values = el.split(" ");

                    // Pieces without both a number and a generation are skipped.
                    if (values.length < 2) {
                        continue;
                    }

                    el = values[0];
                    int numberStart = 0;

                    while (numberStart < el.length() && isDigit(el.charAt(numberStart)) == false) {
                        numberStart++;
                    }

                    // Starts one past the first digit, so one character is always taken as the
                    // number.
                    int numberEnd = numberStart + 1;

                    while (numberEnd < el.length() && isDigit(el.charAt(numberEnd)) == true) {
                        numberEnd++;
                    }

                    XrefEntry pageEntry = entries.get(Integer.parseInt(el.substring(numberStart, numberEnd)) - 1);
                    buffer = readRange(rafFile, pageEntry.getOffset(), pageEntry.getEndOffset());
                    PdfObject pObject = new PdfObject(-1, pageEntry.getObjectNumber(), pageEntry.getGeneration(),
                            pageEntry.getOffset());

                    // A page that cannot be parsed ends the whole count rather than being skipped.
                    if (!PdfObject.parsePage(pObject, buffer, entries)) {
                        return pageCount;
                    }

                    // Object number 0 means the page dictionary named no image directly, so the
                    // image is looked up through the page resources.
                    if (pObject.getImageEntry().getObjectNumber() == 0) {
                        XrefEntry resourcesEntry = pObject.getResourcesEntry();

                        if (resourcesEntry != null) {

                            if (!PdfObject.parseResources(pObject,
                                    readRange(rafFile, resourcesEntry.getOffset(), resourcesEntry.getEndOffset()),
                                    entries)) {
                                return pageCount;
                            }
                        }
                    }

                    // read the header of the image stream
                    long streamOffset = pObject.getImageEntry().getOffset();
                    byte[] streamHeader = new byte[bufferSize];
                    rafFile.seek(streamOffset);
                    int remaining = streamHeader.length;
                    int position = 0;

                    // A single read may return fewer bytes than asked for. The loop keeps reading
                    // until the buffer is full or the file ends, and bytes past the end stay zero.
                    do {
                        int rawDataSize = rafFile.read(streamHeader, position, remaining);
                        if (rawDataSize < 0) {
                            break;
                        }

                        remaining -= rawDataSize;
                        position += rawDataSize;
                    } while (remaining > 0);

                    String expandEntity = new String(streamHeader);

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

                    pObject.getImageEntry().setLength(len);
                    // Width and height are narrowed to int here.
                    pObject.setSize((int) width, (int) height);

                    if (!filterType.isEmpty()) {

                        pObject.getImageEntry().setFilter(filterType);
                    }

                    findOffsetAfter("stream", expandEntity);

                    // A page counts only after its image header has been read.
                    pageCount++;
                }
            } catch (Exception cex) {
                // Exceptions are logged here and the count so far is returned. This includes
                // number format errors and list positions out of range.
                Log.e(logTag, String.format("extractPageCount. Ex:%s", cex.getMessage()));

            } finally {

                // Runs on every early return too, so the file is closed on all paths.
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
     * Sets each entry's end to the next larger object offset, and the highest object ends at
     * startXrefIndex. For offsets 15, 120 and 400 with the table at 900, the ends are 120, 400 and
     * 900.
     */
    private static void assignEndOffsets(ArrayList<XrefEntry> entries, long startXrefIndex) {

        XrefEntry entry;
        List<Long> offsets = new ArrayList<>();

        for (XrefEntry xe : entries) {
            offsets.add(xe.getOffset());
        }

        Collections.sort(offsets);

        for (XrefEntry xe : entries) {

            entry = xe;
            long v = findNextOffset(offsets, entry.getOffset(), startXrefIndex);
            long v1 = v;
            entry.setEndOffset(v1);
        }
    }

    /**
     * Returns 0 when currentOffset is not in the list, or when it is the last one and rootOffset
     * does not lie after it. With two equal offsets the first match is followed by its twin, which
     * gives a zero-length range.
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

    private static String decodeStream(byte[] buffer, long from, long length, String filter) {

        final String filterTypeFlate = "/FlateDecode";
        String result = "";

        // Writing the check as length > buffer.length - from avoids overflow of from + length.
        // Passing it also keeps the int casts below lossless.
        if (buffer == null || from < 0 || length < 0 || from > buffer.length || length > buffer.length - from) {
            throw new IndexOutOfBoundsException(String.format("decodeStream. from:%d length:%d", from, length));
        }

        byte[] raw = new byte[(int) length];
        byte[] decoded;
        System.arraycopy(buffer, (int) from, raw, 0, (int) length);

        // Only "/FlateDecode" is inflated, and a null inflate result gives an empty string. Any
        // other filter name returns the raw bytes as ASCII text.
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
     * Scans in list order and returns the first entry with that object number, or null if none
     * matches.
     */
    public static XrefEntry findEntryById(List<XrefEntry> entries, int id) {

        for (XrefEntry xe : entries) {

            if (xe.getObjectNumber() == id) {

                return xe;
            }
        }

        return null;
    }

    public static final String logTag = "GPDFDocument";
    private String m_version = "";
    private int m_cropX = 0;
    private int m_cropY = 0;
    private int m_pageWidth = 612;
    private int m_pageHeight = 791;
    private String m_docTitle = "";
    private String m_fileDir;
    private static final float halfScale = 0.5F;
    public static final float SCALE_N = halfScale;
    public static final float SIZE_O = 20.0f;
    private String m_ocrLanguages = "";
    private String m_filePath;
    private String m_workPath;
    private String m_tempFilePath;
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
    private AppContext m_appContext = null;

    private int m_pageCount = 0;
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

    private ArrayList<XrefEntry> objects = new ArrayList<>();

    private int rootIndex = -1;
    private int pagesIndex = -1;
    private int infoIndex = -1;
    private int xrefIndex = -1;
    private IntHolder parsePosition = new IntHolder(0);

    private Hashtable<Integer, TessBaseAPI> ocrApis = new Hashtable<>();

    /**
     * Returns null when trained data files are missing, when the engine does not start, or when an
     * exception is thrown.
     */
    private TessBaseAPI initOCR() {

        TessBaseAPI docApi = null;

        try {

            docApi = new TessBaseAPI();
            docApi.setPageSegMode(3);

            if (hasTessData(m_appDirPath, m_ocrLanguages) == false) {

                return null;
            }

            if (docApi.init(m_appDirPath, m_ocrLanguages) == false) {

                // With the languages cleared, isOcrReady returns false from then on.
                m_ocrLanguages = "";

                docApi.end();

                return null;
            }

            docApi.setPageSegMode(3);
            return docApi;
        } catch (Exception e) {
            AppUtils.addDebugLog(String.format("initOCR %s", e.getMessage()), true);
        }

        return null;
    }

    /**
     * Languages are joined with "+", and each needs "<filesPath>tessdata/<lang>.traineddata".
     * filesPath is concatenated directly, so it must end with a separator. For "eng+deu", both
     * eng.traineddata and deu.traineddata must exist. An empty string gives false, and the check
     * stops at the first missing file.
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
     * Checks only that languages and app directory are set, not that the data files exist.
     */
    public boolean isOcrReady() {

        return !(m_ocrLanguages.isEmpty() || m_appDirPath.isEmpty());
    }
}
