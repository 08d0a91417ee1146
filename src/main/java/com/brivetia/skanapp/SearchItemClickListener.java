/*
 * A one-method callback that receives both the clicked result's id and the result itself.
 */
package com.brivetia.skanapp;

/**
 * Told when a search result (a transaction) is clicked.
 */
public interface SearchItemClickListener {
    void onItemClicked(int searchItemId, USearchItem searchItem);
}
