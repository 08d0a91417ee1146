/*
 * Writes a byte buffer or a bitmap to a destination Uri on a background thread, reporting percent
 * progress to an optional ProgressBar and saving a square JPEG thumbnail next to it. The AsyncTask
 * callbacks drive the flow: onPreExecute shows the bar, and doInBackground calls saveFile.
 * saveFile sends content: Uris to saveToUri and writes any other Uri string as a plain file path.
 * Each written chunk publishes a percent, which updateProgress applies on the UI thread. Failures
 * are recorded in errorMessage on the worker thread, and handleResult reads it in onPostExecute,
 * hiding the bar and showing the message only when the result is false.
 */
package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class CreateFileTask extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "CreateFileAsync";

    /**
     * Optional; every use below is guarded by a null check.
     */
    private ProgressBar progressBar = null;
    private CloudTransfer cloudTransfer = null;

    /**
     * Bytes written by saveFile, and by saveToUri when useStream is false; totalBytes is taken
     * from their length in the constructor.
     */
    private byte[] data = null;
    private android.graphics.Bitmap bitmap = null;
    /**
     * In saveToUri, useStream false writes data; useStream true with compressBitmap true writes
     * the bitmap as JPEG; useStream true with compressBitmap false writes nothing and still
     * reports success.
     */
    private boolean compressBitmap = false;
    private boolean useStream = false;

    private ContentResolver contentResolver;

    /**
     * Temp folder path with a trailing separator, built once; saveToUri appends the Uri's last
     * path segment to it.
     */
    private String thumbDir = null;
    private String parentPath = null;
    private MainActivity activity = null;
    private boolean flag = false;

    /**
     * Starts true so the bar spins until the first progress value arrives, then updateProgress
     * flips it once.
     */
    private boolean indeterminate = true;

    private Uri uri = null;

    /**
     * Stays 0 when data is null.
     */
    private long totalBytes = 0;


    /**
     * Set on the worker thread and read in handleResult after doInBackground has returned, so no
     * two threads touch it at once.
     */
    private String errorMessage = null;


    /**
     * Puts the bar into spinner mode right away on the calling thread; it only becomes visible
     * later, in onPreExecute.
     */
    public CreateFileTask(byte[] data, android.graphics.Bitmap bitmap, boolean compressBitmap, boolean useStream, ContentResolver contentResolver, Uri uri, String parentPath, boolean status, ProgressBar progressBar, CloudTransfer cloudTransfer, MainActivity activity)
    {
        this.data = data;
        this.bitmap = bitmap;
        this.compressBitmap = compressBitmap;
        this.useStream = useStream;
        this.contentResolver = contentResolver;
        this.uri = uri;
        this.totalBytes = data != null ? data.length : 0;
        // For example, a Temp folder "/x/SkanApp/Temp" becomes "/x/SkanApp/Temp/".
        this.thumbDir = String.format("%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator);
        this.parentPath = parentPath;
        this.flag = status;
        this.progressBar = progressBar;

        this.indeterminate = true;
        if (this.progressBar != null)
        {
            this.progressBar.setIndeterminate(this.indeterminate);
        }


        this.cloudTransfer = cloudTransfer;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        return saveFile(voids);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean status)
    {
        handleResult(status);
    }

    /**
     * Cuts at the last dot anywhere in the string, so "scan.v2.pdf" gives "scan.v2" and "a.b/c"
     * gives "a".
     */
    static public String stripExtension(String str)
    {
        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.

        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.

        return str.substring(0, pos);
    }

    /**
     * Keeps the dot: "scan.pdf" gives ".pdf", and a name without a dot gives an empty result.
     */
    static public String getExtension(String filename)
    {
        int dotPos = filename.lastIndexOf('.');
        if (dotPos == -1)
        {
            return "";
        }
        return filename.substring(dotPos);
    }

    /**
     * Matches the suffix case-insensitively, so "PAGE.JPG" is true, and ".pdf" counts alongside
     * .jpeg, .jpg and .bmp.
     */
    private boolean isImageFile(String srcPath)
    {
        boolean status = false;
        String ext = srcPath.toLowerCase();

        if (ext.toLowerCase().endsWith(".jpeg") ||
                ext.toLowerCase().endsWith(".jpg") ||
                ext.toLowerCase().endsWith(".bmp") ||
                ext.toLowerCase().endsWith(".pdf"))
        {
            status = true;
        }
        return status;
    }

    /**
     * Encodes thumb as JPEG in memory, then replaces the contents of file with it. Returns false
     * only when the file cannot be opened or the encode fails.
     */
    private boolean saveThumbnail(android.graphics.Bitmap thumb, File file)
    {
        boolean status = true;
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(file);
        }
        catch (java.io.FileNotFoundException ex)
        {
            android.util.Log.e(TAG, String.format("doSaveThumbnail. Ex:%s",ex.getMessage()));
            return false;
        }
        catch (Exception ex)
        {
            android.util.Log.e(TAG, String.format("doSaveThumbnail. Ex:%s",ex.getMessage()));
            return false;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100; the whole image is buffered before anything reaches the file.
        if (thumb.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, stream))
        {
            // IOExceptions from flushing, writing and closing are caught without changing the
            // result.
            try
            {
                stream.flush();
            }
            catch (IOException e)
            {
            }
            byte[] byteArray = stream.toByteArray();

            try
            {
                fos.write(byteArray);
            }
            catch (IOException ex)
            {
            }

            try
            {
                fos.flush();
            }
            catch (IOException ex)
            {
            }

            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
            }

            try
            {
                fos.close();
            }
            catch (IOException ex)
            {
            }

            // The thumb is recycled only after a successful encode, so callers must not draw it
            // once this returns true.
            if (thumb != null)
            {
                thumb.recycle();
            }
        }
        else
        {
            com.brivetia.skanapp.AppSettings.addDebugLog("doThumbnail. Failed to save as JPEG " + file.getAbsolutePath(), true);
            status = false;
        }
        return status;
    }


    /**
     * Extracts an image from the PDF at path, then scales it to fit and centers it on a grey
     * maxSize square. Returns null if the file is missing, the extraction yields null, or anything
     * throws.
     */
    private Bitmap renderPdfThumbnail(String path, StringBuilder sb, int maxSize)
    {
        Bitmap thumb = null;
        try
        {
            File file = new File(path);
            if (file.exists())
            {
                Bitmap bitmap = com.brivetia.skanapp.pdf.GPDFDocument.extractImage(path, 1, sb, null);
                if (bitmap != null)
                {
                    // Fit factor: with maxSize 200 and a 1000x500 image, min(0.2, 0.4) is 0.2,
                    // which draws a 200x100 image offset by (0, 50).
                    float factor = Math.min((float) maxSize / (float) bitmap.getWidth(), (float) maxSize / (float) bitmap.getHeight());
                    thumb = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(thumb);

                    // Center the thumbnail
                    Matrix matrix = new Matrix();
                    matrix.setScale(factor, factor);
                    matrix.postTranslate((float) (maxSize - (bitmap.getWidth() * factor)) / 2, (float) (maxSize - (bitmap.getHeight() * factor)) / 2);
                    // The grey fill shows in the bands left by the aspect ratio.
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(bitmap, matrix, paint);

                    // Only the square is returned, so the extracted image is recycled here.
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            thumb = null;
        }
        return thumb;
    }

    /**
     * Same fit-and-center as renderPdfThumbnail, for an in-memory bitmap that is left unrecycled.
     * A null bitmap throws inside the try and yields null, which callers treat as having no
     * thumbnail.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxSize)
    {
        Bitmap thumb = null;
        try
        {
            // Example: with maxSize 120 and a 600x800 bitmap, min(0.2, 0.15) is 0.15, giving
            // 90x120 at x offset (120-90)/2 = 15 and y offset 0.
            float factor = Math.min((float) maxSize / (float) bitmap.getWidth(), (float) maxSize / (float) bitmap.getHeight());
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Clears no flags and sets FILTER_BITMAP_FLAG, forcing bitmap filtering on every draw
            // to this canvas.
            PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            thumb = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumb);
            canvas.setDrawFilter(setfil);

            // Center the thumbnail
            Matrix matrix = new Matrix();
            matrix.setScale(factor, factor);
            matrix.postTranslate((float) (maxSize - (bitmap.getWidth() * factor)) / 2, (float) (maxSize - (bitmap.getHeight() * factor)) / 2);
            canvas.drawColor(Color.argb(255, 210, 210, 210));
            canvas.drawBitmap(bitmap, matrix, paint);

            return thumb;
        }
        catch (Exception e)
        {
            thumb = null;
        }
        return thumb;
    }



    /*
     **********************************************************************************
     * copyPdfToTemp
     *
     * Copies the document behind a Uri into the Temp directory
     *
     **********************************************************************************
     */
    private String copyPdfToTemp(Uri uri)
    {
        // Holds the destination path only once the copy loop finishes; any failure leaves it at
        // its initial value.
        String dstPdf = "";
        InputStream iStream = null;
        try
        {
            // A null last segment throws here, and the outer catch returns the initial value.
            String filename = uri.getLastPathSegment();

            if (filename.endsWith(".pdf"))
            {
                // Using SAF?
                DocumentFile srcDocFile = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
                // Nothing is copied unless the document exists, is a file and can be read.
                if (srcDocFile.exists() && srcDocFile.isFile() && srcDocFile.canRead())
                {
                    // Create a stream to read from source SD Card file
                    iStream = contentResolver.openInputStream(uri);

                    // The file goes into the Temp app folder, named from srcDocFile.getName().
                    // FileOutputStream overwrites any file already there.
                    String dstPdfPath = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, srcDocFile.getName());
                    File dstPdfFile = new File(dstPdfPath);
                    ReadableByteChannel inputChannel = null;
                    FileChannel outputChannel = null;
                    try
                    {
                        inputChannel = Channels.newChannel(iStream);
                        outputChannel = new FileOutputStream(dstPdfFile).getChannel();

                        long written = 0;
                        while (true)
                        {
                            // Copies up to 64 KiB per call at position written and stops on the
                            // first call that moves no bytes. For example, 150 KiB copies as 64,
                            // 64, 22, then 0.
                            long byteRead = outputChannel.transferFrom(inputChannel, written, 1024 * 64);
                            if (byteRead > 0)
                            {
                                written += byteRead;
                            }
                            else
                            {
                                break;
                            }
                        }
                        dstPdf = dstPdfPath;
                    }
                    catch (Exception ex)
                    {
                        // The message is kept for handleResult, and dstPdf keeps its initial
                        // value.
                        errorMessage = ex.getMessage();
                    }
                    finally
                    {
                        if (inputChannel != null)
                        {
                            inputChannel.close();
                        }
                        if (outputChannel != null)
                        {
                            outputChannel.close();
                        }
                        if (iStream != null)
                        {
                            iStream.close();
                        }
                    }
                }
            }
            else
            {
                // Using SAF?
                DocumentFile srcDocFile = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
                if (srcDocFile.exists() && srcDocFile.isFile() && srcDocFile.canRead())
                {
                    // Create a stream to read from source SD Card file
                    iStream = contentResolver.openInputStream(uri);

                    String dstPdfPath = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, srcDocFile.getName());
                    File dstPdfFile = new File(dstPdfPath);
                    ReadableByteChannel inputChannel = null;
                    FileChannel outputChannel = null;
                    try
                    {
                        inputChannel = Channels.newChannel(iStream);
                        outputChannel = new FileOutputStream(dstPdfFile).getChannel();

                        long written = 0;
                        while (true)
                        {
                            long byteRead = outputChannel.transferFrom(inputChannel, written, 1024 * 64);
                            if (byteRead > 0)
                            {
                                written += byteRead;
                            }
                            else
                            {
                                break;
                            }
                        }
                        dstPdf = dstPdfPath;
                    }
                    catch (Exception ex)
                    {
                        errorMessage = ex.getMessage();
                    }
                    finally
                    {
                        if (inputChannel != null)
                        {
                            inputChannel.close();
                        }
                        if (outputChannel != null)
                        {
                            outputChannel.close();
                        }
                        if (iStream != null)
                        {
                            iStream.close();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        return dstPdf;
    }


    /*
     **********************************************************************************
     * saveToUri
     *
     * Writes the data, or the bitmap as JPEG, to the SAF Uri and saves a thumbnail
     *
     **********************************************************************************
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean saveToUri(Context context)
    {
        boolean status = false;
        try
        {
            // Enters the branch when useStream is false or compressBitmap is true; see the
            // compressBitmap field for the three cases.
            if (!useStream || compressBitmap)
            {
                byte[] byteArray = null;
                InputStream iStream = null;
                OutputStream oStream = null;

                if (useStream)
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is encoded fully in memory so its length is known for the percent
                    // calculation.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byteArray = stream.toByteArray();
                    iStream = new ByteArrayInputStream(byteArray);
                    oStream = context.getContentResolver().openOutputStream(uri);
                }
                else
                {
                    oStream = context.getContentResolver().openOutputStream(uri);
                    byteArray = this.data;
                    iStream = new ByteArrayInputStream(byteArray);
                }

                byte[] buffer = new byte[1024 * 4];
                int byteCount;
                // Percent example: for 10000 bytes, the first 4096-byte chunk leaves 5904, and
                // 4096/10000*100 truncates to 40. Empty input makes read return -1 at once, so no
                // division happens.
                long totalReadAmount = byteArray.length;
                long sizeToWrite = totalReadAmount;

                int percent;
                while ((byteCount = iStream.read(buffer)) > 0)
                {
                    oStream.write(buffer, 0, byteCount);

                    totalReadAmount -= byteCount;
                    percent = (int) ((float) (((float) (sizeToWrite - totalReadAmount) / sizeToWrite) * 100.0f));
                    publishProgress(percent);
                }

                // Close stream
                iStream.close();
                oStream.close();

                // Colons in the last segment become folder separators; a segment
                // "primary:Scans/a.jpg" gives thumbDir + "primary/Scans/a.jpg.thumb".
                String thumbPath = String.format("%s%s%s", thumbDir, uri.getLastPathSegment().replace(":", File.separator), ".thumb");
                // The thumbnail is always made from bitmap, even when data was written; a null
                // bitmap skips the thumbnail.
                android.graphics.Bitmap thumb = scaleBitmap(bitmap, PreviewOverlay.getPreviewListViewThumbnailWidth());
                if (thumb != null)
                {
                    File thumbFile = new File(thumbPath);
                    // The colon replacement can produce nested folders, so missing parents are
                    // created first.
                    if (!thumbFile.getParentFile().exists())
                    {
                        thumbFile.getParentFile().mkdirs();
                    }
                    // An existing thumbnail is kept rather than overwritten.
                    if (!thumbFile.exists())
                    {
                        if (!saveThumbnail(thumb, thumbFile))
                        {
                            com.brivetia.skanapp.AppSettings.addDebugLog(String.format("save2SDCard. File to save file:%s", thumbFile.getAbsolutePath()), true);
                        }
                    }
                }

                // Success does not depend on the thumbnail being saved.
                status = true;
            }
            else
            {
                // Nothing to write
                status = true;
            }
        }
        catch (Exception ex)
        {
            // Prefixes the exception text with the localized "error_file_save" string.
            String msg = String.format("%s SAF Ex:%s", MainActivity.getString("error_file_save"), ex.getMessage());
            android.util.Log.e(TAG, msg);
            errorMessage = msg;
        }
        return status;
    }


    /*
     **********************************************************************************
     * saveFile
     *
     * Writes the data to the Uri (SAF or file path) and saves a thumbnail
     *
     **********************************************************************************
     */
    protected Boolean saveFile(Void... voids)
    {
        boolean status = false;
        // Any Uri that is not content: is used in its string form, as is, as a file path.
        String path = uri.toString();

        if (path.startsWith("content:"))
        {
            return saveToUri(activity.getApplicationContext());
        }

        InputStream iStream = null;
        OutputStream oStream = null;
        try
        {
            // A null data array throws here and lands in the generic catch, leaving errorMessage
            // null, so handleResult shows nothing.
            iStream = new ByteArrayInputStream(this.data);
            oStream = new FileOutputStream(new File(path));
            byte[] buffer = new byte[1024 * 4];
            int byteCount;
            long totalReadAmount = totalBytes;

            int percent;
            while ((byteCount = iStream.read(buffer)) > 0)
            {
                oStream.write(buffer, 0, byteCount);

                totalReadAmount -= byteCount;
                // Same percent formula as saveToUri, measured against the totalBytes fixed in the
                // constructor.
                percent = (int) ((float) (((float) (totalBytes - totalReadAmount) / totalBytes) * 100.0f));
                publishProgress(percent);
            }

            // The node is built only to derive the thumbnail path; SAF-type nodes use the Temp
            // folder, and other nodes use a ".thumbnails" location built from the node path.
            FileNode fileNode = new FileNode(parentPath, path, FileNodeType.File, null);

            String thumbPath = fileNode.isSAFType() ? FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileNode.getName(), ".thumb") : FileNode.getThumbnailPath(fileNode.getPath(), fileNode.getName(), ".thumbnails", ".thumb");
            android.graphics.Bitmap thumb = scaleBitmap(bitmap, PreviewOverlay.getPreviewListViewThumbnailWidth());
            if (thumb != null)
            {
                File thumbFile = new File(thumbPath);
                if (!thumbFile.getParentFile().exists())
                {
                    thumbFile.getParentFile().mkdirs();
                }
                if (!thumbFile.exists())
                {
                    if (!saveThumbnail(thumb, thumbFile))
                    {
                        com.brivetia.skanapp.AppSettings.addDebugLog(String.format("save2SDCard. File to save file:%s", thumbFile.getAbsolutePath()), true);
                    }
                }
            }

            // Set once the data is written, whatever happens to the thumbnail.
            status = true;
        }
        catch (IOException e)
        {
            errorMessage = e.getMessage();
        }
        catch (Exception ex)
        {
            // Other exceptions are only printed, so errorMessage stays as it was.
            ex.printStackTrace();
        }
        finally
        {
            // Close errors can replace errorMessage but never change the returned status.
            try
            {
                if (iStream != null)
                {
                    iStream.close();
                }
                if (oStream != null)
                {
                    oStream.close();
                }
            }
            catch (IOException e)
            {
                errorMessage = e.getMessage();
            }
        }
        return status;
    }


    /*
     **********************************************************************************
     * updateProgress
     *
     * Turns progress bar from spinner to % progress
     *
     **********************************************************************************
     */
    protected void updateProgress(Integer... values)
    {
        // Runs on the UI thread with the percent passed to publishProgress in values[0].
        if (this.progressBar != null)
        {
            if (this.indeterminate)
            {
                this.indeterminate = false;
                this.progressBar.setIndeterminate(this.indeterminate);
            }
            this.progressBar.setProgress(values[0]);
        }
    }


    /*
     **********************************************************************************
     * onPreExecute
     *
     * API Method - Async Task baseclass
     *
     **********************************************************************************
     */
    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the bar is visible before the first
        // progress value.
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /*
     **********************************************************************************
     * handleResult
     *
     * Hides the progress bar and displays the error, if any
     *
     **********************************************************************************
     */
    protected void handleResult(Boolean status)
    {
        try
        {
            if (progressBar != null)
            {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            // A message appears only when saving failed and a reason was recorded; silent failures
            // leave the UI unchanged apart from the hidden bar.
            if (!status && errorMessage != null)
            {
                activity.showMessageTop(errorMessage, activity.mPreview.getToolbarHeight());
            }
        }
        catch (Exception ex)
        {
            // Any exception while showing the result falls back to a plain message with its own
            // text.
            activity.showMessage(ex.getMessage());
        }
    }
}
