package com.brivetia.skanapp.pdf;

import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivetia.skanapp.AppContext;
import com.brivetia.skanapp.AppUtils;
import com.brivetia.skanapp.CloudTransfer;
import com.brivetia.skanapp.ColorModeType;
import com.brivetia.skanapp.MainActivity;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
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
 * Writes page objects of a PDF while tracking the byte offset of each object, runs OCR under a
 * timeout, and converts pixel geometry into PDF points.
 */
public class DpiUtils {
    /**
     * Chunk size shared by deflate and inflate.
     */
    private static int inflateBufferSize = 2048;

    /**
     * OCR engines keyed by the hash of the task that runs them, so that a timed-out task's engine
     * can be found and stopped.
     */
    private Hashtable<Integer,com.googlecode.tesseract.android.TessBaseAPI> ocrApis;

    public final static int NONE = 0;
    public final static int WRITE_ERROR = 2;
    public final static int WORD_LEVEL = 3;
    public final static int CODE_4 = 4;
    public final static int IO_ERROR = 5;
    public final static int CODE_7 = 7;
    public final static int CODE_8 = 8;
    public final static int MIN_OCR_TIMEOUT = 10;
    public final static int STATUS_FLAG_PDF = 4096;
    public final static int MAX_OCR_CHARS = 18000;
    private final static Object OCR_LOCK = new Object();
    private final static Object OCR_PAGE_LOCK = new Object();

    private int fontIndex;
    private final String imageDir;
    private String docTitle = "";

    private String displayName;
    private final String keyValueSeparator;
    private AppContext appContext;

    private String namePrefix;

    private ArrayList<XrefEntry> objects;

    private int pageWidth = 612;
    private int pageHeight = 791;
    private int cropX = 0;
    private int cropY = 0;
    private int pageCount = 0;

    /**
     * Writes the page, contents, resources and image objects in that order. Returns 0 on success,
     * or 5 or 2 when a write fails.
     */
    private int writePage(FileOutputStream stream,PdfRequestOptions localOptions,PdfObjectRef parent,PdfObject pageObj){
        byte[] fileBytes = null;
        String st;
        // Each object's offset is recorded just before its first byte is written. Every write
        // below adds its byte count to localOptions.offset, so a missed increment shifts the
        // recorded offset of every later object.
        pageObj.setOffset(localOptions.offset);

        StringBuilder pageObjBuilder = new StringBuilder();
        pageObjBuilder.append(String.format("%s%s",pageObj.getObjectHeader(), '\n'));
        //dict start
        pageObjBuilder.append(String.format("%s","<<"));
        pageObjBuilder.append(String.format("%s %s%s","/Type","/Page",'\n'));
        pageObjBuilder.append(String.format("%s %s%s","/Parent",parent.getReference(),'\n'));

        pageObjBuilder.append(String.format("%s%s","/Resources",'\n'));
        pageObjBuilder.append("<<");
        pageObjBuilder.append(String.format(" %s %s","/ProcSet",PdfObjectRef.getProcSet()));
        pageObjBuilder.append(String.format("%s %s","/ExtGState",pageObj.getResources().getExtGStateEntry()));
        pageObjBuilder.append(String.format("%s %s","/XObject",pageObj.getImage().getXObjectEntry()));
        if(isOcrReady()){
            // A negative fontIndex means there is no font object, so the page gets no /Font
            // resource even when OCR is ready.
            if(fontIndex >= 0)
            {
                pageObjBuilder.append(String.format("%s %s","/Font",((PdfFont) this.objects.get(fontIndex)).getFontEntry()));
            }
        }
        pageObjBuilder.append(String.format("%s%s",">>",'\n'));

        pageObjBuilder.append(String.format("%s %s%s","/MediaBox",getMediaBox(),'\n'));

        pageObjBuilder.append(String.format("%s %s%s","/Contents",getObjectReference(pageObj.getContents()),'\n'));
        //dict end
        pageObjBuilder.append(String.format("%s%s",">>",'\n'));
        pageObjBuilder.append(String.format("%s%s",XrefEntry.getEndObj(),'\n'));

        // US-ASCII gives one byte per character, so the array length is exactly how far the offset
        // must advance.
        fileBytes = pageObjBuilder.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }

        localOptions.offset += fileBytes.length;

        GPDFContents contentObj = pageObj.getContents();
        contentObj.setOffset(localOptions.offset);
        // Compressed before the header is built because /Length must hold the exact byte count of
        // the deflated stream.
        byte[] pageInfoBytes = deflate(contentObj.getStreamBytes());

        String pageInfo = contentObj.getObjectHeader() + '\n';

        pageInfo += "<<";
        pageInfo += String.format("%s %d%s","/Length",pageInfoBytes.length,'\n');
        pageInfo += String.format("%s %s%s","/Filter","/FlateDecode",'\n');
        pageInfo += String.format("%s%s",">>",'\n');

        // An end-of-line must follow the stream keyword. This CRLF is not counted in /Length.
        pageInfo += String.format(" %s%s","stream","\r\n");

        fileBytes = pageInfo.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }

        localOptions.offset += fileBytes.length;
        try {
            stream.write(pageInfoBytes, 0, pageInfoBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }

        localOptions.offset += pageInfoBytes.length;
        pageInfo = "";
        pageInfo += String.format("%s%s%s%s%s","\r\n","endstream",'\n',XrefEntry.getEndObj(),'\n');

        fileBytes = pageInfo.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.offset += fileBytes.length;

        PageResources resourcesObj = pageObj.getResources();
        resourcesObj.setOffset(localOptions.offset);

        st = String.format("%s%s",resourcesObj.getObjectHeader(),'\n');
        st += resourcesObj.getBody();
        st += String.format("%s%s",XrefEntry.getEndObj(),'\n');
        fileBytes = st.getBytes(StandardCharsets.US_ASCII);
        try {
            stream.write(fileBytes, 0, fileBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.offset += fileBytes.length;

        PdfImage imageObj=pageObj.getImage();

        imageObj.setOffset(localOptions.offset);

        StringBuilder streamDescr = new StringBuilder();
        //stream start

        StringBuilder errMessage=new StringBuilder();
        // The image bytes are loaded before their header so /Length is known. On failure, 5 is
        // returned with the page, contents and resources objects already in the file.
        byte[] imageStreamBytes=loadImageStreamBytes(imageObj,this.namePrefix,errMessage);
        if(imageStreamBytes==null){
            return 5;
        }

        streamDescr.append(String.format("%s%s", imageObj.getObjectHeader(), '\n'));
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

            // Predictor 14 declares PNG row prediction. Each stored row must therefore begin with
            // a filter byte, and Colors, Columns and BitsPerComponent must match the stored rows.
            decodeParmsValue.append(String.format("%s %d%s","/Predictor",14,'\n'));
            decodeParmsValue.append(String.format("%s %d%s","/Colors",imageObj.getColorCount(),'\n'));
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
        localOptions.offset+=image1ByteDescr.length;

        try {
            stream.write(imageStreamBytes, 0, imageStreamBytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            return 5;

        }
        localOptions.offset+=imageStreamBytes.length;

        String image1Descr = String.format("%s%s%s%s%s","\r\n","endstream",'\n',XrefEntry.getEndObj(),'\n');

        byte[] image1Bytes = image1Descr.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            stream.write(image1Bytes, 0, image1Bytes.length);
        }
        catch(IOException io){
            io.printStackTrace();
            // This last write returns 2 rather than 5 and leaves the offset unchanged.
            return 2;

        }
        //stream end
        try {
            // Flush and sync failures are only logged. The page still counts as written and 0 is
            // returned.
            stream.flush();
            stream.getFD().sync();
        }
        catch(IOException io){
            io.printStackTrace();
        }
        localOptions.offset+=image1Bytes.length;
        return 0;

    }

    /**
     * Static and synchronized, so concurrent callers of deflate and inflate wait on the class
     * lock.
     */
    static private synchronized byte[] deflate(byte[] dataIn){
        // Deflate until the whole input is compressed; the output may be larger than the input
        ByteArrayOutputStream output = new ByteArrayOutputStream(dataIn.length);
        byte[] localData = new byte[inflateBufferSize];
        Deflater deflater = new Deflater(6);
        deflater.setInput(dataIn);
        deflater.finish();
        // Each deflate call fills at most one buffer, so the loop runs until finished() reports
        // all output flushed. An empty input still yields a short valid stream.
        while (!deflater.finished()) {
            int bytes = deflater.deflate(localData);
            output.write(localData, 0, bytes);
        }
        deflater.end();
        return output.toByteArray();
    }

    // PNG IEND chunk: zero length, type and CRC
    private static byte[] buildPngEndChunk() {
        // 12 bytes: 4 length, 4 type and 4 CRC with no data, hence a CRC over 0 data bytes.
        byte[] chunk = new byte[12];
        ByteCursor cursor = new ByteCursor(0);
        PngCrc.Writer.putInt(0, chunk, cursor);
        int typeOffset = cursor.position;
        PngCrc.Writer.putInt(1229278788, chunk, cursor);
        new PngCrc().writeCrc(chunk, typeOffset, 0);
        return chunk;
    }

    // PNG signature followed by the IHDR chunk
    private static byte[] buildPngHeaderChunk(int width, int height, int bitDepth, int colorType, int compression,
            int filter, int interlace) {
        // 33 bytes: 8 signature, 4 length, 4 type, 13 header data and 4 CRC.
        byte[] chunk = new byte[33];
        ByteCursor cursor = new ByteCursor(0);
        writeHex(chunk, "89504E470D0A1A0A", cursor);
        PngCrc.Writer.putInt(13, chunk, cursor);
        // A PNG CRC covers the chunk type and data but not the length, so it starts at the type
        // offset.
        int typeOffset = cursor.position;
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

    /**
     * Returns null on any error, including malformed compressed data.
     */
    static private synchronized byte[] inflate(byte[] dataIn){
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(dataIn);
            ByteArrayOutputStream output = new ByteArrayOutputStream(dataIn.length);
            byte[] buffer = new byte[inflateBufferSize];
            while (!inflater.finished()) {
                output.write(buffer, 0, inflater.inflate(buffer));
            }
            output.close();
            inflater.end();
            return output.toByteArray();
        }
        catch(Exception ex){
            return null;
        }
    }

    public void broadcastWarning(int mode, String reason){
        try {
            // Outside sync mode the warning goes straight to the UI. In sync mode it is broadcast
            // with command 1024, and it is dropped when appContext is null.
            if(!CloudTransfer.SYNC_MODE){
                MainActivity.showWarning(reason, mode);
            }
            else if(appContext != null) {
                Intent i = new Intent("SkanApp.FILTER");
                i.putExtra("COMMAND", 1024);
                i.putExtra("DATA", reason);
                i.putExtra("OCR_STATUS_FLAG", mode);

                LocalBroadcastManager.getInstance(appContext.getContext()).sendBroadcast(i);
            }
        }
        catch(Exception ex){
            String message = String.format("broadcastWarning. %s", ex.getMessage());
            Log.e("GPDFDocument", message);

        }
    }

    public String runOcrOnContents(int timeoutSec, int minTimeoutSec, final GPDFContents contentsPage, final String displayName) {

        // Only one content OCR runs at a time. runOcrOnPage uses a separate lock, so the two can
        // overlap.
        synchronized (OCR_LOCK) {
            // A too-short timeout returns before the page geometry fields are changed.
            if (timeoutSec < minTimeoutSec) {
                //Timeout too short for OCR - returns an empty string
                return "";
            }
            String result = "";

            // Assigned before submit, which makes the values visible to the worker thread.
            pageWidth = contentsPage.getPageWidth();
            pageHeight = contentsPage.getPageHeight();
            cropX = contentsPage.getCropX();
            cropY = contentsPage.getCropY();

            ExecutorService executor = Executors.newSingleThreadExecutor();

            long timeout = (long) timeoutSec;

            Callable<String> task = new Callable<String>() {
                @Override
                public String call() {
                    return this.runTask();
                }

                public String runTask() {
                    com.googlecode.tesseract.android.TessBaseAPI api = initOcr();
                    if (api == null) {
                        return "";
                    }
                    // hashCode() here is the anonymous Callable's own, the same value the caller
                    // gets from task.hashCode(). This lets the timeout path stop this task's
                    // engine.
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
                    // On timeout the result stays empty, and stopping the engine lets the worker's
                    // recognition end.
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
                // The interrupt flag is restored before wrapping, so callers further up still see
                // it.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                // A failed recognition also yields an empty string, after a one-second pause.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exi) {
                    exi.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            } finally {
                try {
                    // Runs whatever the outcome, interrupting the worker so no OCR thread outlives
                    // this call.
                    future.cancel(true);
                    executor.shutdownNow();

                } catch (Exception e) {
                    Log.e("PDF", e.getMessage());

                }
            }
            return result;

        }
    }

    private String runOcrOnPage(int timeoutSec, int minTimeoutSec, final PdfObject page, final String imagePath) {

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
                    com.googlecode.tesseract.android.TessBaseAPI api = initOcr();
                    if (api == null) {
                        return "";
                    }
                    // Same key as task.hashCode() outside, so the timeout branch can stop this
                    // engine.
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
                    // The page number is shown 1-based, followed by docTitle plus .pdf, or
                    // displayName when the title is empty.
                    broadcastWarning(2, String.format("%s %d, %s", MainActivity.getLocalizedString("ocr_timeout_warning"),
                            page.getPageIndex() + 1, docTitle.isEmpty() ? displayName : String.format("%s%s", docTitle, ".pdf")));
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

    private synchronized int writePageTree(FileOutputStream stream,PdfRequestOptions localOptions, PdfObjectRef pages,AppContext cloudContext){
        int ret = 0;

        int kidsCount = pages.getKidCount();
        XrefEntry entry = null;

        for (int i = 0; i < kidsCount; i++) {
            entry = pages.getKid(i);
            if(entry.getType()== 3){
                // Depth-first, so pages are written in tree order.
                writePageTree(stream,localOptions,(PdfObjectRef)entry,cloudContext);
            }

            else if(entry.getType() == 2){
                try {
                    PdfObject pageObj = (PdfObject) entry;

                    // A page index at or beyond pageCount stops the whole tree write with 2.
                    if (pageObj.getPageIndex() >= pageCount) {
                        AppUtils.addDebugLog(String.format("writePagesInOrder. node.getPageCount():%d idx:%d >= mPageCount:%d", pages.getPageCount(), pageObj.getPageIndex(), pageCount), true);
                        return 2;
                    }
                    // Starts from STATUS_FLAG_PDF. With OCR ready 0x4000 is added (20480), then
                    // one color-mode bit. For example, OCR ready with grayscale gives 0x25000.
                    int flags = 4096;
                    if (isOcrReady())
                        flags = 20480;

                    switch (pageObj.getImage().getColorMode()) {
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
                        cloudContext.updateProgress(flags, String.format("%d/%d", pageObj.getPageIndex() + 1, pageCount));

                    if (isOcrReady()) {
                        try {
                            String imagePathName = this.namePrefix + pageObj.getImage().getFileName();
                            String textPathName = imagePathName + ".ocr";

                            File imgFile = new File(textPathName);

                            // An existing cache file, even an empty one, skips OCR for this page.
                            if (imgFile.exists()) {
                                String cachedText = readFileText(imgFile);
                                if (cachedText != null && !cachedText.isEmpty()) {
                                    pageObj.getContents().addOcrText(cachedText);
                                }
                            } else if (MainActivity.ocrTimeout >= MIN_OCR_TIMEOUT) {

                                String RecognizedText=runOcrOnPage(MainActivity.ocrTimeout,MIN_OCR_TIMEOUT,pageObj,imagePathName);
                                if (RecognizedText != null && !RecognizedText.isEmpty()) {
                                    pageObj.getContents().addOcrText(RecognizedText);
                                }
                                // A failed write removes the partial cache file, so a later run
                                // does OCR again rather than reading it.
                                if (!writeTextFile(RecognizedText, imgFile)) {
                                    if (imgFile.exists()) {
                                        imgFile.delete();
                                    }
                                }
                            }
                        } catch (OutOfMemoryError ex) {
                            // OCR failures, including running out of memory, are logged, and the
                            // page is still written without text.
                            String message = String.format("writePagesInOrder %s", ex.getMessage());
                            Log.e("PDF", message);
                            AppUtils.addDebugLog(message, true);
                        } catch (Exception ex) {
                            String message = String.format("writePagesInOrder %s", ex.getMessage());
                            Log.e("PDF", message);
                            AppUtils.addDebugLog(message, true);
                        }
                    }

                    // The current tree node becomes the page's /Parent.
                    ret = writePage(stream, localOptions, pages, (PdfObject) entry);
                    if (ret != 0) {
                        cloudContext.updateProgress(8192, "");
                        return ret;
                    }
                }catch(Exception ex){
                    String message = String.format("writePagesInOrder page objNumber:%d ex:%s", entry.getObjectNumber(),ex.getMessage());
                    Log.e("GPDFDocument", message);
                    AppUtils.addDebugLog(message, true);
                    return 2;

                }
            }
        }
        return ret;
    }


    public static String formatRect(Rect r) {
        // Translation-only matrix operands: unit scale and no rotation, moved to left, top.
        return String.format("%d %d %d %d %d %d",1,0,0,1,r.left, r.top);

    }

    public static int scaleToDpi(int crop, int dpi){
        // Points to pixels, truncated toward zero: 100 points at 150 dpi gives 208.
        double tmp = crop * dpi;
        tmp /= 72;
        return (int)tmp;
    }

    void fillRect(int dpi_src, int xpix0, int ypix0, int xpix1, int ypix1, PdfRect rect ){

        rect.x0 = xpix0;
        rect.y0 = ypix0;
        rect.x1 = xpix1;
        rect.y1 = ypix1;

        // The division is integer: 10 pixel rows at 300 dpi give 720/300 = 2, not 2.4. A dpi_src
        // of 0 throws ArithmeticException.
        double height = 72 * Math.abs(ypix1 - ypix0)/dpi_src;
        double width = 72 * Math.abs(xpix1 - xpix0)/dpi_src;

        // A box under 2 points tall but wider than 2 points is collapsed onto its vertical
        // midline.
        if((height < 2) && (2 < width)){
            //reduce height
            rect.y0 = rect.y1 = (ypix0 + ypix1)/2;

        }


    }

    public static double roundToThousandths(double val) {
        // 1.23456 becomes 1.235.
        double integer = (double) Math.round(val * 1000);
        double result = integer / 1000;
        if (result == 0.0) {
            return 0.0;
        }
        return result;
    }

    public static void fillRotationMatrix(GPDFWritingDirectionType direction, int xpix0, int ypix0, int xpix1, int ypix1, PdfMatrix matrix){
        // Pixel y grows downward while PDF y grows upward, hence ypix0 - ypix1. A level line gives
        // angle 0 and the identity matrix.
        double angleInRadians = Math.atan2(ypix0 - ypix1,xpix1 - xpix0);
        matrix.a = Math.cos(angleInRadians);
        matrix.b = Math.sin(angleInRadians);
        matrix.c = -Math.sin(angleInRadians);
        matrix.d = Math.cos(angleInRadians);
        switch(direction){
            // Right-to-left text mirrors the x axis by negating the first column.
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
        // For right-to-left text the word's ends swap, so the start is the right pixel corner.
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
        // A zero-length baseline has no direction, so its start point is used instead of a
        // projection.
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
        // The width is the diagonal from the start corner to the opposite corner, in points.
        double length = Math.sqrt(squaredDistance(left,bottom,right,right_top ))*72.0;
        dpi_factor = (double)dpi;

        // Pixels to points with y flipped. At 300 dpi, pixel (600, 300) on a 792-point page
        // becomes (144, 720).
        position.x = (pointX*72.0)/dpi_factor;
        position.y = (double)pageHeight - (pointY*72.0)/dpi_factor;

        position.width = length/dpi_factor;

    }

    public static float fitScale(int scW, int scH, int bmW, int bmH) {
        //Always contains a full bitmap
        double xFactor = (double) scW/(double) bmW;
        double yFactor = (double)scH/(double)bmH;
        // The smaller factor keeps the whole bitmap on screen: a 1080x1920 screen with a 2160x2880
        // bitmap gives 0.5.
        float factor = (float)Math.min(xFactor,yFactor);
        return factor;
    }

    public static int centerOffset(int scW, int scH, int bmW, int bmH) {
        double xFactor = (double) scW/(double) bmW;
        double yFactor = (double)scH/(double)bmH;
        float factor = (float)Math.min(xFactor,yFactor);
        // Horizontal margin. For the example above, (1080 - 1080)/2 gives 0.
        float off = ((float)scW - (float)bmW * factor) / 2.0f + 0.5f;//0.5 is to emulate round

        return (int)off;
    }
    public static int centerOffsetFloat(int scW, int scH, int bmW, int bmH) {
        float xFactor = (float) scW/(float) bmW;
        float yFactor = (float)scH/(float)bmH;
        float factor = (float)Math.min(xFactor,yFactor);

        // Vertical margin, taken from scH. For the example above, (1920 - 1440)/2 gives 240.
        float off = ((float)scH - (float)bmH * factor) / 2.0f + 0.5f;//0.5 is to emulate round

        return (int)off;
    }

}
