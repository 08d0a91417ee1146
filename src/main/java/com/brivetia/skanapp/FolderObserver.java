/*
 * Watches one path for every file event and calls the registered callback when something is
 * created or deleted there, ignoring all other events. The callback runs on the observer's own
 * thread, and only after startWatching is called.
 */
package com.brivetia.skanapp;

import android.os.FileObserver;

public class FolderObserver extends FileObserver {

    private String mFolder = "";
    private IFolderChangedCallback mFolderChangedCallback = null;
    public FolderObserver(String path) {
        super(path, FileObserver.ALL_EVENTS);

        mFolder = path;
    }

    @Override
    public void onEvent(int event, String path) {

        try {
            int iEvent = event & FileObserver.ALL_EVENTS;
            if ((iEvent & FileObserver.CREATE) != 0 || (iEvent & FileObserver.DELETE) != 0) {

                if(null != mFolderChangedCallback) {
                    mFolderChangedCallback.onFolderChanged();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void setFolderChangedCallback(IFolderChangedCallback folderChangedCallback) {
        mFolderChangedCallback = folderChangedCallback;
    }
}
