/*
 * Holds one image's metadata: ids, ordering, path, geometry (degree, scale, rotation, center),
 * selection state, GUIDs and file type. Both constructors run Init, which resets state and assigns
 * a random file GUID. The file type is derived from the path on first request and cached.
 */
package com.brivetia.skanapp;

import java.util.UUID;

public class ImageAttributes {
	private int mInputGroupId;
	private int mImageId;
	private long mFileNumber;
	private UUID mFileGuid;
	private UUID mFilePartitionGuid;
	private int mInputOrderNumber;
	private String mPath;
	private float mDegree;
	private float mScale;
	private float mRotation;
	private int mCenterX;
	private int mCenterY;
	private boolean mIsSelected;
	private UUID mRequestGuid;
	private String mComputerName;
	private String mFileType;
	private String mFramesAnglesCSV;
	private boolean mIsDirty;
	private boolean mPendingDelete;
	
	/**
	 * Placeholder values: group and order -1, image id 0, empty path and frames CSV, degree 0,
	 * scale 1, center 0,0.
	 */
	public ImageAttributes(){
		mRotation = 0;
		Init(-1, 0, -1, "", 0.f, 1.f, 0, 0, false, "");		
	}

	public ImageAttributes(int inputGroupId, int imageId, int inputOrderNumber, String path,
			float degree, float scale, int centerX, int centerY, String framesAnglesCSV) {
		Init(inputGroupId, imageId, inputOrderNumber, path, degree, scale, centerX, centerY, false, framesAnglesCSV);
	}

	/**
	 * Sets file number to 0 and file type to empty so getFileType derives it later. Clears both
	 * flags and draws a fresh random file GUID. The partition GUID, request GUID and computer name
	 * stay null until set, and rotation is not touched here.
	 */
	private void Init(int inputGroupId, int imageId, int inputOrderNumber, String path,
			float degree, float scale, int centerX, int centerY, boolean isSelected, String framesAnglesCSV) {
		mInputGroupId = inputGroupId;
		mImageId = imageId;
		mFileNumber = 0;
		mInputOrderNumber = inputOrderNumber;
		mPath = path;
		mDegree = degree;		
		mScale = scale;
		mCenterX = centerX;
		mCenterY = centerY;
		mIsSelected = isSelected;
		mFileType = "";
		mFramesAnglesCSV = framesAnglesCSV;
		mIsDirty = false;
		mPendingDelete = false;
		mFileGuid = UUID.randomUUID();
		
	}
	
	public int getInputGroupId() {
		return mInputGroupId;
	}
	
	public void setFileNumber(long fileNumber) {
		mFileNumber = fileNumber;
	}
	
	public long getFileNumber() {
		return mFileNumber;
	}

	/**
	 * Replaces the random GUID assigned by Init.
	 */
	public void setFileGuid(UUID fileGuid) {
		mFileGuid = fileGuid;
	}
	
	public UUID getFileGuid() {
		return mFileGuid;
	}

	public void setFilePartitionGuid(UUID filePartitionGuid) {
		mFilePartitionGuid = filePartitionGuid;
	}
	
	public UUID getFilePartitionGuid() {
		return mFilePartitionGuid;
	}

	public int getImageId() {
		return mImageId;
	}

	public void setImageId(int imageId) {
		mImageId = imageId;
	}

	public int getInputOrderNumber() {
		return mInputOrderNumber;
	}

	public void setInputOrderNumber(int inputOrderNumber) {
		mInputOrderNumber = inputOrderNumber;
	}

	public boolean isDirty() {
		return mIsDirty;
	}

	public boolean isPendingDelete() {
		return mPendingDelete;
	}
	
	/**
	 * One-way: nothing in this class clears the flag again.
	 */
	public void setPendingDelete() {
		mPendingDelete = true;
	}

	public void setRequestGuid(UUID requestGuid) {
		mRequestGuid = requestGuid;
	}
	
	public UUID getRequestGuid() {
		return mRequestGuid;
	}

	public void setComputerName(String computerName) {
		mComputerName = computerName;
	}
	
	public String getComputerName() {
		return mComputerName;
	}

	/**
	 * Separate from mDegree; constructors set the degree but leave rotation at 0 until this is
	 * called.
	 */
	public void setRotation(float degree) {
		mRotation = degree;
	}
	
	public float getRotation() {
		return mRotation;
	}

	public String getFramesAnglesCSV() {
		return mFramesAnglesCSV;
	}

	public void setFramesAnglesCSV(String framesAnglesCSV) {
		this.mFramesAnglesCSV = framesAnglesCSV;
	}

	/**
	 * With an empty cache, asks MainActivity.getFileType for the path and keeps the answer. An
	 * empty answer is asked for again on the next call, and passing "" to setFileType forces the
	 * same recomputation.
	 */
	public String getFileType() {
		if (mFileType.isEmpty()) {
			mFileType = MainActivity.getFileType(mPath);
		}
		return mFileType;
	}

	public void setFileType(String fileType) {
		this.mFileType = fileType;
	}

	/**
	 * Matches on path alone, ignoring case: scan1.jpg equals SCAN1.JPG even when ids and GUIDs
	 * differ.
	 */
	public boolean isTheSame(ImageAttributes attr) {
		if (mPath.equalsIgnoreCase(attr.getPath()))
			return true;
		else
			return false;
	}
	
	public boolean getIsSelected() {
		return mIsSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.mIsSelected = isSelected;
	}

	public void setDegree(float degree) {
		this.mDegree = degree;
	}

	public float getDegree() {
		return mDegree;
	}

	public void setScale(float scale) {
		this.mScale = scale;
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * Leaves any cached file type in place, so also call setFileType("") if the extension may
	 * change.
	 */
	public void setPath(String path) {
		this.mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public int getCenterX() {
		return mCenterX;
	}

	public void setCenterX(int centerX) {
		this.mCenterX = centerX;
	}

	public int getCenterY() {
		return mCenterY;
	}

	public void setCenterY(int centerY) {
		this.mCenterY = centerY;
	}

}
