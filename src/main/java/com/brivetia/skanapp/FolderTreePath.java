/*
 * Parses a comma-separated "tree,root,path" string into a tree name, an optional root name and the
 * folder segments of the path, then rebuilds names, display paths and level-addressed prefixes
 * from those pieces. setPath fills the state that every getter reads. The constructor calls
 * setPath once, and it can be called again to re-point the object. Level 0 is the tree name, level
 * 1 the root and each later level one segment, which matches getLevelCount.
 */
package com.brivetia.skanapp;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FolderTreePath {
    private static String TAG = "FolderTreeComputer";

    private String treeName;
    private String rootName;
    private ArrayList<String> segments;
    private String separator;

    public FolderTreePath(String folderPath)
    {
        treeName = "";
        rootName = "";
        segments =  new ArrayList<String>();
        // Defaults to the platform separator; setPath switches it to a backslash when the path
        // part contains one.
        separator = File.separator;
        setPath(folderPath);
    }

    public void setPath(String path)
    {
        try {
            // Only the segments are cleared, so treeName, rootName and separator keep values from
            // an earlier call when the new string does not supply them; a null path throws at
            // split and is only logged.
            clearSegments();
            String[] parts = path.split(",");
            if (parts == null || parts.length < 1) return;
            int ix = 0;
            if (!parts[ix].isEmpty()) treeName = parts[ix++];
            if (parts.length > ix) {
                if (!parts[ix].isEmpty()) rootName = parts[ix++];
            }
            if (parts.length > ix) {
                String apath = parts[ix];
                if (!apath.isEmpty() && apath.length() > 0) {
                    if (apath.contains("\\")) separator = "\\";
                    if (apath != null && apath.length() > 0) {
                        // Quoting is needed because split takes a regex and a bare backslash is
                        // not a valid pattern; empty pieces from leading, trailing or doubled
                        // separators are dropped below.
                        String quoted = Pattern.quote(separator);
                        parts = apath.split(quoted);
                        if (parts != null && parts.length > 0) {
                            for (String pn : parts) {
                                if (!pn.isEmpty()) segments.add(pn);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            String smsg = String.format("setAbsolutePath. Ex:%s", e.getMessage());
            Log.e(TAG, smsg);
        }
    }

    public String getTreeName()
    {
        return treeName;
    }
    public String getRootName() { return rootName; }

    private void clearSegments()
    {
        segments.clear();
    }

    public String getName()
    {
        if (segments.size() == 0) {
            if (!rootName.isEmpty())  return rootName;
            else return treeName;
        }
        else
            return segments.get(segments.size() - 1);
    }

    public String getFullPath()
    {
        StringBuilder pb = new StringBuilder();
        boolean hasSegments = false;
        for (String p: segments)
        {
            hasSegments = true;
            if (pb.length() > 0) pb.append(separator);
            pb.append(p);
        }
        // For segments a, b, c this yields "a/b/c/", and with no segments it returns an empty
        // string rather than a lone separator.
        if (hasSegments) pb.append(separator);
        return pb.toString();
    }

    public String[] getPathParts()
    {
        int pCount = segments.size() + 1 + (!rootName.isEmpty() ? 1 : 0);
        String[] parts = new String[pCount];
        int pix = 0;
        parts[pix++] = new String(treeName);
        if (!rootName.isEmpty()) {
            parts[pix++] = new String(rootName);
            for (String i : segments) {
                parts[pix++] = i;
            }
        }
        return parts;
    }

    public String getPathTo(int level)
    {
        StringBuilder pb = new StringBuilder();
        // The result uses the same comma format that setPath reads: for "Docs,Main,a/b/c",
        // getPathTo(3) gives "Docs,Main,a/b/", getPathTo(1) gives "Docs,Main," and getPathTo(0)
        // gives "Docs".
        int lEnd = level - 1;
        pb.append(treeName);
        if (lEnd >= 0 && !rootName.isEmpty()) {
            pb.append(",").append(rootName);
            pb.append(",");
            lEnd--;
            boolean hasSegments = false;
            for (int ix = 0; ix <= lEnd; ix++) {
                if (ix < segments.size()) {
                    hasSegments = true;
                    if (ix > 0) pb.append(separator);
                    pb.append(segments.get(ix));
                }
            }
            if (hasSegments) pb.append(separator);
        }
        return pb.toString();
    }

    public int getLevelCount()
    {
        // For "Docs,Main,a/b/c" this is 2 + 3 = 5.
        return (rootName.isEmpty() ? 1 : 2) + segments.size();
    }


}
