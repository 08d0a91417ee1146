/*
 * Splits a Storage Access Framework tree URI string into three parts: a fixed prefix, a volume
 * name ending in a colon, and the chain of folder names below it. This lets a folder path be shown
 * level by level and the URI of any ancestor level be rebuilt. Level 0 is the volume and level n
 * is the n-th folder; getCount, toStringArray and getAbsolutePath all follow this numbering.
 */
package com.brivetia.skanapp;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SAFTree {
    /**
     * Holds everything up to and including the character after the first path segment, normally
     * its slash.
     */
    private String mContent = "";
    private String mCardName = "";
    private ArrayList<String> mFolders = new ArrayList<>();

    public SAFTree(String absolutePath) {
        setAbsolutePath(absolutePath);
    }

    public void setAbsolutePath(String str) {
        clear();

        Uri uri = Uri.parse(str);
        List<String> strList = uri.getPathSegments();

        if ((strList != null) && (strList.size() > 0)){
            int idx = str.indexOf(strList.get(0));
            if (idx > 0)
                mContent = str.substring(0, idx + strList.get(0).length() + 1);

            String absPath = uri.getLastPathSegment();
            // Without a colon, idx is -1, the card name stays empty and the whole segment is split
            // into folders.
            idx = absPath.indexOf(":");
            if (idx > 0)
                mCardName = absPath.substring(0, idx + 1);
            absPath = absPath.substring(idx + 1);
            if ((absPath != null) && (absPath.length() > 0)){
                String[] pathItems = absPath.split("/");
                if ((pathItems != null) && (pathItems.length > 0)){
                    for (String nm : pathItems) {
                        mFolders.add(nm);
                    }
                }
            }
        }
    }

    private void clear(){
        mFolders.clear();
        mContent = "";
        mCardName = "";
    }

    public String getName(){
        if (mFolders.size() == 0)
            return mCardName;
        else
           return mFolders.get(mFolders.size() - 1);
    }

    public String[] toStringArray(){
        String res[] = new String[mFolders.size() + 1];
        res[0] = mCardName;
        int i = 1;
        for (String nm: mFolders) {
            res[i] = nm;
            i++;
        }
        return res;
    }

    public String getAbsolutePath(int idx){
        StringBuilder sb = new StringBuilder();
        String str;
        int k = 0;
        sb.append(mCardName);
        // Takes the first idx folders, so idx must not exceed the folder count. No slash follows
        // the card name. For example, idx 1 gives "primary:DCIM", which is encoded as one piece to
        // "primary%3ADCIM" and appended to mContent.
        while (--idx >= 0) {
            if (k > 0) sb.append("/");
            sb.append(mFolders.get(k));
            k++;
        }
        str = Uri.encode(sb.toString());
        return String.format("%s%s", mContent, str);
    }

    /**
     * The document id of a browsed folder: the tree's root, or a folder below it ("tree/<root id>/document/<folder id>").
     */
    public static String getDocumentId(Uri folder){
        return folder.getPathSegments().size() > 3 ? android.provider.DocumentsContract.getDocumentId(folder)
                : android.provider.DocumentsContract.getTreeDocumentId(folder);
    }

    /**
     * Counts the volume level as well, matching the length of toStringArray.
     */
    public int getCount(){
        return mFolders.size() + 1;
    }

}
