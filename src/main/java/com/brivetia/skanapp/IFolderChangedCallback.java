/*
 * Single-method listener, called with no arguments when a folder change is reported.
 */
package com.brivetia.skanapp;

public interface IFolderChangedCallback {
	
	public void onFolderChanged();
}
