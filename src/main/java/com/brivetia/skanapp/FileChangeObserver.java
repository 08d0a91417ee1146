/*
 * Watches one path through FileObserver for every event kind and calls the registered
 * ChangeListener's onChanged when an event carries the CREATE or DELETE bit. Nothing is reported
 * until setListener is called.
 */
package com.brivetia.skanapp;

import android.os.FileObserver;

public class FileChangeObserver extends FileObserver {
    private ChangeListener listener = null;
    private String path;

    public FileChangeObserver(String rootPath) {
        super(rootPath, ALL_EVENTS);
        path = rootPath;
    }

    @Override
    public void onEvent(int event, String ev_path) {
        // Called on FileObserver's own background thread; any exception thrown by the listener is
        // caught here and dropped.
        try {
            // Notify on files being created or deleted
            if (((event & FileObserver.CREATE) != 0 ||
                 (event & FileObserver.DELETE) != 0)
                ) {
                if (listener != null) {
                    listener.onChanged();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    public void setListener(ChangeListener l) {
        listener = l;
    }
}
