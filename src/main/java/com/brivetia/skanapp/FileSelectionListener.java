package com.brivetia.skanapp;

/**
 * Told when a file of a search result is selected.
 */
public interface FileSelectionListener {
    void onFileSelected(int searchItemId, UFile file);
}
