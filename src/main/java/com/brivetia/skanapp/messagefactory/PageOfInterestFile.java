/*
 * Implements IPageOfInterestFile as a record that is filled from a tagged byte buffer by
 * fromBytes. Members stay at Java defaults (0 or null) until fromBytes sets them. The temp path is
 * assigned separately through its setter, and the temp file name is derived on first request from
 * the file GUID and file type, then cached.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public class PageOfInterestFile implements IPageOfInterestFile
{
    @Override
    public String getTempFileName()
    {
        // Built once and cached; a random name is used when no file GUID is known
        if(mTempFileName == null)
        {
            // Because the result is cached, calling this before fromBytes has set mFileType gives
            // "<random uuid>.null", and that name persists even after the GUID and type arrive.
            mTempFileName = (mFileGuid == null ? UUID.randomUUID() : mFileGuid).toString() + "." + mFileType;
        }
        return mTempFileName;
    }

    private int mInputGroupId;
    private int mImageId;

    private int mBWManual;
    private int mBWThreshold;

    @Override
    public int getInputGroupId() {
        return mInputGroupId;
    }

    @Override
    public int getImageId() {
        return mImageId;
    }

    @Override
    public int getBWManual() {
        return mBWManual;
    }

    @Override
    public int getBWThreashold() {
        return mBWThreshold;
    }

    private UUID mFilePartitionGuid;
    private UUID mFileGuid;

    @Override
    public UUID getFilePartitionGuid() {
        return mFilePartitionGuid;
    }

    @Override
    public UUID getFileGuid() {
        return mFileGuid;
    }

    @Override
    public long getFileNumber() {
        return mFileNumber;
    }

    private int mGroupOrderNumber;
    private String mFramesAnglesCSV;
    private String mFileType;
    private String mOrgFilePath;

    @Override
    public int getGroupOrderNumber() {
        return mGroupOrderNumber;
    }

    @Override
    public int getPageCount() {
        return mPageCount;
    }

    @Override
    public String getFramesAnglesCSV() {
        return mFramesAnglesCSV;
    }

    @Override
    public String getFileType() {
        return mFileType;
    }

    @Override
    public String getOrgFilePath() {
        return mOrgFilePath;
    }

    @Override
    public String getTempFilePath() {
        return mTempFilePath;
    }


    /**
     * mTempFilePath comes only from setTempFilePath, and mTempFileName only from getTempFileName;
     * fromBytes touches neither.
     */
    private String mTempFilePath;
    private String mTempFileName;

    @Override
    public void setTempFilePath(String value) {
        mTempFilePath = value;
    }


    private long mFileNumber;
    private int mPageCount;

    public PageOfInterestFile()
    {
    }
    
    /**
     * Uses a local cursor, index, plus a one-element pos array for the MessageFactory readers.
     * Each pass peeks a field's type and length, checks the length, steps over the 8-byte header
     * and then either reads the payload or skips it.
     */
    @Override
    public boolean fromBytes(byte[] value) {

        int fullyLen = value.length;
        // One-element array because PeekFieldLength returns the type and hands the length back
        // through it.
        int fieldLen[] = new int[1];

        int pos[] = new int[1];

        pos[0] = 0;
        int index = pos[0];

        // Continues while a field header still fits after index; shorter trailing bytes are
        // ignored and the method still returns true.
        while (index + MessageFactory.FieldOverhead() <= fullyLen) {
            fieldLen[0] = 0;
            // Returns the field type; the field length is written into fieldLen[0]
            int fieldTypeAsInt = MessageFactory.PeekFieldLength(value, index, fullyLen, fieldLen);
            // Rejects a negative length or one longer than the bytes after the header; with 20
            // bytes and index 4, at most 20-4-8=8 payload bytes are allowed, so 9 returns false.
            if (fieldLen[0] < 0 || fieldLen[0] > fullyLen - index - 8) return false;

            // Skip the 8-byte field header (type and length)
            index += 8;
            // Syncs pos to the payload start so the readers begin there.
            pos[0] = index;

            FieldType fieldType = FieldType.forValue(fieldTypeAsInt);

            switch (fieldType) {
                // Integer fields require exactly 4 payload bytes, GUIDs 16 and FileNumber 8; any
                // other length is skipped and the member keeps its prior value.
                case InputGroupId:
                    if (fieldLen[0] != 4) {
                        index += fieldLen[0];
                        break;
                    }
                    mInputGroupId = MessageFactory.GetField32(value, pos);
                    // The reader has moved pos past the payload, so index adopts that position for
                    // the next header.
                    index = pos[0];
                    break;

                case ImageId:
                    if (fieldLen[0] != 4) {
                        index += fieldLen[0];
                        break;
                    }
                    mImageId = MessageFactory.GetField32(value, pos);
                    index = pos[0];
                    break;

                case BWManual:
                    if (fieldLen[0] != 4) {
                        index += fieldLen[0];
                        break;
                    }
                    mBWManual = MessageFactory.GetField32(value, pos);
                    index = pos[0];
                    break;

                case BWThreshold:
                    if (fieldLen[0] != 4) {
                        index += fieldLen[0];
                        break;
                    }
                    mBWThreshold = MessageFactory.GetField32(value, pos);
                    index = pos[0];
                    break;

                case FilePartitionGuid:
                    if (fieldLen[0] != 16) {
                        index += fieldLen[0];
                        break;
                    }
                    mFilePartitionGuid = MessageFactory.GetFieldGuid(value, fieldLen[0], pos);
                    index = pos[0];
                    break;

                case FileGuid:
                    if (fieldLen[0] != 16) {
                        index += fieldLen[0];
                        break;
                    }
                    mFileGuid = MessageFactory.GetFieldGuid(value, fieldLen[0], pos);
                    index = pos[0];
                    break;

                case FileNumber:
                    if (fieldLen[0] != 8) {
                        index += fieldLen[0];
                        break;
                    }
                    // The 8-byte FileNumber is read with GetField64 into the long member.
                    mFileNumber = MessageFactory.GetField64(value, pos);
                    index = pos[0];
                    break;

                case GroupOrderNumber:
                    if (fieldLen[0] != 4) {
                        index += fieldLen[0];
                        break;
                    }
                    mGroupOrderNumber = MessageFactory.GetField32(value, pos);
                    index = pos[0];
                    break;

                case PageCount:
                    if (fieldLen[0] != 4) {
                        index += fieldLen[0];
                        break;
                    }
                    mPageCount = MessageFactory.GetField32(value, pos);
                    index = pos[0];
                    break;

                case FramesAnglesCSV:
                    // String fields have no size check beyond the bound at the top of the loop;
                    // GetFieldString receives the length array and a zero-length field still
                    // reaches it.
                    mFramesAnglesCSV = MessageFactory.GetFieldString(value, fieldLen, pos);
                    index = pos[0];
                    break;

                case FileType:
                    mFileType = MessageFactory.GetFieldString(value, fieldLen, pos);
                    index = pos[0];
                    break;

                case OrgFilePath:
                    mOrgFilePath = MessageFactory.GetFieldString(value, fieldLen, pos);
                    index = pos[0];
                    break;

                default:
                    // Unknown field types are stepped over by their declared length, so newer
                    // fields do not stop parsing.
                    index += fieldLen[0]; break;
            }
        }
        // Values parsed before a later length rejection stay assigned, since the members are
        // written as each field is read.
        return true;
    }
}
