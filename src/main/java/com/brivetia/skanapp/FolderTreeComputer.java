/*
 * Parses a comma-separated location string of the form network,computer,folder path into its parts
 * and rebuilds names and partial paths from them. setAbsolutePath fills the three fields, and
 * getName, getLastSegment, toStringArray, getAbsolutePath and getCount read them afterwards.
 * Folder paths are split on the platform separator, or on a backslash when the path contains one.
 * The same separator is used again when folders are joined back together.
 */
package com.brivetia.skanapp;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FolderTreeComputer
{
    private String mWifiNetwork = "";
    private String mComputer = "";
    private ArrayList<String> mFolders = new ArrayList<String>();

    private static String TAG = "FolderTreeComputer";
    /**
     * Starts as the platform separator and can only change to a backslash. clear() does not reset
     * it, so once a path with a backslash is parsed, later calls on the same object keep using the
     * backslash.
     */
    private String mFolderSeparator = File.separator;

    public FolderTreeComputer(String absPath)
    {setAbsolutePath(absPath);}

    /**
     * Fields are read in order, and an empty field stops the index from advancing. For
     * "Home,PC,docs\scans" the result is network Home, computer PC and folders docs and scans.
     * With ",PC,docs" the first field is empty, so every later check still looks at that empty
     * field and nothing is set. A null argument throws inside the try and is only logged.
     */
    public void setAbsolutePath(String absPath)
    {
        try
        {
            // Only the folder list is emptied here. Network and computer keep their earlier values
            // when the new string leaves them out.
            clear();

            String[] parts = absPath.split(",");

            if (parts == null || parts.length < 1) return;

            int i = 0;

            if (!parts[i].isEmpty())
                mWifiNetwork = parts[i++];

            if (parts.length > i && !parts[i].isEmpty())
                mComputer = parts[i++];

            if (parts.length > i && !parts[i].isEmpty())
            {
                String folderPathParts = parts[i];
                if (!folderPathParts.isEmpty() && folderPathParts.length() > 0)
                {
                    if (folderPathParts.contains("\\"))
                        mFolderSeparator = "\\";

                    if (folderPathParts != null && folderPathParts.length() > 0)
                    {
                        // Quoting makes a backslash a literal separator rather than a regex
                        // escape. Empty pieces from doubled or trailing separators are dropped in
                        // the loop below.
                        String[] folders = folderPathParts.split(Pattern.quote(mFolderSeparator));
                        if (folders != null && folders.length > 0)
                        {
                            for (String folder : folders)
                            {
                                if (!folder.isEmpty())
                                    mFolders.add(folder);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            String message = String.format("setAbsolutePath. Ex:%s", e.getMessage());
            Log.e(TAG, message);
        }
    }

    public String getmWifiNetwork()
    {return mWifiNetwork;}

    public String getComputer()
    {return mComputer;}

    private void clear()
    {mFolders.clear();}

    /**
     * Returns the deepest named level: the last folder, else the computer, else the network.
     */
    public String getName()
    {
        if (mFolders.size() == 0)
        {
            if (!mComputer.isEmpty()) return mComputer;
            return mWifiNetwork;
        }

        return mFolders.get(mFolders.size() - 1);
    }

    /**
     * Joins every folder and ends with one separator, so docs and scans with "/" give
     * "docs/scans/". With no folders the result is an empty string.
     */
    public String getLastSegment()
    {
        StringBuilder sb = new StringBuilder();

        boolean hasAFolder = false;
        for (String folder : mFolders)
        {
            if (sb.length() > 0) sb.append(mFolderSeparator);
            sb.append(folder);
            hasAFolder = true;
        }

        if (hasAFolder)
            sb.append(mFolderSeparator);

        return sb.toString();
    }

    public String[] toStringArray()
    {
        int sz = 1 + mFolders.size() + (mComputer.isEmpty() ? 0 : 1);
        String[] array = new String[sz];
        int i = 0;
        array[i++] = new String(mWifiNetwork);

        if (!mComputer.isEmpty())
        {
            array[i++] = new String(mComputer);

            for (String folderName : mFolders)
                array[i++] = folderName;
        }

        return array;
    }


    /**
     * idx counts levels from the root. With network Home, computer PC and folders docs and scans
     * ("/" separator), idx 0 gives "Home", 1 gives "Home,PC,", 2 gives "Home,PC,docs/" and 3 gives
     * "Home,PC,docs/scans/". Without a computer the result is always the network alone.
     */
    public String getAbsolutePath(int idx)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(mWifiNetwork);

        int maxIdx = idx - 1;
        if (maxIdx >= 0 && !mComputer.isEmpty())
        {
            sb.append(",");
            sb.append(mComputer);
            sb.append(",");

            int i = 0;
            boolean hasAFolder = false;
            maxIdx -= 1;

            while (i <= maxIdx && i < mFolders.size())
            {
                if (i > 0) sb.append(mFolderSeparator);
                sb.append(mFolders.get(i));
                hasAFolder = true;
                i++;
            }

            if (hasAFolder)
                sb.append(mFolderSeparator);
        }

        return sb.toString();
    }

    /**
     * Counts the network, the computer when it is set, and each folder. With a computer set,
     * getAbsolutePath(0) to getAbsolutePath(count - 1) name each level in turn.
     */
    public int getCount()
    {
        int count = (!mComputer.isEmpty() ? 2 : 1) + mFolders.size() ;
        return count;
    }

}
