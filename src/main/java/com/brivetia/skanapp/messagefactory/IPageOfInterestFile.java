/*
 * Contract for a file record: input group and image ids, the BWManual and threshold values,
 * partition and file GUIDs, file number, group order and page count, frame-angle CSV, type and
 * paths. fromBytes fills it, and setTempFilePath is its only setter.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IPageOfInterestFile
{

    public int getInputGroupId();
    public int getImageId();
    public int getBWManual();
    public int getBWThreashold();
    public UUID getFilePartitionGuid();
    public UUID getFileGuid();
    public long getFileNumber();

    public boolean fromBytes(byte[] value);
    public int getGroupOrderNumber();
    public int getPageCount();
    public String getFramesAnglesCSV();
    public String getFileType();
    public String getOrgFilePath();
    public String getTempFilePath();
    public String getTempFileName();
    public void setTempFilePath(String value);
}
