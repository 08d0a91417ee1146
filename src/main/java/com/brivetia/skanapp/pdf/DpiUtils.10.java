package com.brivetia.skanapp.pdf;

import android.util.Log;
import com.brivetia.skanapp.AppContext;
import com.brivetia.skanapp.AppUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DpiUtils {
    public static final int CODE_2 = 2;
    public static final int WORD_LEVEL = 3;
    public static final int CODE_4 = 4;

    /**
     * The whole build holds the static FILE_LOCK, so only one PDF is generated at a time across
     * all instances. Returns 0 on success, 10 for bad page data, 7 when the target file can't be
     * created or filled, 2 on an exception, or a writer's own nonzero code.
     */
    public int generatePdf(AppContext callback) {
        synchronized (FILE_LOCK) {
            pageCount = readPageCountFromFile(tempFilePath);
            if (pageCount < 1) {
                AppUtils.addDebugLog(String.format("generatePdf. invalid mPageCount:%d in %s", pageCount, tempFilePath), true);
                return 10;
            }
            FileReader readIn = null;
            BufferedReader read = null;
            FileOutputStream writeOut = null;
            try {
                readIn = new FileReader(tempFilePath);
                read = new BufferedReader(readIn);
                File tempFile = new File(outputTempPath);
                writeOut = new FileOutputStream(tempFile);

                // The first line holds document metadata; every later non-empty line describes one
                // page.
                String line = read.readLine();
                if (!parseMetadata(line)) {
                    return 10;
                }

                PdfRequestOptions options = new PdfRequestOptions(0L);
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
                // Valid only after writeCatalog has run, because that call sets pagesIndex; moving
                // this earlier reads the wrong entry.
                final PdfObjectRef pdfTreeRoot = (PdfObjectRef) objects.get(pagesIndex);

                // The page tree starts at the byte offset reached after the catalog is written.
                pdfTreeRoot.setOffset(options.offset);

                int countPage = 0;
                while ((line = read.readLine()) != null) {
                    if (line != null && !line.isEmpty()) {
                        PdfObject page = parsePage(countPage, line);
                        if (null != page) {
                            // countPage only advances when the page is accepted, so the next
                            // parsed page gets the next free index.
                            if (pdfTreeRoot.addPage(page, false)) {
                                ++countPage;
                            }
                        }
                    }
                }

                // A mismatch with the count read at the start aborts before any page objects are
                // written.
                if (pdfTreeRoot.getPageCount() != pageCount) {
                    AppUtils.addDebugLog(String.format("generatePdf. mPageCount:%d != pdfTreeRoot.getPageCount():%d", pageCount, pdfTreeRoot.getPageCount()), true);
                    return 10;
                }
                result = writePagesNode(writeOut, options, pdfTreeRoot);
                if (result != 0) return result;
                result = writePageTree(writeOut, options, pdfTreeRoot, callback);
                if (result != 0) return result;
                result = writeXrefAndTrailer(writeOut, options, pdfTreeRoot);
                if (result != 0) return result;
                cleanupTempFiles();
                File targetFile = new File(filePath);
                if (!targetFile.exists() && !targetFile.createNewFile()) {
                    return 7;
                }
                tempFile = new File(outputTempPath);
                // The temp output is deleted only after a successful copy; on failure it stays on
                // disk.
                if (AppUtils.copyFile2(tempFile, targetFile)) {
                    tempFile.delete();
                } else {
                    return 7;
                }
                // The callback is optional; with null, completion is not reported.
                if (null != callback) {
                    callback.notifyEvent(8192, "");
                }
                return 0;
            }
            catch (Exception ex) {
                String message = String.format("generatePdf. Ex:%s", ex.getMessage());
                Log.e("GPDFDocument", message);
                AppUtils.addDebugLog(message, true);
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
                        Log.e("GPDFDocument", String.format("generatePdf. IOEx:%s Path:%s", ex.getMessage(), outputTempPath));
                    }
                }
                // Flushed and synced before closing, on every exit path including the early
                // returns.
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
        // Stays -1 if the runtime query throws.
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
    private static final Object FILE_LOCK = new Object();

    private ByteCursor context;

    private int rootIndex;

    private ArrayList<XrefEntry> objects;

    private int pagesIndex;

    private int pageCount = 0;

    private String tempFilePath;

    private String outputTempPath;

    private String filePath;

    private int writeHeader(FileOutputStream output, PdfRequestOptions options) {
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

            // The offset counts bytes, used later for cross-reference positions: 9 header bytes
            // plus 4 marker bytes give 13.
            options.offset += (buffer.length + magic.length);
        }
        catch (IOException ex) {
            // Any write failure here is reported as 1.
            result = 1;
            ex.printStackTrace();
        }

        return result;
    }

    private int writeCatalog(FileOutputStream output, PdfRequestOptions options) {
        int result = 0;

        PdfCatalog catalog = null;
        try {
            // The catalog records options.offset before its bytes are written, so this is where
            // the object begins.
            catalog = new PdfCatalog(5, context, 0, options.offset);
            objects.add(catalog);
            rootIndex = objects.size() - 1;

            final PdfObjectRef mRootNode = new PdfObjectRef(0, context, 0, 0L);
            objects.add(mRootNode);
            // The page tree reference is added right after the catalog, so pagesIndex is always
            // rootIndex + 1.
            pagesIndex = objects.size() - 1;

            String header = String.format("%s%s", catalog.getObjectHeader(), Character.valueOf('\n'));
            String catalogString = "<<"
                    + String.format(" %s %s%s", "/Type", "/Catalog", Character.valueOf('\n'))
                    + String.format("%s %s%s", "/Pages", mRootNode.getReference(), Character.valueOf('\n'))
                    + String.format("%s%s", ">>", Character.valueOf('\n'))
                    + String.format("%s%s", XrefEntry.getObjectEnd(), Character.valueOf('\n'));

            byte buffer[] = (header + catalogString).getBytes(StandardCharsets.US_ASCII);

            output.write(buffer, 0, buffer.length);

            // US-ASCII encoding gives one byte per character, so the buffer length is the exact
            // byte advance.
            options.offset += buffer.length;

            output.flush();
            output.getFD().sync();
        }
        catch (IOException ex) {
            result = 2;
            ex.printStackTrace();
        }
        return result;
    }

}
