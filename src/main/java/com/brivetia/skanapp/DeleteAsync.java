/*
 * Deletes every selected entry of the adapter on a background thread and removes each one from the
 * list as it goes. Entries with "content:" paths are deleted through DocumentFile, other paths
 * through java.io.File, with folders deleted recursively. The thumbnail and keywords side files of
 * a deleted file are removed with it. Each processed entry is reported through publishProgress
 * with a percentage and its adapter index, and onProgressUpdate removes that index on the UI
 * thread. onPostExecute then reapplies the search filter and refreshes the list.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Comparator;

public class DeleteAsync extends AsyncTask<Void, Integer, Void>
{
    private static final String TAG="DeleteAsync";

    private FilesAdapter mFA=null;
    /**
     * Search text reapplied after deletion; it must not be null, and an empty string means no
     * filter.
     */
    private String mSearch="";
    private ProgressBar mPB=null;
    private CheckBox mCbAll=null;
    /**
     * Number of selected entries, used as the denominator of the progress percentage.
     */
    private int mChildCount=0;
    private Context mContext = null;

    public DeleteAsync(Context context, FilesAdapter filesAdapter, CheckBox cbAll, String search, ProgressBar pb)
    {
        mContext = context;
        mFA=filesAdapter;
        mCbAll=cbAll;
        mSearch=search;
        mPB=pb;
        mChildCount= 0;
    }

    /**
     * Deletes the folder depth-first: each child file, then each subfolder through a recursive
     * call, then the emptied folder itself. Failed single deletes are ignored, so true only means
     * no exception was thrown. A null or non-directory argument returns true without doing
     * anything.
     */
    private boolean deleteFolderFiles(File folder){
        try{
            if(folder!=null && folder.isDirectory()){
                File[] files=folder.listFiles();
                if(files!=null && files.length>0){
                    for(File file: files){
                        if(file.isDirectory()){
                            deleteFolderFiles(file); //recursive call to delete sub folders
                        }
                        else{
                            file.delete(); //delete file
                        }
                    }
                }

                folder.delete(); //Delete parent folder now empty
            }

            return true;
        }
        catch (Exception e){
            return false;
        }
    }


    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            mChildCount = 0;
            // The first pass only counts selected entries, so percentages have a fixed total and
            // nothing is done when none is selected.
            for(int nn=0; nn<mFA.getCount(); nn++)
            {
                FileNode fileNode=mFA.getItem(nn);
                if(fileNode!=null && fileNode.isSelected()){
                    mChildCount++;
                }
            }

            int totalItemCount=mFA.getCount();
            int deletedCount=0;
            if(mChildCount>0){
                // Walking from the last index down keeps lower indices valid while
                // onProgressUpdate removes entries by position: removing item 5 does not shift
                // items 0 to 4.
                for(int nn=totalItemCount-1; nn>=0; nn--)
                {
                    FileNode fileNode=mFA.getItem(nn);
                    if(fileNode!=null){
                        if(fileNode.isSelected()){
                            String filePath=fileNode.getPath();
                            String fileThumbnailPath= "";
                            // Side-file paths differ by kind: URI entries key them by thumb id in
                            // the SkanApp/Temp folder, file entries derive them from the file's
                            // path and name with the .thumbnails folder name.
                            if(fileNode.isSAFType())
                                fileThumbnailPath = FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileNode.getThumbId(), ".thumb");
                            else
                                fileThumbnailPath = FileNode.getThumbnailPath(fileNode.getPath(), fileNode.getName(), ".thumbnails", ".thumb");

                            String fileSearchKeywordsPath="";
                            if(fileNode.isSAFType())
                                fileSearchKeywordsPath = FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileNode.getThumbId(), ".kwds");
                            else
                                fileSearchKeywordsPath = FileNode.getThumbnailPath(fileNode.getPath(), fileNode.getName(), ".thumbnails", ".kwds");

                            if (filePath.startsWith("content:")) //Uri.SAF
                            {
                                Uri uri = Uri.parse(filePath);
                                DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
                                // When the provider refuses the delete, continue skips the
                                // progress report, so the entry stays in the list.
                                if (!file.delete()) {
                                    Log.e(TAG,String.format("Failed to delete SAF file:%s", file.getName()));
                                    //Keep the item in the list
                                    continue;
                                } else {
                                    // The side-file paths are rebuilt here the same way as above
                                    // for the URI case.
                                    String fileThumbnailPath2 = FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileNode.getThumbId(), ".thumb");
                                    String fileSearchKeywordsPath2 = FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileNode.getThumbId(), ".kwds");
                                    //Delete File Thumbnail
                                    File fTemp=new File(fileThumbnailPath2);
                                    if(fTemp.exists()){
                                        fTemp.delete();
                                    }
                                    //Delete File Search Keywords
                                    fTemp=new File(fileSearchKeywordsPath2);
                                    if(fTemp.exists()){
                                        fTemp.delete();
                                    }

                                    deletedCount++;
                                }
                            } //URI Type
                            else {
                                File f = new File(fileNode.getPath());
                                // A path that no longer exists is not counted, but it still
                                // reaches publishProgress below, so its entry still leaves the
                                // list.
                                if (f.exists()) {
                                    if (f.isDirectory()){
                                        // Folders only go through the recursive delete; no
                                        // thumbnail or keywords file is looked for.
                                        deleteFolderFiles(f);
                                    }
                                    else {
                                        //Delete File
                                        f.delete();
                                        //Delete File Thumbnail
                                        File fTemp=new File(fileThumbnailPath);
                                        if(fTemp.exists()){
                                            fTemp.delete();
                                        }
                                        //Delete File Search Keywords
                                        if(fileSearchKeywordsPath!=null && fileSearchKeywordsPath.isEmpty()==false){
                                            fTemp=new File(fileSearchKeywordsPath);
                                            if(fTemp.exists()){
                                                fTemp.delete();
                                            }
                                        }
                                    }

                                    deletedCount++;
                                }
                            } //Local Storage
                        }
                        else{
                            continue;
                        }

                        // Example: with 3 selected, the second deletion gives 2/3*100 = 66.67,
                        // sent as 66 together with the index to remove.
                        float percentage = (float)deletedCount/(float)mChildCount * 100;
                        publishProgress((int)percentage, nn);
                    } //item
                } //foreach
            } //delete list>0
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        try{
            // values[1] is the adapter index to remove; errors here are ignored so that one bad
            // index does not end the task.
            mFA.remove(values[1]);
            if(mPB!=null){
                mPB.setProgress(values[0]);
            }
        }
        catch (Exception e){

        }
    }

    @Override
    protected void onPreExecute()
    {
        if(mPB!=null){
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if(mCbAll!=null){
            mCbAll.setVisibility(mFA.getCount()>1 ? View.VISIBLE : View.GONE);
        }

        // The filter is reapplied only for a non-empty search and more than one remaining entry.
        if(mFA.getCount()>1){
            if(mSearch.isEmpty()==false){
                mFA.getFilter().filter(mSearch);
            }
        }

        mFA.notifyDataSetChanged();
        if(mPB!=null){
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
    }

    /**
     * Orders folders before everything else and, within each group, by name ignoring case, so
     * "b.pdf" follows "A.pdf".
     */
    Comparator<FileNode> _comparatorFileNode = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode fn1, FileNode fn2) {
            if(fn1.getNodeType()== FileNodeType.Folder && fn2.getNodeType()!= FileNodeType.Folder)
                return -1;
            else if(fn1.getNodeType()!= FileNodeType.Folder && fn2.getNodeType()== FileNodeType.Folder)
                return 1;
            else if (fn1.getNodeType() == FileNodeType.Folder && fn2.getNodeType() == FileNodeType.Folder) {
                String fn1_path = fn1.getName();
                String fn2_path = fn2.getName();
                return fn1_path.compareToIgnoreCase(fn2_path);
            }
            else {
                String fn1_name = fn1.getName();
                String fn2_name = fn2.getName();
                return fn1_name.compareToIgnoreCase(fn2_name);
            }
        }
    }; //END _comparatorFileNode
}
