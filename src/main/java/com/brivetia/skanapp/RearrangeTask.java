/*
 * Rebuilds a thumbnail adapter's item list from image files in a source folder, sorted by name and
 * renumbered, and may then show a tip about long-press dragging. onPreExecute copies the adapter's
 * current items on the UI thread. doInBackground appends one entry per matching file to that copy
 * and publishes percentage progress, and onPostExecute replaces the adapter's list contents with
 * the copy and refreshes the adapter.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RearrangeTask extends AsyncTask<String, Integer, List<FileEntry>> {
    private final static String LOG_TAG = "RearrangeAsync";
    private String sourcePath = null;
    private String destPath = null;
    private ThumbnailAdapter2 adapter = null;
    private ProgressBar progressBar = null;
    private int maxItems = 100;
    private MainActivity activity;
    private int fileCount = 0;
    private int limit = 10;
    private boolean showTip = true;
    private List<FileEntry> items = null;

    /**
     * Case-insensitive name order, so "b.3" and "A.3" sort as A.3 then b.3.
     */
    Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
        public int compare(FileEntry e1, FileEntry e2) {
            return e1.getName().compareToIgnoreCase(e2.getName());
        }
    };

    public RearrangeTask(String srcPath, String destPath, ThumbnailAdapter2 adapter, int maxItems, int limit, ProgressBar progressBar, MainActivity activity) {
        this.sourcePath = srcPath;
        this.destPath = destPath;
        this.adapter = adapter;
        this.maxItems = maxItems;
        this.limit = limit;
        this.progressBar = progressBar;
        this.fileCount = 0;
        this.activity = activity;
    }

    @Override
    protected List<FileEntry> doInBackground(String... params) {
        // Only names ending in a dot plus the current extension number pass the filter; number 3
        // gives ".3". That check is case-sensitive, while barcode.jpg is excluded whatever its
        // case.
        final String suffix = String.format(".%d", MainActivity.getFileExtensionNumber());
        // Works on the copy made in onPreExecute, so the adapter's list is only changed later in
        // onPostExecute on the UI thread.
        List<FileEntry> list = items;

        try {
            File dir = new File(destPath);

            if (!dir.exists())
                dir.mkdirs();

            File srcPathInfo = new File(sourcePath);

            if (srcPathInfo.exists()) {
                File[] files = srcPathInfo.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return !name.equalsIgnoreCase("barcode.jpg") && name.endsWith(suffix);
                    }
                });
                int j = 1;
                int f = 0;
                fileCount = 0;

                if (files != null && files.length > 0) {
                    fileCount = files.length;

                    for (File file : files) {
                        // Hidden files are skipped and removed from fileCount, so later
                        // percentages use the smaller total. With 4 visible files, progress goes
                        // 25, 50, 75, 100.
                        if (file.isHidden()) {
                            fileCount--;
                            continue;
                        }

                        FileEntry fe = new FileEntry(null, file.getAbsolutePath(), adapter.thumbPathFor(file.getName()), file.getName(), j++);
                        list.add(fe);
                        f++;

                        if (fileCount > 0 && f <= fileCount) {
                            float percentage = ((float) f / fileCount) * 100.0f;
                            publishProgress((int) percentage);
                        }
                    }

                    // Renumbers indices from 1 in sorted name order, replacing the scan order that
                    // j gave them.
                    if (list.size() > 1) {
                        Collections.sort(list, nameComparator);
                        j = 0;

                        for (FileEntry aList : list) {
                            j++;
                            aList.setIndex(j);
                        }

                        // The tip counter is read and saved only when more than one item exists.
                        // Stored counts 0 and 1 become 1 and 2 and the tip shows. At 2 the count
                        // becomes 3, showTip turns false and nothing is saved, so the tip stays
                        // hidden from then on.
                        int showCount = activity.getShownRvaCount();
                        showCount++;
                        if (showCount >= 3)
                            showTip = false;
                        else {
                            activity.saveIntSetting("ShownRVACount", showCount);
                        }
                    }
                }
            }

        } catch(Exception ex){
            // On an exception, the entries gathered so far are still returned.
            ex.printStackTrace();
        }

        return list;
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if(progressBar != null)
            progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        items = new ArrayList<>(adapter.getItems());
        if(progressBar != null) {
            // Show progress bar.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(List<FileEntry> result) {
        try {
            List<FileEntry> current = adapter.getItems();
            current.clear();
            current.addAll(result);
            adapter.notifyDataSetChanged();

            // Hide progress bar.
            if(progressBar != null){
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            // showTip stays true when the source folder is missing or at most one item results, so
            // the tip also shows in those cases.
            if (showTip)
                activity.showMessage(MainActivity.getLocalizedString("tip_longpress_drag"));

        } catch(Exception ex) {
            Log.e(LOG_TAG, String.format("RearrangeAsync Ex:%s", ex.getMessage()));
        }
    }
}
