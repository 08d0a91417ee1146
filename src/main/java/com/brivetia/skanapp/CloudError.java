/*
 * Error record that pairs a path and a flag with a message. One trailing "# " is stripped from the
 * message.
 */
package com.brivetia.skanapp;

public class CloudError {
    private boolean mIsCloudOrFailedPath = false;
    private String mPath = null;
    private String mMsg = null;

    public CloudError(boolean isCloudOrFailedPath, String path, String msg) {
        this.mIsCloudOrFailedPath = isCloudOrFailedPath;
        this.mPath = path;

        // Strip a trailing "# " from the message
        try {
            // For example, "Upload failed# " becomes "Upload failed".
            if (msg.endsWith("# ")) {
                mMsg = msg.substring(0, msg.length() - "# ".length());
            } else {
                mMsg = msg;
            }
        }
        catch (Exception e) {
            // A null msg makes endsWith throw. The exception's own message is then used if it has
            // one; otherwise mMsg stays null.
            if (e.getMessage() != null)
                mMsg = e.getMessage();
        }
    }

    public String getPath() { return(mPath); }
    public String getMessage() { return(mMsg); }
    public boolean isCloudOrFailedPath() { return(mIsCloudOrFailedPath); }
}
