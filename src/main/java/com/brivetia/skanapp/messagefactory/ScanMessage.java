/*
 * Only the local path is computed up front; every other getter reads it or the wrapped reply on
 * each call.
 */
package com.brivetia.skanapp.messagefactory;

import com.brivetia.skanapp.FileNode;

/**
 * A computer's thumbnail reply (GetFolderFileReply) as the engine reads it: the computer, the
 * remote path as mirrored locally (see FileNode.convertRemote2LocalPath) and the JPEG bytes.
 */
public class ScanMessage
{
    private final IG2GMessageGetFolderFileReply r;
    private final String path;

    public ScanMessage(IG2GMessageGetFolderFileReply r)
    {
        this.r = r;
        path = FileNode.convertRemote2LocalPath("", r.getRootFolderName() + r.getFileName());
    }

    public String getRemotePath() { return r.getHostName(); }
    /**
     * Strips from the last dot only when that dot is past index 0: "x/scan.jpg" gives "x/scan",
     * and a path without a dot is kept whole.
     */
    public String getBaseName() { return path.lastIndexOf('.') > 0 ? path.substring(0, path.lastIndexOf('.')) : path; }
    public String getExtension() { return path.substring(getBaseName().length()); }
    public String getThumbnail() { return android.util.Base64.encodeToString(r.getFileData(), android.util.Base64.DEFAULT); }
    /**
     * Returns this object, or null when the reply has no file info; check it before getKeywords,
     * which would otherwise throw NullPointerException.
     */
    public ScanMessage getMetadata() { return r.getFileInfoData() == null ? null : this; }
    public String getKeywords() { return r.getFileInfoData().getKeywords(); }
}
