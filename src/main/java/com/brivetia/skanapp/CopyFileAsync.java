/*
 * Copies one source document, given as a content URI, into a destination folder on an AsyncTask
 * background thread, reports percent progress to an optional ProgressBar, and afterwards adds a
 * FileNode for the copy to the file list adapter on the UI thread. A destination string starting
 * with "content:" is treated as a Storage Access Framework tree and handled by save2SDCard, which
 * also builds a thumbnail and keyword file from a temporary local copy. Any other destination is a
 * plain directory, written with FileOutputStream under a unique "name(n).ext" name. doInBackground
 * sets mFN, mErrMsg and mFileName, and onPostExecute reads them, so they carry the result across
 * the AsyncTask lifecycle.
 */
package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanapp.pdf.GPDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * The Boolean result decides what onPostExecute does: true adds mFN to the adapter and false shows
 * mErrMsg. Integer progress values are percentages from 0 to 100.
 */
public class CopyFileAsync extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "CopyFileAsync";
    /**
     * Adapter that receives the new node. When it is null the file branch builds no node, so
     * nothing is added.
     */
    private FilesAdapter mFA = null;
    private ContentResolver mCR = null;
    private FileNode mFN = null;
    private ArrayList<String> mPaths = new ArrayList<>();
    private int mChildCountSrc = 0;
    private int mChildCountDest = 0;
    /**
     * Either a filesystem directory or a tree URI string. The "content:" prefix check in
     * doInBackground chooses the branch from this value.
     */
    private String mDestinationFolder = null;
    /**
     * Temp directory path ending in a separator, so later String.format calls can append a
     * relative path directly. SAF thumbnails and keyword files are written under it.
     */
    private String mFolderTemp = null;
    /**
     * Starts as the requested name and is replaced by getUniqueDestinationPath with the name
     * actually chosen.
     */
    private String mFileName  = null;
    /**
     * Last error text. It is shown only when the task returns false, and only if it is non-null.
     */
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private boolean mIsSourceSAF = false;
    private Uri mSourceUri = null;
    /**
     * Expected byte count of the source. The copy loops use it as the denominator of the progress
     * percentage.
     */
    private long mSourceLen = 0;

    private ProgressBar mPB = null;
    /**
     * The bar starts indeterminate and is switched to determinate on the first progress update.
     */
    private boolean mPBIsIndeterminate = true;
    private CloudTransfer mCloudTransfer = null;

    private volatile boolean _doStop = false;

    private boolean mInvalidFormatDetected  = false;

    public CopyFileAsync(FilesAdapter fa, ContentResolver cr,
                         Uri sourceUri,
                         long sourceLen,
                         String destinationFolder,
                         String fileName,
                         boolean isSourceSAF,
                         ProgressBar pb,
                         CloudTransfer cloudTransfer,
                         MainActivity activity) {
        super();
        mFA = fa;
        mCR = cr;
        mSourceUri = sourceUri;
        mSourceLen = sourceLen;
        mDestinationFolder = destinationFolder;
        // The trailing separator is part of mFolderTemp, so the thumbnail paths built in
        // save2SDCard need no separator of their own.
        mFolderTemp = String.format("%s%s", MainActivity.SKANAPP_TEMP_PATH, File.separator);
        mFileName = fileName;
        mIsSourceSAF = isSourceSAF;
        mPB = pb;
        mPBIsIndeterminate = true;
        if (mPB != null ) {
            mPB.setIndeterminate(mPBIsIndeterminate);
        }
        mCloudTransfer = cloudTransfer;
        mActivity = activity;
    }

    /**
     * Strips only the last dot and what follows it, so "scan.v2.pdf" gives "scan.v2", a name with
     * no dot is returned whole, and ".hidden" gives "".
     */
    public static String getBaseName(String file) {
        int i = file.lastIndexOf('.');
        if (i == -1) return file;
        return file.substring(0, i);
    }

    /**
     * Returns the extension including its dot, as in ".pdf", or "" when there is no dot.
     * getBaseName plus this value rebuilds the original name.
     */
    public static String getBaseExt(String file) {
        int i = file.lastIndexOf('.');
        if (i == -1) return "";
        return file.substring(i);
    }

    /**
     * Creates the destination folder if needed, then probes numbered names until one is free, for
     * example "a.jpg" taken and "a(1).jpg" taken gives "a(2).jpg". It stores the chosen name in
     * mFileName and returns the absolute path, or "" with mErrMsg set if anything throws.
     */
    private String getUniqueDestinationPath() {
        try {
            File file2Save = new File(mDestinationFolder);
            if (!file2Save.exists()) {
                file2Save.mkdirs();
            }
            String filePath = String.format("%s%s%s", mDestinationFolder, File.separator, mFileName);
            File file = new File(filePath);
            if (file.exists()) {
                int ix=1;
                // Each candidate is rebuilt from the original file name rather than the previous
                // candidate, so suffixes never stack into "a(1)(2).jpg".
                do {
                    filePath = String.format("%s%s%s(%d)%s",
                            file.getParent(), File.separator,
                            getBaseName(file.getName()), ix++,
                            getBaseExt(file.getName()));
                } while (new File(filePath).exists());
                file = new File(filePath);
            }
            mFileName = file.getName();
            return file.getAbsolutePath();
        } catch (Exception ex) {
            mErrMsg = ex.getMessage();
            return "";
        }
    }

    /**
     * Matching ignores case, so "IMG.JPG" qualifies. The same four extensions drive thumbnail
     * creation in save2SDCard.
     */
    private boolean canDoThumbnail(String fileName) {
        String s = fileName.toLowerCase();
        return s.toLowerCase().endsWith(".jpeg") || s.toLowerCase().endsWith(".jpg") ||
                s.toLowerCase().endsWith(".bmp") || s.toLowerCase().endsWith(".pdf");
    }
    /**
     * Encodes the bitmap as JPEG at quality 100 into memory, then writes the bytes to file2Save.
     * Errors during write, flush and close are swallowed and the method still returns true. The
     * bitmap is recycled only on that success path, so callers must not draw it afterwards.
     */
    private boolean doSaveThumbnail(Bitmap bmp, File file2Save) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file2Save);
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.format("doSaveThumbnail. Ex:%s", e.getMessage()));
            return false;
        } catch (Exception ex) {
            Log.e(TAG, String.format("doSaveThumbnail. Ex:%s", ex.getMessage()));
            return false;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A failed encode returns false before the bitmap is recycled.
        if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
            AppSettings.addDebugLog("doThumbnail. Failed to save as JPEG " + file2Save.getAbsolutePath(), true);
            return false;
        }
        try {
            stream.flush();
        } catch (IOException e) {
        }
        byte[]byteArray = stream.toByteArray();
        try {
            fos.write(byteArray);
        } catch (IOException e) {
        }
        try {
            fos.flush();
        } catch (IOException e) {
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        try {
            fos.close();
        } catch (IOException e) {
        }
        if (bmp != null) {
            bmp.recycle();
        }
        return true;
    }

    /**
     * Renders page 1 of the PDF through GPDFDocument.extractImage and letterboxes it into a square
     * of thumbnailSize. sbKeywords is handed to the extractor, and save2SDCard writes out whatever
     * it holds afterwards. It returns null for a missing file, a null page image or any exception.
     */
    private Bitmap doThumbnailKeywordsPDF2Bmp(String filePath, StringBuilder sbKeywords, int thumbnailSize) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            Bitmap bmp = GPDFDocument.extractImage(filePath, 1, sbKeywords, null);
            if (bmp == null) {
                return null;
            }
            // Uniform fit scale. For a size of 100 and a 400x200 page it is min(0.25, 0.5) = 0.25,
            // giving a 100x50 image.
            float scale = Math.min((float) thumbnailSize / bmp.getWidth(), (float) thumbnailSize / bmp.getHeight());
            Bitmap newbmp = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            Canvas canvas = new Canvas(newbmp);
            Matrix mat = new Matrix();
            mat.setScale(scale, scale);
            // Centres the scaled image. In the 400x200 example the offset is ((100-100)/2,
            // (100-50)/2) = (0, 25), so gray bands sit above and below.
            mat.postTranslate(((float)thumbnailSize - (float)bmp.getWidth() * scale)/2.0f, ((float)thumbnailSize - (float)bmp.getHeight() * scale)/2.0f);
            // The light gray fill shows in the bands the scaled image does not cover.
            canvas.drawColor(Color.argb(0xff, 0xd2, 0xd2, 0xd2));
            canvas.drawBitmap(bmp, mat, paint);
            if (bmp != null) {
                bmp.recycle();
            }
            return newbmp;
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Uses the same fit-and-centre scaling as the PDF path for decodable images. If decodeFile
     * returns null, getWidth throws and the catch returns null.
     */
    private Bitmap doThumbnail2Bmp(String filePath, int thumbnailSize) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            Bitmap bmp = BitmapFactory.decodeFile(filePath);
            float scale = Math.min((float)thumbnailSize/bmp.getWidth(), (float)thumbnailSize/bmp.getHeight());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // The draw filter adds bitmap filtering to every draw on this canvas, smoothing the
            // downscaled image.
            PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            Bitmap newbmp = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newbmp);
            canvas.setDrawFilter(filter);

            Matrix mat = new Matrix();
            mat.setScale(scale,scale);
            mat.postTranslate(((float)thumbnailSize - (float)bmp.getWidth() * scale)/2.0f, ((float)thumbnailSize - (float)bmp.getHeight() * scale)/2.0f);
            canvas.drawColor(Color.argb(0xff, 0xd2, 0xd2, 0xd2));
            canvas.drawBitmap(bmp, mat, paint);

            return newbmp;
        }catch (Exception ex) {
            return null;
        }
    }

    /**
     * Copies a SAF document into the app temp folder under its display name so file-path based
     * decoders can read it. It returns the local path, or "" if the document is missing,
     * unreadable or the copy throws. The two branches run the same steps.
     */
    private String copyToTempFolder(Uri srcUri) {
        try {
            String srcFile = srcUri.getLastPathSegment();
            // The branch is chosen by a case-sensitive ".pdf" check on the URI's last path
            // segment.
            if (srcFile.endsWith(".pdf")) {
                DocumentFile df = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), srcUri);
                if (!df.exists() || !df.isFile() || !df.canRead()) {
                    return "";
                }
                InputStream bis = mCR.openInputStream(srcUri);
                String tmpFileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, df.getName());
                File f = new File(tmpFileName);
                FileChannel dst = null;
                ReadableByteChannel rbcSrc = null;
                try {
                    rbcSrc = Channels.newChannel(bis);
                    dst = new FileOutputStream(f).getChannel();
                    long startPosition = 0;
                    long size = 65536;
                    // Transfers up to 64 KiB per call at an advancing file position, and stops
                    // when a call transfers no bytes.
                    while(true) {
                        long l = dst.transferFrom(rbcSrc,startPosition,size);
                        if (l > 0) {
                            startPosition += l;
                        } else {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    mErrMsg = ex.getMessage();
                    return "";
                } finally {
                    if (rbcSrc != null) {
                        rbcSrc.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                }
                return tmpFileName;
            } else {
                DocumentFile df = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), srcUri);
                if (!df.exists() || !df.isFile() || !df.canRead()) {
                    return "";
                }

                InputStream bis = mCR.openInputStream(srcUri);
                String file2copy = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, df.getName());
                File f = new File(file2copy);
                FileChannel dst = null;
                ReadableByteChannel rbcSrc = null;
                try {
                    rbcSrc = Channels.newChannel(bis);
                    dst = new FileOutputStream(f).getChannel();
                    long startPosition = 0;
                    long size = 65536;
                    while(true) {
                        long l = dst.transferFrom(rbcSrc,startPosition,size);
                        if (l > 0) {
                            startPosition += l;
                        } else {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    mErrMsg = ex.getMessage();
                    return "";
                } finally {
                    if (rbcSrc != null) {
                        rbcSrc.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                }
                return file2copy;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Writes the source into the chosen SAF tree, avoiding name clashes with a "name (n).ext"
     * pattern that includes a space. It then creates a thumbnail and, for PDFs, a keyword file
     * under mFolderTemp, keyed by the new document's URI. On success it sets mFN as a SAF node; on
     * failure it sets mErrMsg and returns false.
     */
    @TargetApi(21)
    private boolean save2SDCard(Context context, String saveFolderURIPath, String srcPath, boolean changedFileName, String changedFileExt) {

        String keywordsPath = null;
        Uri masterUri = null;
        try {
            // Get the directory for the user-selected external directory.
            masterUri = Uri.parse(saveFolderURIPath);

            // Get root of DocumentTree
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, masterUri);
            // Without write permission the error text includes the decoded last segment of the
            // tree URI, and no file is created.
            boolean willCreateFile = pickedDir.canWrite();
            if (!willCreateFile) {
                String folderName = masterUri.getLastPathSegment();
                mErrMsg = String.format("%s (%s)", MainActivity.getString("error_permission_write"), android.net.Uri.decode(folderName));
                return false;
            }
            DocumentFile df_from = DocumentFile.fromSingleUri(context, mSourceUri);
            String mime = MainActivity.getMimeType(df_from.getName());
            String docFileName = df_from.getName();
            // Takes the base name from changedFileExt and the extension from the source, so
            // "report.txt" with source "scan.pdf" gives "report.pdf". doInBackground passes false
            // here, so the source display name is kept.
            if ( changedFileName && !changedFileExt.isEmpty()) {
                docFileName = String.format("%s%s", changedFileExt.substring(0, changedFileExt.lastIndexOf(".")), docFileName.substring(docFileName.lastIndexOf(".")));
            }
            // Probes "scan (1).pdf", "scan (2).pdf" and so on until findFile returns null, and
            // adopts the first free name.
            DocumentFile df_file_exists = pickedDir.findFile(docFileName);
            if (df_file_exists != null ) {
                int ix = 1;
                do {
                    String destFileName = String.format("%s (%d)%s", getBaseName(docFileName), ix, getBaseExt(docFileName));
                    ++ix;
                    df_file_exists = pickedDir.findFile(destFileName);
                    if (df_file_exists == null) {
                        docFileName = destFileName;
                    }
                } while(df_file_exists != null);
            }
            DocumentFile doc = pickedDir.createFile(mime, docFileName);
            OutputStream out = context.getContentResolver().openOutputStream(doc.getUri());
            InputStream in = context.getContentResolver().openInputStream(mSourceUri);
            byte[] buffer = new byte[4096];
            int read = 0;
            long totLen = mSourceLen;
            // Percent is copied bytes over mSourceLen. With mSourceLen 10000, after 4096 bytes
            // totLen is 5904 and (10000-5904)/10000*100 = 40.96 is sent as 40.
            while((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                totLen -= read;
                publishProgress((int)(((float)(mSourceLen - totLen)/(float)mSourceLen)*100.0f));
            }
            in.close();
            out.close();


            // The temp copy is made only when either srcPath or changedFileExt has a
            // thumbnail-capable extension.
            String tmpFileTemp = "";
            if (srcPath.toLowerCase().endsWith(".pdf") ||
                srcPath.toLowerCase().endsWith(".jpg") ||
                srcPath.toLowerCase().endsWith(".jpeg") ||
                srcPath.toLowerCase().endsWith(".bmp") ||
                changedFileExt.toLowerCase().endsWith(".pdf") ||
                changedFileExt.toLowerCase().endsWith(".jpg") ||
                changedFileExt.toLowerCase().endsWith(".jpeg") ||
                changedFileExt.toLowerCase().endsWith(".bmp")
                ) {
                // For thumbnails
                tmpFileTemp = copyToTempFolder(mSourceUri);
            }
            // new File("") does not exist, so a skipped or failed copy leaves tmpFileTemp as ""
            // and the thumbnail helpers return null.
            File f2Copy = new File(tmpFileTemp);
            if (!f2Copy.exists()) {
                tmpFileTemp = "";
            }
            // Maps the document ID to a nested relative path by turning ':' into the separator.
            // For example "primary:Scans/a.pdf" becomes mFolderTemp + "primary/Scans/a.pdf.thumb".
            String outThumbFile = String.format("%s%s%s",
                    mFolderTemp,
                     doc.getUri().getLastPathSegment().replace(":", File.separator),
                    ".thumb");
            Bitmap newbmp = null;
            StringBuilder sbKeywords = null;
            if (srcPath.toLowerCase().endsWith(".pdf") ||
                changedFileExt.toLowerCase().endsWith(".pdf")
                ) {
                keywordsPath = String.format("%s%s%s",
                        mFolderTemp,
                        doc.getUri().getLastPathSegment().replace(":", File.separator),
                        ".kwds");
                sbKeywords = new StringBuilder();
                // PDF thumbnail
                newbmp = doThumbnailKeywordsPDF2Bmp(tmpFileTemp, sbKeywords, PreviewOverlay.getPreviewListViewThumbnailWidth());
            }else if (srcPath.toLowerCase().endsWith(".jpg") ||
                    srcPath.toLowerCase().endsWith(".jpeg") ||
                    srcPath.toLowerCase().endsWith(".bmp") ||
                    changedFileExt.toLowerCase().endsWith(".jpg") ||
                    changedFileExt.toLowerCase().endsWith(".jpeg") ||
                    changedFileExt.toLowerCase().endsWith(".bmp")
                    ) {
                newbmp = doThumbnail2Bmp(tmpFileTemp, PreviewOverlay.getPreviewListViewThumbnailWidth());
            }
            // The temp copy is deleted once the thumbnail bitmap is made, whether or not a bitmap
            // resulted.
            if (f2Copy.exists()) {
                f2Copy.delete();
            }
            // An existing thumbnail file is never overwritten. A failed save is only logged and
            // does not fail the copy.
            if (newbmp != null) {
                File thumbFile = new File(outThumbFile);
                if (!thumbFile.getParentFile().exists()) {
                    thumbFile.getParentFile().mkdirs();
                }
                if (!thumbFile.exists()) {
                    if (!doSaveThumbnail(newbmp, thumbFile)) {
                        AppSettings.addDebugLog(String.format("save2SDCard. File to save file:%s", thumbFile.getAbsolutePath()), true);
                    }
                }
            }
            // keywordsPath is non-null only on the PDF path, where sbKeywords is also created. The
            // && short-circuit therefore keeps sbKeywords from being read while null.
            if ((keywordsPath != null) && (sbKeywords.length() > 0)) {
                FileOutputStream fos = null;
                File fKeywordsFile = new File(keywordsPath);
                if (!fKeywordsFile.exists()) {
                    try {
                        fKeywordsFile.createNewFile();

                        fos = new FileOutputStream(fKeywordsFile);
                        OutputStreamWriter w = new OutputStreamWriter(fos);
                        w.append(sbKeywords.toString());
                        w.close();
                    } catch (Exception ex) {
                        // Keywords are optional; a failed write is ignored
                    } finally {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    }
                }
            }
            // docUri is rebuilt from the scheme, authority and encoded path only, so any query or
            // fragment on the created document URI is dropped.
            File f = new File(mDestinationFolder);
            FileNode parentFNThumbnail = new FileNode(f.getName(), f.getAbsolutePath(), FileNodeType.Folder, null);
            String docUri = String.format("%s://%s%s", doc.getUri().getScheme(), doc.getUri().getAuthority(), doc.getUri().getEncodedPath());
            // The node's display name is mFileName, the value left by getUniqueDestinationPath,
            // while the document itself was created as docFileName.
            mFN = new FileNode(mFileName, docUri, FileNodeType.File, parentFNThumbnail);
            mFN.setSAFType();
            return true;
        } catch (Exception ex) {
            String msg = String.format("%s SAF Ex:%s", MainActivity.getString("error_file_save"), ex.getMessage());
            Log.e(TAG, msg);
            mErrMsg = msg;
            return false;
        }
    }

    // Background task
    @Override
    protected Boolean doInBackground(Void... voids) {
        InputStream in = null;
        OutputStream out = null;
        // In the SAF branch getUniqueDestinationPath refreshes mFileName, which is then passed as
        // changedFileExt. With changedFileName false, it only feeds the extension checks for
        // thumbnail work.
        if (mDestinationFolder.startsWith("content:")) {
            getUniqueDestinationPath();
            MainActivity.getPath( mActivity.getApplicationContext(), mSourceUri);
            return save2SDCard(mActivity.getApplicationContext(), mDestinationFolder, mSourceUri.getEncodedPath(), false, mFileName);
        } else {
            try {
                in = mCR.openInputStream(mSourceUri);
                // The unique path is chosen after the input stream opens, so an unopenable source
                // fails before any name is reserved.
                String targetPath = getUniqueDestinationPath();
                out = new FileOutputStream(new File(targetPath));

                byte[] buffer = new byte[4096];
                int read = 0;
                long totLen = mSourceLen;
                // Same chunked copy and percent formula as save2SDCard. It ends when read returns
                // -1 at end of stream, and also on a zero-length read.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    totLen -= read;
                    publishProgress((int) (((float) (mSourceLen - totLen) / (float) mSourceLen) * 100.0f));
                }
                // A node is built only when an adapter exists. AppSettings.enqueueFlag(1) is
                // queued only for names that canDoThumbnail accepts.
                if (mFA != null) {
                    File f2save= new File(mDestinationFolder);
                    FileNode parentFNThumbnail = new FileNode(f2save.getName(), f2save.getAbsolutePath(), FileNodeType.Folder, null);
                    mFN = new FileNode(mFileName, targetPath, FileNodeType.File, parentFNThumbnail);
                    if (mFN.isSAFType()) {
                        FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), mFN.getThumbId(), ".thumb");
                    } else {
                        FileNode.getThumbnailPath(mFN.getPath(), mFN.getName(), ".thumbnails", ".thumb");
                    }
                    if (mFN.isSAFType()) {
                        FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), mFN.getThumbId(), ".kwds");
                    } else {
                        FileNode.getThumbnailPath(mFN.getPath(), mFN.getName(), ".thumbnails", ".kwds");
                    }

                    if (canDoThumbnail(mFileName)) {
                        AppSettings.enqueueFlag(1);
                    }

                }
                // Returns true even when mFA is null. mFN then stays null and onPostExecute adds
                // nothing.
                return true;
            } catch (IOException ioEx) {
                mErrMsg = ioEx.getMessage();
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                // Both streams are closed whatever the outcome. A close error overwrites mErrMsg
                // but does not change the returned result.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioEx) {
                    mErrMsg = ioEx.getMessage();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mPB != null ) {
            if (mPBIsIndeterminate) {
                mPBIsIndeterminate = false;
                mPB.setIndeterminate(mPBIsIndeterminate);
            }
            int prog = progress[0].intValue();
            mPB.setProgress(prog);
        }
    }


    // Runs on the UI thread before doInBackground
    @Override
    protected void onPreExecute() {
        if (mPB != null ) {
            mPB.setVisibility(View.VISIBLE);
        }
    }

    // Runs on the UI thread after doInBackground
    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (mPB != null ) {
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }
            if (success) {
                if (mFA != null && mFN != null) {
                    mFA.add(mFN);
                    mFA.notifyDataSetChanged();
                }
            } else {
                if (mErrMsg != null) {
                    mActivity.showMessageTop(mErrMsg, mActivity.mPreview.getToolbarHeight());
                }
            }
        } catch (Exception ex) {
            mActivity.showMessage(ex.getMessage());
        }
    }
}
