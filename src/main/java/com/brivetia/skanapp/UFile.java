/*
 * Describes a stored or local file: name, byte length, server id, MD5, owning transaction, privacy
 * type with its user-group list, and UI state such as checked, deleted and group position. The
 * full constructor derives a FileType from the name's extension and a size label that
 * getDisplayLabel appends to the name. writeObject and readObject carry the transient Android Uri
 * as its string form. updateUserGroup and hasUserGroup keep the privacy group list in step with
 * the UUserGroup enabled flags.
 */
package com.brivetia.skanapp;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class UFile implements Serializable {
    /**
     * Sizes use decimal units: 1000 bytes per KB and 1,000,000 bytes per MB.
     */
    public static final int KB_THRESHOLD = 1000;
    public static final int MB_THRESHOLD = KB_THRESHOLD * KB_THRESHOLD;
    private static final long serialVersionUID = 7889L;
    private String name;
    private String fileSize;
    private int length;
    private int id;
    private String md5;
    private int transaction_id;
    private int privacy_type_id;
    /**
     * Created by updateUserGroup only when the privacy type is 2003. Otherwise it stays null
     * unless set directly.
     */
    private ArrayList<UUserGroupBase> privacy_user_groups;
    private boolean isChecked;
    private FileType fileType;
    private String keywords;
    private String localFolder;
    private int lastModifiedYyyymmdd;
    /**
     * Marked transient and serialized by hand as a string in writeObject and readObject.
     */
    private transient Uri uri;
    private String mimeType;
    private boolean isDeleted;
    private int groupPosition;
    private String message;
    private String absPath;

    public UFile() {
        fileType = FileType.None;
        keywords = "";
        fileSize = "";
        localFolder = "";
        absPath = "";
        isDeleted = false;
        mimeType = "";
        // The default privacy type is 2001; the full constructor takes the value from the caller
        // instead.
        privacy_type_id = 2001;
    }

    public UFile(String name, int length, int id, String md5, int privacy_type_id, int transaction_id) {
        this.fileType = FileType.None;
        this.keywords = "";
        this.fileSize = "";
        this.localFolder = "";
        this.absPath = "";
        this.isDeleted = false;
        this.mimeType = "";

        this.name = name;
        this.length = length;
        this.id = id;
        this.md5 = md5;
        isChecked = false;
        this.privacy_type_id = privacy_type_id;
        this.transaction_id = transaction_id;

        // Extensions are matched case-insensitively. Any other extension keeps FileType.None.
        if (name.toLowerCase().endsWith(".pdf")) {
            this.fileType = FileType.PDF;
        } else if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")) {
            this.fileType = FileType.JPEG;
        } else if (name.toLowerCase().endsWith(".3gp") || name.toLowerCase().endsWith(".ogg")) {
            this.fileType = FileType.Audio;
        }

        // For example, 2,500,000 bytes gives "(2.5 " plus the MB label, 1,500 gives "(1.5 " plus
        // the KB label, and 999 gives "(999)" with no unit. %.1f uses the default locale's decimal
        // separator.
        if (length >= MB_THRESHOLD) {
            this.fileSize = String.format("(%.1f %s)", (float)length / (float)MB_THRESHOLD, MainActivity.getString("disk_space_mb"));
        }
        else if (length >= KB_THRESHOLD) {
            this.fileSize = String.format("(%.1f %s)", (float)length / (float)KB_THRESHOLD, MainActivity.getString("size_kb"));
        }
        else {
            this.fileSize = String.format("(%d)", (int)length);
        }
    }

    public int getTransactionId() {
        return transaction_id;
    }

    public void setTransactionId(int transaction_id) { this.transaction_id = transaction_id; }

    public void updateUserGroup(UUserGroup ug) {
        // A list is created only for privacy type 2003; for any other type with no list, the call
        // does nothing. A group already listed is removed if disabled, and the method returns at
        // once, so the for-each loop stops right after the removal. A group not yet listed is
        // appended with its id and name only if enabled.
        if (privacy_user_groups == null && this.privacy_type_id == 2003)
            privacy_user_groups = new ArrayList<>();
        if (this.privacy_user_groups != null) {
            for (UUserGroupBase ugb : privacy_user_groups) {
                if (ugb.getUserGroupId() == ug.getUserGroupId()) {
                    if (!ug.isEnabled())
                        privacy_user_groups.remove(ugb);
                    return;
                }
            }

            if (!this.hasUserGroup(ug.getUserGroupId()) && ug.isEnabled())
                privacy_user_groups.add(new UUserGroupBase(ug.getUserGroupId(), ug.getUserGroupName()));
        }
    }

    /**
     * Linear scan by id. Returns false when no list exists.
     */
    public boolean hasUserGroup(int id) {
        if (privacy_user_groups == null)
            return false;
        for (UUserGroupBase ugb : privacy_user_groups) {
            if (ugb.getUserGroupId() == id) {
                return true;
            }
        }
        return false;
    }

    public int getPrivacyTypeId() {
        return this.privacy_type_id;
    }

    public void setPrivacyTypeId(int privacy_type_id) {
        this.privacy_type_id = privacy_type_id;
    }

    public ArrayList<UUserGroupBase> getPrivacyUserGroups() {
        return this.privacy_user_groups;
    }

    public void setPrivacyUserGroups(ArrayList<UUserGroupBase> privacy_user_groups) {
        this.privacy_user_groups = privacy_user_groups;
    }

    public int getLastModifiedYyyymmdd() {
        return lastModifiedYyyymmdd;
    }

    public void setLastModifiedYyyymmdd(int lastModifiedYyyymmdd) {
        this.lastModifiedYyyymmdd = lastModifiedYyyymmdd;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The Uri string, or null, is written right after the default fields; readObject reads it
        // back in the same order.
        out.writeObject(uri != null ? uri.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            String s = (String) in.readObject();
            uri = s != null ? Uri.parse(s) : null;
        } catch (OptionalDataException e) {
            uri = null;
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAbsPath() {
        return absPath;
    }

    public void setAbsPath(String absPath) {
        this.absPath = absPath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getDisplayLabel() {
        // Joins the name and the size label with a space. fileSize stays empty unless the full
        // constructor ran, which leaves a trailing space.
        return String.format("%s %s", this.getName(), this.fileSize);
    }

    public void setKeywords(String keywords) {
        try {
            // Decodes as UTF-8 URL encoding, so "+" becomes a space and %XX sequences become
            // characters. If decoding throws, for a malformed escape or null input, the previous
            // keywords stay.
            this.keywords = URLDecoder.decode(keywords, StandardCharsets.UTF_8.name());
        }
        catch (Exception e) { }
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public String getName() {
        return name;
    }

    /**
     * Doesn't update fileType; only the full constructor derives the type from the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getLength() {
        return length;
    }

    /**
     * Doesn't recompute fileSize, so the size label still shows the constructor's length.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
