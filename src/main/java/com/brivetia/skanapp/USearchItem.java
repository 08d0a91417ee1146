/*
 * Groups the files found for one transaction with their category values (ctvs), pending category
 * additions, deletions and updates, and per-item display state. addFile skips duplicates by MD5 or
 * by path and removeFile matches by id, and both adjust the stored file_count. getFileCount falls
 * back to that counter only while the file list is null. The ctv helpers look values up by
 * category id, and collectMarkedFiles gathers checked files into the caller's list, stamped with a
 * group position.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class USearchItem implements Serializable {

	private static final long serialVersionUID = 7889L;

	private int transaction_id;
	private int file_count;
	private String locale3;
	private ArrayList<UFile> files;
	private ArrayList<UCtv> ctvs;
	private ArrayList<UCategoryBase> cats2add;
	private ArrayList<UCategoryBase> cats2del;
	private ArrayList<UCategoryBase> cats2upd;

	private String mDescription = "";
	private String mKeywords = "";
	private FileType mFileType = FileType.None;
	private USearchItemType searchItemType = USearchItemType.FileGroup;

	private boolean mIsSelected = false;
	private boolean mIsExpanded = false;
	private boolean mIsChecked = false;
	/**
	 * Stays at -1 until setGroupPosition assigns a position.
	 */
	private int mGroupPosition = -1;

	public USearchItem() {
	}

	public USearchItem(int transaction, int file_count, String locale3, ArrayList<UFile> files, String description, ArrayList<UCtv> ctvs) {
		this.transaction_id = transaction;
		this.file_count = file_count;
		this.locale3 = locale3;
		this.mDescription = description;
		this.ctvs = ctvs;
		this.files = files;
	}

	public USearchItem(int transaction, int file_count, String locale3, UFile[] files, String description) {
		this.transaction_id = transaction;
		this.file_count = file_count;
		this.locale3 = locale3;
		// Arrays.asList wraps the array and the ArrayList constructor copies it, so later changes
		// to the list do not reach the caller's array.
		this.files = new ArrayList<UFile>(Arrays.asList(files));
		this.mDescription = description;
	}

	public ArrayList<UCategoryBase> getCats2add() {
		return cats2add;
	}

	public void setCats2add(ArrayList<UCategoryBase> cats2add) {
		this.cats2add = cats2add;
	}

	public ArrayList<UCategoryBase> getCats2del() {
		return cats2del;
	}

	public void setCats2del(ArrayList<UCategoryBase> cats2del) {
		this.cats2del = cats2del;
	}

	public ArrayList<UCategoryBase> getCats2upd() {
		return cats2upd;
	}

	public void setCats2upd(ArrayList<UCategoryBase> cats2upd) {
		this.cats2upd = cats2upd;
	}

	public int getGroupPosition() {
		return mGroupPosition;
	}
	
	public ArrayList<UCtv> getCtvs() {
		return ctvs;
	}

	/**
	 * 
	 * @param  id category id
	 * @return    true if a ctv with this category id exists
	 */
	public boolean hasCtv(int id) {
		if (this.ctvs == null) return false;
		for (UCtv ctv : this.ctvs) {
			if (ctv.getCategoryId() == id) return true;
		}
		return false;
	}

	/**
	 * 
	 * @param  id category id
	 * @return ctv with this category id
	 */
	public UCtv getCtv(int id) {
		if (this.ctvs == null) return null;
		for (UCtv ctv : this.ctvs) {
			if (ctv.getCategoryId() == id) return ctv;
		}
		return null;
	}

	/**
	 * 
	 * @param  id category id
	 * @return    combination of selected values using a single bit each
	 */
	public int getCtvFlags(int id) {
		int ret = 0;
		if (this.ctvs == null) return ret;
		for (UCtv ctv : this.ctvs) {
			if (ctv.getCategoryId() == id) {
				// Each matching ctv sets the bit at its selectedIdx, so selected indexes 0 and 2
				// give 1 | 4 = 5.
				ret |= (1 << ctv.getSelectedIdx());
			}
		}
		return ret;
	}

	public void setCtvs(ArrayList<UCtv> ctvs) {
		this.ctvs = ctvs;
	}

	/**
	 * 
	 * @param file file to add unless a duplicate is already present
	 */
	public void addFile(UFile file) {
		if (files == null) this.files = new ArrayList<>();
		// file_count is raised only when the file is actually appended.
		if (!this.isDuplicateFile(file)) {
			files.add(file);
			file_count++;
		}
	}

	private boolean isDuplicateFile(UFile file) {
		if ((this.files == null) || (this.files.size() == 0)) return false;
		for (UFile f : files) {
			// When both files have an MD5, it is compared ignoring case. Otherwise both absolute
			// paths must be non-empty to be compared, so two files that lack both are never
			// treated as duplicates.
			if (!(f.getMd5().isEmpty() || file.getMd5().isEmpty())) {
				if (f.getMd5().equalsIgnoreCase(file.getMd5())) return true;
			} else {
				if (!(f.getAbsPath().isEmpty() || file.getAbsPath().isEmpty())) {
					if (f.getAbsPath().equalsIgnoreCase(file.getAbsPath())) return true;						
				}
			}
		}
		return false;
	}

	public void setGroupPosition(int groupPosition) {
		this.mGroupPosition = groupPosition;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public boolean isExpanded() {
		return mIsExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.mIsExpanded = isExpanded;
	}

	public void setFilesSelected(boolean checked) {
		if (this.files != null) {
			for (UFile f : files) {
				f.setIsChecked(checked);
			}				
		}
	}

	public ArrayList<UFile> getFiles() {
		return files;
	}

	public UFile getFile(int idx) {
		if ((files != null) && 
				(files.size() > 0) && 
				(idx >= 0) && 
				(idx < files.size())) {
			return files.get(idx);
		} 
		return null;
	}

	public void collectMarkedFiles(int groupPosition, ArrayList<UFile> collect) {
		if (files != null && files.size() > 0) {
			for (UFile file : files) {
				if (file.isChecked()) {
					// Each checked file is stamped with groupPosition before it is appended.
					// collect must be non-null.
					file.setGroupPosition(groupPosition);
					collect.add(file);
				}
			}
		}
	}

	public int removeFile(UFile file) {
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				// Matches on id and removes only the first match. It decrements file_count and
				// returns the removed file's former index, or -1 when nothing matched or the list
				// is null.
				if (files.get(i).getId() == file.getId()) {
					files.remove(i);
					file_count--;
					return i;
				}
			}
		}
		return -1;
	}

	public int getFileListSize() {
		return (files == null) ? 0 : files.size();
	}

	public String getDescriptionText() {
		return this.mDescription;
	}

	public void setFiles(UFile[] files) {
		// Replaces the list without touching file_count. getFileCount still reports the new size
		// because it prefers the list.
		this.files = new ArrayList<UFile>(Arrays.asList(files));
	}

	public USearchItemType getSearchItemType() {
		return searchItemType;
	}

	public void setSearchItemType(USearchItemType listItemType) {
		this.searchItemType = listItemType;
	}

	public FileType getFileType() {
		return mFileType;
	}

	public void setFileType(FileType fileType) {
		this.mFileType = fileType;
	}

	public String getKeywords() {
		return mKeywords;
	}

	public void setKeywords(String keywords) {
		this.mKeywords = keywords;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected(boolean isSelected) {
		this.mIsSelected = isSelected;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}

	public int getTransactionId() {
		return transaction_id;
	}

	public void setTransactionId(int transaction_id) {
		this.transaction_id = transaction_id;
	}
	
	public int getFileCount() {
		// The stored counter is reported only while no list exists, such as an item given a count
		// through setFileCount alone. Once files are set, the list size is used.
		return (files == null) ? file_count : files.size(); 
	}

	public void setFileCount(int file_count) {
		this.file_count = file_count;
	}

	public String getLocale3() {
		return locale3;
	}

	public void setLocale3(String locale3) {
		this.locale3 = locale3;
	}
}
