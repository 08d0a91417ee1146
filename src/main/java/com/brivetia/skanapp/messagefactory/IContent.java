package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IContent {

    int getImageId();

    /**
     * The file name without path information.
     */
    String getFileName();

    /**
     * The full path and file name.
     */
    String getPath();

    /**
     * File length in size of bytes.
     */
    long getFileLength();

    /**
     * Bytes of the entire cached file.
     */
    byte[] getData();

    /**
     * pdf, xodpml, jpg
     */
    String getFileType();

    UUID getFileGuid();

    public void setImageId(int value);

    public void setFileGuid(UUID guid);

    /**
     * Year + month + day + hr + min + sec.
     */
    long getYyyyMmDdHhMmSs();

    /**
     * Frame count greater than 0 means this file is an organized set of frames or pages.
     */
    int getFrameCount();

    byte[] toBytes();

    boolean fromBytes(byte[] blob);

    boolean isPendingDelete();

    /**
     * This interface offers no way to clear the pending-delete mark.
     */
    void setPendingDelete();

    /**
     * File number is a long, kept apart from the int file order number.
     */
    void setFileNumber(long fileNumber);

    void setReorder();

    boolean isReorder();

    long getFileNumber();

    String getFramesAnglesCSV();

    void setFramesAnglesCSV(String csv);

    /**
     * Sets one frame's angle; the full set travels as getFramesAnglesCSV.
     */
    void setFrameAngle(int frameNumber, int angle);

    int getFileOrderNumber();

    void setFileOrderNumber(int value);

    UUID getFilePartitionGuid();
    void setFilePartitionGuid(UUID filePartitionGuid);
}
