/*
 * Splits a file path at the first "SkanAppStorage" marker into the text before it, the marker
 * itself and the folder segments after it, then rebuilds paths from those parts. setPath fills all
 * three fields, and the getters only read them. Level 0 is the marker and each following segment
 * is one more level.
 */
package com.brivetia.skanapp;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class StoragePath {
    private ArrayList<String> segments;
    private String prefix;
    private String storageRoot;

    public StoragePath(String rPath)
    {
        segments =  new ArrayList<String>();
        prefix = "";
        storageRoot = "";
        setPath(rPath);
    }

    public void setPath(String rPath)
    {
        try {
            reset();
            // For "/x/SkanAppStorage/scans/doc1", prefix is "/x/", storageRoot is "SkanAppStorage"
            // and the segments are scans and doc1. If the marker is missing, beg is -1, substring
            // throws, and the empty catch leaves the state just reset.
            int beg = rPath.indexOf("SkanAppStorage");
            int end;
            if (beg > 0) prefix = rPath.substring(0, beg);
            int pathLength = rPath.length();
            end = beg + "SkanAppStorage".length();
            if (end > pathLength) end = pathLength;
            storageRoot = rPath.substring(beg, end);
            String subPath = "";
            if (end > pathLength) subPath = "";
            else subPath = rPath.substring(end);

            if (!subPath.isEmpty() && subPath.length() > 0) {
                Uri.parse(subPath).getPathSegments();
                if (subPath != null && subPath.length() > 0) {
                    String[] parts = subPath.split(File.separator);
                    if (parts != null && parts.length > 0) {
                        for (String pn : parts) {
                            if (!pn.isEmpty())  segments.add(pn);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void reset()
    {
        segments.clear();
        prefix = "";
        storageRoot = "";
    }

    public String getLastSegment()
    {
        if (segments.size() == 0)
            return storageRoot;
        else
            return segments.get(segments.size() - 1);
    }

    /**
     * Joins only the segments, without prefix, marker or trailing separator, giving "scans/doc1"
     * for the example above.
     */
    public String getPath()
    {
        StringBuilder pb = new StringBuilder();
        for (String p: segments)
        {
            if (pb.length() > 0) pb.append(File.separator);
            pb.append(p);
        }
        return pb.toString();
    }

    public String[] getPathParts()
    {
        int pCount = segments.size() + 1;
        String[] parts = new String[pCount];
        int pix = 0;
        parts[pix++] = storageRoot;
        for (String i:segments)
        {
            parts[pix++] = i;
        }
        return parts;
    }

    /**
     * Rebuilds the full path down to lEnd segments: for the example above, getPathTo(1) gives
     * "/x/SkanAppStorage/scans" and getPathTo(0) gives "/x/SkanAppStorage". lEnd must not exceed
     * the segment count, or get throws.
     */
    public String getPathTo(int lEnd)
    {
        StringBuilder rPath = new StringBuilder();
        rPath.append(prefix);
        rPath.append(storageRoot);
        for (int ix = 0; ix < lEnd; ix++)
        {
            rPath.append(File.separator).append(segments.get(ix));
        }
        return rPath.toString();
    }

    public int getLevelCount()
    {
        return 1 + segments.size();
    }


}
