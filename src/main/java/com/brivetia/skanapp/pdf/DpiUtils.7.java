package com.brivetia.skanapp.pdf;

import android.graphics.Bitmap;
import com.brivetia.skanapp.AppUtils;
import com.brivetia.skanapp.ColorModeType;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * Writes PDF objects while keeping request.offset equal to the byte position of the next write,
 * and validates the temp data file of page records.
 */
public class DpiUtils {

    private static final Object FILE_LOCK = new Object();
    private ByteCursor context;
    private String tempFilePath;
    public static final int CODE_2 = 2;
    public static final int WORD_LEVEL = 3;
    public static final int CODE_4 = 4;
    public static final int DEFAULT_LIMIT = 18000;
    private int cropX = 0;
    private int cropY = 0;
    private int pageWidth = 612;
    private int pageHeight = 791;

    // region Utility Functions
    private synchronized PdfObject parsePage(int pgNum, String data) {
        // Parses one page record of semicolon-separated key:value items. It returns null unless
        // the record is complete and belongs to page pgNum. A repeated key overwrites the earlier
        // value.
        String[] lines = data.split(";");
        if (lines.length < 2) {
            return null;
        }

        // each bit marks a required key that has not been read yet
        int defect = 1023;
        int pageNumber = 0;
        int isNewScan = 100;
        String quadrants = "";
        String presetNames = "";
        int bitDepth = 0;
        int pixelWidth = 0;
        int pixelHeight = 0;
        int horizontalDpi = 0;
        int slotNumber = 0;
        int verticalDpi = 792;
        float reZoomRatio = 1.0f;
        ColorModeType colorMode = ColorModeType.Color;

        for (String item: lines) {
            try {
                // Only the text between the first and second colon is kept as the value.
                String[] pairs = item.split(":");
                if (pairs.length < 2) {
                    continue;
                }

                switch (pairs[0]) {
                    // prms clears no bit, so it is the only optional key, and it is applied only
                    // when non-empty.
                    case "prms":
                        presetNames = pairs[1];
                        break;
                    case "bw":
                        bitDepth = Integer.parseInt(pairs[1]);
                        defect &= ~0x100;
                        break;
                    case "bh":
                        slotNumber = Integer.parseInt(pairs[1]);
                        defect &= ~0x200;
                        break;
                    case "pw":
                        horizontalDpi = Integer.parseInt(pairs[1]);
                        defect &= ~8;
                        break;
                    case "ph":
                        verticalDpi = Integer.parseInt(pairs[1]);
                        defect &= ~0x10;
                        break;
                    case "pl":
                        pixelWidth = Integer.parseInt(pairs[1]);
                        defect &= ~0x20;
                        break;
                    case "pt":
                        pixelHeight = Integer.parseInt(pairs[1]);
                        defect &= ~0x40;
                        break;
                    case "pq":
                        isNewScan = Integer.parseInt(pairs[1]);
                        defect &= ~2;
                        break;
                    case "m":
                        colorMode = ColorModeType.fromValue(Integer.parseInt(pairs[1]));
                        defect &= ~1;
                        break;
                    case "f":
                        quadrants = pairs[1];
                        // the page number is the third dot-separated part
                        String[] parts = pairs[1].split("\\.");
                        // The value needs at least four dot-separated parts. With fewer, bit 4
                        // stays set and the page is rejected.
                        if (parts.length > 3) {
                            pageNumber = Integer.parseInt(parts[2]);
                            defect &= ~4;
                        }
                        break;
                    case "ps":
                        // The value is in thousandths, so 1500 gives a ratio of 1.5.
                        reZoomRatio = (float) (Integer.parseInt(pairs[1]) / 1000.0);
                        defect &= ~0x80;
                        break;
                    default:
                }
            } catch (Exception ex) {
                AppUtils.addDebugLog(String.format("parsePage. Ex:%s", ex.getMessage()), true);
            }
        }

        // All ten bits of 1023 must be cleared, so every key except prms is required. A key whose
        // value fails to parse throws and is logged, and its bit stays set, so the page is
        // rejected.
        if (defect > 0) {
            return null;
        }

        // pgNum is zero-based and the file numbers pages from one, so pgNum 0 accepts only a
        // record whose page number is 1.
        if (pgNum + 1 != pageNumber) {
            return null;
        }

        PdfObject pdfPage = new PdfObject(pgNum, colorMode, isNewScan, quadrants, context, 0, 0L);
        pdfPage.setLayout(horizontalDpi, verticalDpi, pixelWidth, pixelHeight, reZoomRatio, bitDepth, slotNumber);
        pdfPage.setBitmapSize(bitDepth, slotNumber);
        if (!presetNames.isEmpty()) {
            pdfPage.setParams(presetNames);
        }

        return pdfPage;
    }

    /**
     * Returns the header's page count only when the first non-empty line is a valid header with
     * pages of at least 1 and every page up to that count appears. Otherwise it returns 0,
     * including for an empty file or a non-numeric count.
     */
    private int readPageCountFromFile(String fileName) {
        // FILE_LOCK is static, so reads are serialized across all instances.
        synchronized (FILE_LOCK) {
            FileReader fr = null;
            String inputLine = null;
            BufferedReader bufferedReader = null;
            HashSet<Integer> uniquePages = new HashSet<>();
            try {
                // The file read is tempFilePath; fileName appears only in the log messages.
                fr = new FileReader(this.tempFilePath);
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
                            AppUtils.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", inputLine == null ? "null" : inputLine, fileName), true);
                            break;
                        }

                        String pageCountString = findValue(inputLine, "pages");
                        if (pageCountString.isEmpty()) {
                            AppUtils.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", inputLine == null ? "null" : inputLine, fileName), true);
                            break;
                        }

                        expectedPageCount = Integer.parseInt(pageCountString);
                        if (expectedPageCount < 1) {
                            AppUtils.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", inputLine == null ? "null" : inputLine, fileName), true);
                            break;
                        }

                        isValidDataFile = true;
                        continue;
                    }

                    // Lines with no valid page number, and repeated pages, are skipped.
                    currentPageNumber = getValidPageNumber(inputLine);
                    if (currentPageNumber < 1 || uniquePages.contains(currentPageNumber)) {
                        continue;
                    }

                    uniquePages.add(currentPageNumber);
                }

                if (!isValidDataFile || expectedPageCount < 1) {
                    return 0;
                }

                // Every page from 1 to the header count must be present, and page numbers above
                // the count are tolerated. For example, pages:3 with lines for 1, 2, 2, 3 and 5
                // returns 3, while lines for only 1 and 3 return 0.
                for (int i = 1; i <= expectedPageCount; i++) {
                    if (!uniquePages.contains(i)) {
                        AppUtils.addDebugLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid file:%s, page:%d is missing pageCount:%d", fileName, i, expectedPageCount), true);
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
    private int writePagesNode(FileOutputStream fos, PdfRequestOptions request, PdfObjectRef currentRef) {
        // only page-tree nodes (type 3) are written here.
        if (currentRef.getType() != 3) {
            // Returns 3 for a wrong node type, 4 for a write or sync failure, and 0 otherwise.
            return 3;
        }

        // update cursor
        currentRef.setOffset(request.offset);

        String contents = "";
        StringBuilder contentHumanReadable = new StringBuilder();
        contentHumanReadable.append(contents + String.format("%s%s", currentRef.getHeader(), '\n'));
        contentHumanReadable.append("<<");
        contentHumanReadable.append(contents + String.format(" %s %s%s", "/Type", "/Pages", '\n'));
        // /Count here is the number of direct kids.
        int count = currentRef.getKidCount();
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Count", count, '\n'));
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Kids", "[", '\n'));

        // list the references of all kid nodes.
        XrefEntry node;
        for(int i = 0; i < count; i++) {
            node = currentRef.getKid(i);
            contentHumanReadable.append(contents + String.format("%s%s", node.getReference(), '\n'));
        }

        contentHumanReadable.append(contents + String.format("%s%s", "]", '\n'));

        if (currentRef.hasParent()) {
            contentHumanReadable.append(contents + String.format("%s %s%s", "/Parent", currentRef.getParent().getReference(), '\n'));
        }

        int r;
        byte[] contents_b;
        contentHumanReadable.append(contents + String.format("%s%s", ">>", '\n'));
        contentHumanReadable.append(contents + String.format("%s%s", XrefEntry.getEndTag(), '\n'));
        contents = contentHumanReadable.toString();
        contents_b = contents.getBytes(StandardCharsets.US_ASCII);

        try {
            fos.write(contents_b, 0, contents_b.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }
        try {
            // Each node is synced before its kids are written, so nodes land depth-first with
            // every parent before its children.
            fos.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }

        // The offset advances only after a successful write and sync. It must equal the bytes
        // already in the file, because the next object's offset is taken from it.
        request.offset += contents_b.length;

        // Recursion stops at the first kid that is not type 3. Nested page-tree nodes must
        // therefore come before any other kids in the kid list, or they are never written.
        for (int i = 0; i < count; i++) {
            node = currentRef.getKid(i);
            if (node.getType() != 3) {
                break;
            }

            r = writePagesNode(fos, request, (PdfObjectRef) node);
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    /**
     * Writes a /Pages node listing only kids startPage through startPage + pageCount - 1, with
     * /Count set to pageCount. It then writes the page-tree kids in that range along with their
     * full subtrees. startPage + pageCount must not exceed the kid count.
     */
    private int writePagesRange(FileOutputStream fos, PdfRequestOptions request, PdfObjectRef currentRef, int startPage, int pageCount) {
        if (currentRef.getType() != 3) {
            return 3;
        }

        // update cursor
        currentRef.setOffset(request.offset);

        String contents = "";
        StringBuilder contentHumanReadable = new StringBuilder();
        contentHumanReadable.append(contents + String.format("%s%s", currentRef.getHeader(), '\n'));
        contentHumanReadable.append("<<");
        contentHumanReadable.append(contents + String.format(" %s %s%s", "/Type", "/Pages", '\n'));
        int i = 0;
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Count", pageCount, '\n'));
        contentHumanReadable.append(contents + String.format("%s %s%s", "/Kids", "[", '\n'));

        XrefEntry node;
        // For example, startPage 10 and pageCount 5 list kids 10 to 14.
        int maxPageNumber = startPage + pageCount;
        for (i = startPage; i < maxPageNumber; i++) {
            node = currentRef.getKid(i);
            contentHumanReadable.append(contents + String.format("%s%s", node.getReference(), '\n'));
        }
        contentHumanReadable.append(contents + String.format("%s%s", "]", '\n'));

        if (currentRef.hasParent()) {
            contentHumanReadable.append(contents + String.format("%s %s%s", "/Parent", currentRef.getParent().getReference(), '\n'));
        }

        int r;
        byte[] contents_b;
        contentHumanReadable.append(contents + String.format("%s%s", ">>", '\n'));
        contentHumanReadable.append(contents + String.format("%s%s", XrefEntry.getEndTag(), '\n'));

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

        request.offset += contents_b.length;

        for (i = startPage; i < maxPageNumber; i++) {
            node = currentRef.getKid(i);
            if (node.getType() != 3) {
                break;
            }

            r = writePagesNode(fos, request, (PdfObjectRef) node);
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    /**
     * With the default fields, the box is "[", "0 0 612 791" and "]" on three lines.
     */
    private String getMediaBox() {
        String contents = String.format("%s%s", "[", '\n');
        contents += String.format("%d %d %d %d%s", cropX, cropY, pageWidth, pageHeight, '\n');
        contents += String.format("%s%s", "]", '\n');
        return contents;
    }

    private String toReference(GPDFContents contents) {
        String result = "";
        result += String.format("%s%s", contents.getReference(), '\n');
        return result;
    }

    /**
     * Writes one image XObject: the dictionary, the stream data, then endstream and the end tag.
     * Returns 0 on success. Returns 5 when the data can't be built or the header or data write
     * fails, and 2 when the trailer write fails.
     */
    private static int writeImageObject(FileOutputStream fos, PdfRequestOptions request, PdfImage image, Bitmap rawData, StringBuilder code) {
        image.setOffset(request.offset);

        StringBuilder builder = new StringBuilder();
        byte[] byteA = bitmapToStreamBytes(image, rawData, code);
        // Nothing has been written yet, so returning 5 here leaves both the file and the offset
        // unchanged.
        if (byteA == null) {
            return 5;
        }
        String contents = "";
        builder.append(contents + String.format("%s%s", image.getHeader(), '\n'));
        builder.append("<<");
        builder.append(contents + String.format(" %s %s%s", "/Type", "/XObject", '\n'));
        builder.append(contents + String.format("%s %s%s", "/Subtype", "/Image", '\n'));
        builder.append(contents + String.format("%s %d%s", "/Width", image.getWidth(), '\n'));
        builder.append(contents + String.format("%s %d%s", "/Height", image.getHeight(), '\n'));
        builder.append(contents + String.format("%s %s%s", "/ColorSpace", image.getColorSpace(), '\n'));
        builder.append(contents + String.format("%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n'));
        builder.append(contents + String.format("%s %s%s", "/Filter", image.getFilter(), '\n'));
        // /Length must equal the number of stream bytes written below, or a reader misplaces
        // endstream.
        builder.append(contents + String.format("%s %d%s", "/Length", byteA.length, '\n'));

        // These DecodeParms values must describe the rows exactly as bitmapToStreamBytes encoded
        // them, since a reader uses them to undo predictor 14.
        if (image.usesPredictor()) {
            builder.append(contents + String.format("%s%s", "/DecodeParms", '\n'));
            builder.append(contents + String.format("%s%s", "<<", '\n'));
            builder.append(contents + String.format("%s %d%s", "/Predictor", 14, '\n'));
            builder.append(contents + String.format("%s %d%s", "/Colors", image.getColorCount(), '\n'));
            builder.append(contents + String.format("%s %d%s", "/Columns", image.getWidth(), '\n'));
            builder.append(contents + String.format("%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n'));
            builder.append(contents + String.format("%s%s", ">>", '\n'));
        }

        builder.append(contents + String.format("%s%s", ">>", '\n'));
        // The stream keyword ends with CRLF, so the data begins right after these bytes, at the
        // offset counted so far.
        builder.append(contents + String.format(" %s%s", "stream", "\r\n"));

        contents = builder.toString();
        // US_ASCII gives one byte per character, so the array length is the exact byte count added
        // to the offset.
        byte[] contents_b = contents.getBytes(StandardCharsets.US_ASCII);
        try {
            fos.write(contents_b, 0, contents_b.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        }

        request.offset += contents_b.length;

        try {
            fos.write(byteA, 0, byteA.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        }
        request.offset += byteA.length;

        // A failed write of this trailer returns 2 rather than 5, and the offset is not advanced
        // for it.
        contents = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', XrefEntry.getEndTag(), '\n');
        byte[] contents_c = contents.getBytes(StandardCharsets.US_ASCII);
        try {
            fos.write(contents_c, 0, contents_c.length);
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
        // A failed flush or sync is only logged; the method still returns 0 and advances the
        // offset.
        try {
            fos.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // update offset and content length
        request.offset += contents_c.length;
        return 0;
    }

    // endregion

}
