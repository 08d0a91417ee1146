/*
 * Renames image and thumbnail files so that the adapter's entries follow page-number order, with
 * page 1 at position 0. For each position whose entry lacks the expected page number, it finds the
 * later entry that has it. It swaps their image and thumbnail files on disk through temporary
 * names, then swaps the two entries in the adapter. The work runs on a background thread.
 * onPostExecute clears the adapter and its selection, opens a preview when position 0 was swapped,
 * and shows any error.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class ReorderFilesTask extends AsyncTask<Void,Integer,Boolean> {
    @SuppressWarnings("unused")
    private static final String TAG = "ReorderFilesAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private ThumbnailAdapter2 adapter = null;
    /**
     * Set, together with firstPath, only when position 0 took part in a swap.
     */
    private boolean renamed = false;
    private String firstPath = "";

    public ReorderFilesTask( ThumbnailAdapter2 adapter, ProgressBar progressBar,
                             MainActivity activity) {
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void ... params) {
        return reorderFiles(params);
    }

    @Override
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

    protected Boolean reorderFiles(Void ... params) {
        try {
            int count = this.adapter.getItemCount();
            int nextEntry;
            // Position i is expected to hold page i + 1. For example, pages [2, 1, 3]: at i = 0,
            // page 2 differs from 1, page 1 is found at i = 1 and the two are swapped. At i = 1
            // the adapter now holds page 2, and i = 2 already holds 3.
            for (int entryNo= 0; entryNo < count; ) {
                nextEntry = entryNo + 1;
                FileEntry entry = this.adapter.getItem(entryNo);
                if (entry.getPageNo() == nextEntry) {
                    entryNo = nextEntry;
                    continue;
                }
                int otherEntry;
                // Only entries after the current position are searched, and the break stops at the
                // first match.
                for (otherEntry=entryNo+1; otherEntry < count; otherEntry++) {
                    FileEntry otherFileEntry = this.adapter.getItem(otherEntry);
                    if ((otherFileEntry.getPageNo() == nextEntry)) {
                        if (entryNo == 0) {
                            this.renamed = true;
                            this.firstPath = otherFileEntry.getImagePath();
                        }
                        File entryImageFile = new File(entry.getImagePath());
                        File otherImageFile = new File(otherFileEntry.getImagePath());
                        File entryThumbFile = new File(entry.getThumbPath());
                        File otherThumbFile = new File(otherFileEntry.getThumbPath());
                        // Each temporary name appends the other file's name with "_TEMP_". For
                        // example, "/d/a.jpg" and "/d/b.jpg" give "/d/a.jpg_TEMP_b.jpg" and
                        // "/d/b.jpg_TEMP_a.jpg", so both files are moved aside before either
                        // original name is reused.
                        String entryImageTempPath = String.format("%s_TEMP_%s",
                                entry.getImagePath(), otherImageFile.getName());
                        String targetEntryImage = String.format("%s_TEMP_%s",
                                otherFileEntry.getImagePath(), entryImageFile.getName());
                        String entryThumbTempPath = String.format("%s_TEMP_%s",
                                entry.getThumbPath(), otherThumbFile.getName());
                        String targetEntryThumb = String.format("%s_TEMP_%s",
                                otherFileEntry.getThumbPath(), entryThumbFile.getName());
                        String targetImagePath = otherFileEntry.getImagePath();
                        String targetImagePath2 = entry.getImagePath();
                        String tagetThumbPath = otherFileEntry.getThumbPath();
                        String targetThumbPath2 = entry.getThumbPath();

                        File entryImageTempFile = new File(entryImageTempPath);
                        File otherImageTempFile = new File(targetEntryImage);
                        File entryThumbTempFile = new File(entryThumbTempPath);
                        File otherThumbTempFile = new File(targetEntryThumb);

                        try {
                            // The image swap takes four renames: each file to its temporary name,
                            // then each temporary to the other's original path. A failed step
                            // tries to move earlier files back and returns false with the
                            // rename_error text.
                            if (!entryImageFile.renameTo(entryImageTempFile)) {
                                this.errorMessage = MainActivity.loadString("rename_error");
                                return false;
                            }
                            if (!otherImageFile.renameTo(otherImageTempFile)) {
                                // Move back op1
                                entryImageTempFile.renameTo(entryImageFile);
                                this.errorMessage = MainActivity.loadString("rename_error");
                                return false;
                            }
                            File targetImageFile = new File(targetImagePath);
                            File targetImageFile2 = new File(targetImagePath2);
                            // Swap the temporary files.
                            if (!entryImageTempFile.renameTo(targetImageFile)) {
                                // Move back Op #1, #2
                                entryImageTempFile.renameTo(entryImageFile);
                                otherImageTempFile.renameTo(otherImageFile);
                                this.errorMessage = MainActivity.loadString("rename_error");
                                return false;
                            }
                            if (!otherImageTempFile.renameTo(targetImageFile2)) {
                                // Move back Op #1, #2, #3
                                targetImageFile.renameTo(entryImageFile);
                                otherImageTempFile.renameTo(otherImageFile);
                                this.errorMessage = MainActivity.loadString("rename_error");
                                return false;
                            }

                            // Thumbnails are optional. Each one is moved only if it exists, so a
                            // missing thumbnail does not stop the swap.
                            if (entryThumbFile.exists()) {
                                if (!entryThumbFile.renameTo(entryThumbTempFile)) {
                                    this.errorMessage = MainActivity.loadString("rename_error");
                                    return false;
                                }
                            }

                            if (otherThumbFile.exists()) {
                                if (!otherThumbFile.renameTo(otherThumbTempFile)) {
                                    // Move back Op #4
                                    entryThumbTempFile.renameTo(entryThumbFile);
                                    this.errorMessage = MainActivity.loadString("rename_error");
                                    return false;
                                }
                            }
                            File targetThumbFile = new File(tagetThumbPath);
                            File targetThumbFile2 = new File(targetThumbPath2);
                            // Swap the temporary files.
                            if (entryThumbTempFile.exists()) {
                                if (!entryThumbTempFile.renameTo(targetThumbFile)) {
                                    // Move back Op #4
                                    entryThumbTempFile.renameTo(entryThumbFile);
                                    this.errorMessage = MainActivity.loadString("rename_error");
                                    return false;
                                }
                            }
                            if (otherThumbTempFile.exists()) {
                                if (!otherThumbTempFile.renameTo(targetThumbFile2)) {
                                    // Move back Op #4, #5, #6
                                    entryThumbTempFile.renameTo(entryThumbFile);
                                    otherThumbTempFile.renameTo(otherThumbFile);
                                    this.errorMessage = MainActivity.loadString("rename_error");
                                    return false;
                                }
                            }
                        } catch (final Exception ex) {
                            // An exception thrown while renaming is only logged. The adapter
                            // entries are still swapped and the outer loop continues.
                            Log.e(TAG, String.format("doPreviewRearrangingDone. Ex:%s", ex.getMessage()));
                        }
                        try {
                            // Swapping the adapter slots makes the entry carrying page nextEntry
                            // sit at entryNo. setItem sends no change notification, and
                            // onReorderDone clears the items anyway.
                            this.adapter.setItem(otherFileEntry, entryNo);
                            this.adapter.setItem(entry, otherEntry);
                        } catch (final Exception ex) {
                            Log.e(TAG,String.format("ReorderFilesAsync. Ex:%s", ex.getMessage()));
                        }
                        break;
                    }
                }
                // Advances by one even when no later entry had the expected page, leaving that
                // position unchanged.
                entryNo = nextEntry;
            }
            // True even if swaps logged exceptions. Only a failed rename or an exception outside
            // the inner try blocks gives false.
            return true;
        } catch (final Exception ex) {
            this.errorMessage = ex.getMessage();
            return false;
        }
    }

    /**
     * Always clears the adapter and resets its selection to -1, so the caller must load the
     * entries again after a reorder.
     */
    protected void onReorderDone(Boolean result) {
        try {
            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }
            this.adapter.clearItems();
            this.adapter.setSelectedPosition(-1);
            // The preview opens at index 0 only when the run returned true and position 0 was
            // swapped.
            if (result && this.renamed && !this.firstPath.isEmpty()) {
                try {
                    this.activity.openPreview(this.firstPath, 0);
                } catch (final Exception ex) {
                    Log.e(TAG, String.format("ReorderFiles. Ex:%s", ex.getMessage()));
                }
            }
            if (this.errorMessage != null) {
                this.activity.showError(this.errorMessage);
            }
        } catch (final Exception ex) {
            Log.e(TAG,String.format("ReorderFilesAsync Ex:%s", ex.getMessage()));
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onReorderDone(result);
    }
}
