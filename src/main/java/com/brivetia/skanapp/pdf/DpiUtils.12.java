package com.brivetia.skanapp.pdf;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DpiUtils {

    public static final int KIND_5                  = 5;
    public static final int CODE_2                  = 2;
    public static final int CODE_7                  = 7;

    private static final Object FILE_LOCK           = new Object();
    private static final Object PAGE_LOCK           = new Object();
    private             int     pagesIndex1;
    private             int     infoIndex;
    private             int     rootIndex;
    private             String tempFile;
    private             String filePrefix;
    private        ArrayList<XrefEntry> objects;

    // Writes the cross-reference table, the trailer and the startxref marker.
    private int writeXrefTable(FileOutputStream outputStream, AppSettings settings, PdfObjectRef pages, int index, int pageCacheSize) {
        try {
            int firstCount = pages.getObjectNumber() + 1;
            // True when the first kid's object number does not directly follow the pages object,
            // so the table is split into two subsections.
            boolean eqLoc = pages.getObjectNumber() + 1 != pages.getKid(index).getObjectNumber();

            // Captured before anything is written, because startxref must hold the byte offset of
            // the "xref" keyword.
            long xrefOffset = settings.offset;
            // Also used as the trailer /Size. For example, pages object 5, object count 3 and
            // cache size 4 give 5 + 1 + 12 = 18.
            int objectsLength = pages.getObjectNumber() + 1 + PdfObject.getObjectCount() * pageCacheSize;
            String xrefText = String.format("%s%s%d %d%s", "xref", '\n', 0, (eqLoc ? firstCount : objectsLength), "\r\n");
            byte[] xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.offset += xBuffer.length;

            // Object 0 heads the free list with generation 65535. Every entry is exactly 20 bytes
            // including the CRLF, as PDF requires.
            String xrefFreeText = String.format("%010d %05d f%s", 0, 65535, "\r\n");
            xBuffer = xrefFreeText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.offset += xBuffer.length;

            if (infoIndex > -1) {
                XrefEntry infoXref = objects.get(infoIndex);
                xrefText = String.format("%010d %05d n%s", infoXref.getOffset(), infoXref.getGeneration(), "\r\n");

                xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

                outputStream.write(xBuffer, 0, xBuffer.length);
                settings.offset += xBuffer.length;
            }

            // The info entry was already written above, so the loop resumes after it and stops
            // short of the root, which is written separately.
            int curIndex = infoIndex > -1 ? infoIndex + 1 : 0;
            for (; curIndex < rootIndex; curIndex++) {
                XrefEntry xrefEntry = objects.get(curIndex);

                xrefText = String.format("%010d %05d n%s", xrefEntry.getOffset(), xrefEntry.getGeneration(), "\r\n");

                xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

                outputStream.write(xBuffer, 0, xBuffer.length);
                settings.offset += xBuffer.length;
            }

            XrefEntry rootEntry = objects.get(rootIndex);
            xrefText = String.format("%010d %05d n%s", rootEntry.getOffset(), rootEntry.getGeneration(), "\r\n");

            xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.offset += xBuffer.length;
            
            writeXrefTreeEntries(outputStream, settings, pages);

            if (eqLoc) {
                // The second subsection starts at the first kid's number and covers the remaining
                // objectsLength - firstCount entries.
                xrefText = String.format("%d %d%s", pages.getKid(index).getObjectNumber(), objectsLength - firstCount, "\r\n");

                xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

                outputStream.write(xBuffer, 0, xBuffer.length);
                settings.offset += xBuffer.length;
            }

            writeXrefLeafEntries(outputStream, settings, pages, index, pageCacheSize);

            if (infoIndex < 0) {
                xrefText = String.format("%s%s%s %s %d%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", objectsLength, '\n', "/Root", objects.get(rootIndex).getReference(), '\n', ">>", '\n');
            } else {
                xrefText = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", objectsLength, '\n', "/Info", objects.get(infoIndex).getReference(), '\n', "/Root", objects.get(rootIndex).getReference(), '\n', ">>", '\n');
            }
            xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.offset += xBuffer.length;

            // "%%EOF" is passed as an argument rather than format text, so both percent signs are
            // kept.
            xrefText = String.format("%s%s%d%s%s", "startxref", '\n', xrefOffset, '\n', "%%EOF");
            xBuffer = xrefText.getBytes(StandardCharsets.US_ASCII);

            outputStream.write(xBuffer, 0, xBuffer.length);
            settings.offset += xBuffer.length;

            outputStream.flush();
            // The sync forces the bytes to the device, not just into operating system buffers.
            outputStream.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns 0 on success and 2 on any I/O error; settings.offset may already have
            // advanced by a partial write.
            return 2;
            
        }
        return 0;
    }

    private boolean cleanupTempFiles() {
        synchronized (PAGE_LOCK) {
            try {
                PdfObjectRef loadedPagesObj = (PdfObjectRef) objects.get(pagesIndex1);
                int totalPages = loadedPagesObj.getKidCount();
                for (int i = 0; i < totalPages; i++) {
                    XrefEntry xrefEntry = loadedPagesObj.getKid(i);
                    // Only type 2 kids are treated as file-backed; their temp file and its ".ocr"
                    // companion are deleted.
                    if (xrefEntry.getType() == 2) {
                        String tempInputFileName = filePrefix + ((PdfObject) xrefEntry).getFileName();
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

                // This lock is taken while PAGE_LOCK is held, so other code holding both must take
                // them in the same order to avoid deadlock.
                synchronized (FILE_LOCK) {
                    File tempFileObj = new File(tempFile);
                    if (tempFileObj.exists()) {
                        tempFileObj.delete();
                    }
                }
            } catch (Exception e) {
                // Any failure stops the cleanup and leaves the remaining files in place.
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

    /**
     * These are the six PDF whitespace characters: NUL, tab, line feed, form feed, carriage return
     * and space.
     */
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
}
