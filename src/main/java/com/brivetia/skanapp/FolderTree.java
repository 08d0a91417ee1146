/*
 * Splits an absolute path at the SkanAppStorage marker into the prefix before it, the marker
 * itself and the folder names after it, so each level can be listed or rebuilt. Level 0 is the
 * marker, and level n adds the first n folders.
 */
package com.brivetia.skanapp;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class FolderTree {

    private String mPublic = "", mAppName = "";
    private ArrayList<String>mFolders = new ArrayList<>();

    public FolderTree(String path) {
        setAbsolutePath(path);
    }

    /**
     * For example, /sdcard/SkanAppStorage/Scans/Work gives the prefix /sdcard/, the app name
     * SkanAppStorage and the folders Scans and Work. A path without the marker makes substring
     * throw, which leaves the cleared, empty state. A marker at index 0 leaves the prefix empty.
     */
    public void setAbsolutePath(String path) {

        try {
            clear();

            //1. find app dir
            String appName = "SkanAppStorage";
            int i = path.indexOf(appName);
            if(i > 0) {
                mPublic = path.substring(0, i);
            }

            int len = path.length();
            int l = appName.length();

            int end = i + l;
            if(end > len) {
                end = len;
            }

            mAppName = path.substring(i, end);


            String slug = end > len ? "" : path.substring(end);
            if(!slug.isEmpty()) {
                if(slug.length() > 0) {
                    Uri uri = Uri.parse(slug);
                    uri.getPathSegments();
                    if (null != slug && slug.length() > 0) {
                        // Empty pieces from leading or doubled separators are skipped.
                        String[] split = slug.split(File.separator);
                        if (null != split && split.length > 0) {
                            for (String s : split) {
                                if (!s.isEmpty()) {
                                    mFolders.add(s);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void clear() {
        mFolders.clear();
        mPublic = mAppName = "";
    }

    public String getName() {
        return mFolders.size() == 0 ? mAppName : mFolders.get(mFolders.size() -1);
    }

    /**
     * Joins every folder name below the marker, for example Scans/Work, not just the last one.
     */
    public String getLastSegment() {
        StringBuilder b = new StringBuilder();
        for(String s: mFolders) {
            if(b.length() > 0) {
                b.append(File.separator);
            }
            b.append(s);
        }
        return b.toString();
    }

    public String[] toStringArray() {
        String[] arr = new String[mFolders.size() + 1];
        arr[0] = mAppName;
        int i = 1;
        for(String s: mFolders) {
            arr[i] = s;
            i++;
        }
        return arr;
    }

    /**
     * level counts how many folders to append, from 0 up to getCount()-1. For example, level 1
     * gives /sdcard/SkanAppStorage/Scans, and a larger level throws.
     */
    public String getAbsolutePath(int level) {
        StringBuilder b = new StringBuilder();
        b.append(mPublic).append(mAppName);
        for(int i=0; i < level; i++) {
            b.append(File.separator).append(mFolders.get(i));
        }
        return b.toString();
    }

    public int getCount() {
        return mFolders.size() + 1;
    }
}
