/*
 * Models one node of a folder tree: a name, a byte length, a folder flag and two child lists, one
 * for subfolders and one for files. Children are appended through addFolder and addFile or
 * replaced wholesale through the setters. getDisplayText renders the node as its name plus a size
 * in decimal units.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Folder or file entry with its child folders and files.
 *
 */
public class UFolderOrFile implements Serializable {

	private static final long serialVersionUID = 7889L;

    private String name;
    private long length;
    private boolean isFolder;
    /**
     * Null until the first addFolder or setFolders call, so callers of getFolders must handle
     * null; the same holds for files.
     */
    private ArrayList<UFolderOrFile> folders;
    private ArrayList<UFolderOrFile> files;
    
    public UFolderOrFile() {
    }
    
    public UFolderOrFile(String file_name, long length, boolean is_folder) {
    	this.name = file_name;
    	this.length = length;
    	this.isFolder = is_folder;
    }

	public ArrayList<UFolderOrFile> getFolders() {
		return folders;
	}

	public void addFolder(UFolderOrFile item) {
		if (folders == null) {
			this.folders = new ArrayList<>();
		}
		folders.add(item);
	}

	public void addFile(UFolderOrFile item) {
		if (files == null) {
			this.files = new ArrayList<>();
		}
		files.add(item);
	}

	public void setFolders(ArrayList<UFolderOrFile> folders) {
		this.folders = folders;
	}

	public ArrayList<UFolderOrFile> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<UFolderOrFile> files) {
		this.files = files;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public String getDisplayText() {
		String ret;
    	String dm;
    	// Thresholds are decimal. 1500000 gives "(1.5 " plus the MB label, 2500 gives "(2.5 " plus
    	// the KB label, and 999 gives "(999)". String.format uses the default locale, so the
    	// decimal mark can differ.
    	if (length >= 1000000) {
    		dm = String.format("(%.1f %s)", (float) length / 1000000f, MainActivity.getString("disk_space_mb"));
    	} else if (length >= 1000) {
    		dm = String.format("(%.1f %s)", (float) length / 1000f, MainActivity.getString("size_kb"));
    	} else {
    		dm = String.format("(%d)", length);
    	}
    	ret = String.format("%s %s", name, dm);
    	return ret;
	}
}
