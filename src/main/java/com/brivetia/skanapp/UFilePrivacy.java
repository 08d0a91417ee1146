/*
 * Serializable record of one file's privacy setting: the owning transaction and file ids, the
 * file's name, MD5 and byte length, the privacy type id, and the user groups as a single string.
 * Values go in through the full constructor or setters and come back unchanged. Nothing is parsed
 * or checked here.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UFilePrivacy implements Serializable {
    private static final long serialVersionUID = 7889L;
    private int transaction_id;
    private int file_id;
    private String file_name;
    private String file_md5;
    /**
     * A long, unlike the int length kept by UFile, so large files don't overflow when stored here.
     */
    private long length;
    private int privacy_type_id;
    /**
     * Keeps the groups as one string, unlike UFile's list of UUserGroupBase; this class does not
     * split or decode it.
     */
    private String user_groups_value;

    public UFilePrivacy() {
    }

    /**
     * The transaction id comes before the file id. Both are ints, so passing them in swapped order
     * still compiles and silently stores the wrong values.
     */
    public UFilePrivacy(int transaction_id, int file_id, String file_name, String file_md5, long length, int privacy_type_id, String user_groups_value) {
        this.transaction_id = transaction_id;
        this.file_id = file_id;
        this.file_name = file_name;
        this.file_md5 = file_md5;
        this.length = length;
        this.privacy_type_id = privacy_type_id;
        this.user_groups_value = user_groups_value;
    }

    public int getTransactionId() {
        return transaction_id;
    }

    public void setTransactionId(int transaction_id) { this.transaction_id = transaction_id; }

    public int getFileId() {
        return file_id;
    }

    public void setFileId(int file_id) { this.file_id = file_id; }

    public String getFileName() {
        return file_name;
    }

    public void setFileName(String file_name) { this.file_name = file_name; }

    public String getFileMd5() {
        return file_md5;
    }

    public void setFileMd5(String file_md5) { this.file_md5 = file_md5; }

    public long getLength() {
        return length;
    }

    public void setLength(long length) { this.length = length; }

    public int getPrivacyTypeId() {
        return privacy_type_id;
    }

    public void setPrivacyTypeId(int privacy_type_id) { this.privacy_type_id = privacy_type_id; }

    public String getUserGroupsValue() {
        return user_groups_value;
    }

    public void setUserGroupsValue(String user_groups_value) { this.user_groups_value = user_groups_value; }
}
