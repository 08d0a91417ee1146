/*
 * Prepares one page of a PDF for OCR editing. On a background thread it checks the ".pdf"
 * extension and reads the page count. It renders the requested page to a bitmap while filling a
 * GPDFContents that describes it. A content URI is first copied into the app's temp folder so the
 * PDF reader can open it by path, and the copy is deleted after rendering. The result fields carry
 * the bitmap, page count and contents to onPostExecute, which hides the preview layout and starts
 * OCR editing in the activity.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.f.a.a;

import com.brivetia.skanapp.pdf.GPDFDocument;
import com.brivetia.skanapp.pdf.GPDFContents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class EditOcrPrepareTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String TAG = "EditOCRFilePrepareAsync";
    private ContentResolver contentResolver;
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private String filePath = "";
    private Bitmap resultBitmap = null;
    /**
     * Zero-based; every page number handed to GPDFDocument and GPDFContents is startPage + 1, so 0
     * means page 1.
     */
    private int startPage = 0;
    private int pageCount = 1;
    private boolean fromUri = false;
    private GPDFContents contents = null;
    private boolean editable = true;

    public EditOcrPrepareTask(String filePath,
    int startPage,
    ContentResolver contentResolver,
    boolean fromUri,
    boolean editable,
    ProgressBar progressBar,
    MainActivity activity) {

        this.filePath = filePath;
        this.startPage = startPage;
        this.contentResolver = contentResolver;
        this.progressBar = progressBar;
        this.fromUri = fromUri;
        this.editable = editable;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The check ignores case, so "Scan.PDF" passes, and it applies to content URIs too, so
            // a URI string must itself end in ".pdf".
            if (!this.filePath.toLowerCase().endsWith(".pdf")) {
                this.errorMessage = String.format("%s%s%s %s",
                MainActivity.getResString("select_single_file"),
                System.getProperty("line.separator"),
                MainActivity.getResString("supported_formats"), String.format(" %s", ".pdf"));

                return false;
            }

            // A fromUri path that does not start with "content:" matches no branch and falls
            // through to return false with no message.
            if (this.fromUri) {
                if (this.filePath.startsWith("content:")) {
                    Uri uri = Uri.parse(this.filePath);

                    if (this.filePath.toLowerCase().endsWith(".pdf")) {
                        a documentFile = a.a(this.activity.getApplicationContext(), uri);
                        // If any of the three checks on the document returns false, the task fails
                        // with a not-found message before anything is copied.
                        if (!documentFile.m() ||
                        !documentFile.f() ||
                        !documentFile.j()) {

                            this.errorMessage = MainActivity.getResString("error_file_not_found");
                            return false;
                        }

                        Object tempDir = MainActivity.getDirectory("SkanApp/Temp");
                        // The copy is named by the document's b() value, appended to the temp
                        // directory path.
                        String path = String.format("%s%s%s", tempDir, File.separator, documentFile.b());
                        File file = new File(path);
                        // Comparing canonical paths rejects a name that would resolve outside the
                        // temp folder, for example one containing "../".
                        if (!isInsideDirectory(new File(String.format("%s", tempDir)), file)) {
                            this.errorMessage = MainActivity.getResString("error_file_not_found");
                            return false;
                        }

                        InputStream in = (InputStream) this.contentResolver.openInputStream(uri);

                        ReadableByteChannel readableByteChannel = null;
                        FileChannel fileChannel = null;

                        // Copy the document into the temp folder so it can be opened by path.
                        try {
                            readableByteChannel = Channels.newChannel(in);
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            fileChannel = fileOutputStream.getChannel();

                            // Each transferFrom call copies at most 64 KiB at offset pos, and the
                            // loop stops at the first call that moves nothing. For example, a 150
                            // KiB document copies 65536, 65536 and 22528 bytes, then 0.
                            long pos = 0;
                            long count = 64 * 1024;

                            while (true) {
                                long bytes = fileChannel.transferFrom(readableByteChannel, pos, count);
                                if (bytes > 0) {
                                    pos += bytes;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            this.errorMessage = e.getMessage();
                            return false;
                        }
                        finally {
                            // Runs even when the copy fails; an exception while closing propagates
                            // to the outer catch and its message becomes the error.
                            if (readableByteChannel != null) {
                                readableByteChannel.close();
                            }
                            if (fileChannel != null) {
                                fileChannel.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        }

                        this.pageCount = GPDFDocument.extractPageCount(path);
                        this.contents = new GPDFContents(0, 0, 0L);
                        this.contents.setPageNumber(this.startPage + 1);
                        // The source points at the temp copy while the page is rendered; it is
                        // switched back to the original URI and display name below, because the
                        // copy is about to be deleted.
                        this.contents.setSource(path, "");

                        StringBuilder stringBuilder = new StringBuilder();
                        this.resultBitmap = GPDFDocument.extractImage(path, this.startPage + 1, stringBuilder, this.contents);
                        this.contents.setSource(this.filePath, documentFile.b());

                        // The copy is deleted whether or not a page image was produced.
                        file.delete();

                        // A null bitmap falls through to return false without a message.
                        if (this.resultBitmap != null) {
                            // URI-based contents are always given state -1 and refreshed, while a
                            // local file keeps the state read from the PDF or defaults to 0.
                            this.contents.setState(-1);
                            this.contents.refresh();
                            return true;
                        }
                    }
                }
            }
            else {
                File file = new File(this.filePath);
                if (!file.exists()) {
                    this.errorMessage = MainActivity.getResString("error_file_not_found");
                    return false;
                }

                this.pageCount = GPDFDocument.extractPageCount(this.filePath);
                MainActivity.getDirectory("SkanApp/Temp");
                this.contents = new GPDFContents(0, 0, 0L);
                this.contents.setPageNumber(this.startPage + 1);
                this.contents.setSource(this.filePath, file.getName());

                StringBuilder stringBuilder = new StringBuilder();
                this.resultBitmap = GPDFDocument.extractImage(this.filePath, this.startPage + 1, stringBuilder, this.contents);
                if (this.resultBitmap != null) {
                    if (!this.contents.hasState()) {
                        this.contents.setState(0);
                    }

                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            this.errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Compares canonical paths and makes sure the base ends with a separator, so "/x/Temp2/f" is
     * not counted as inside "/x/Temp". A canonicalisation failure throws IOException, which
     * doInBackground turns into the error message.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    protected void onProgressUpdate(Integer... progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The bar is reset and hidden before the outcome is handled.
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        if (success) {
            // Editing starts only if the preview overlay exists; otherwise a successful result is
            // dropped without feedback.
            if (this.activity.previewOverlay != null) {
                FrameLayout frameLayout = (FrameLayout)this.activity.findViewById(R.id.camera_preview);
                View layout = frameLayout.findViewById(MainActivity.previewLayoutId);
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }

                // The preview layout is hidden first, and OCR editing is flagged on the overlay
                // only after the activity has been given the page data.
                this.activity.startOcrEditing(this.startPage, this.pageCount, this.filePath, this.fromUri, this.editable, this.resultBitmap, this.contents);
                this.activity.previewOverlay.setOCREditing(true);
            }
        }
        else if (this.errorMessage != null) {
            this.activity.showMessage(this.errorMessage);
        }
    }
}
