/*
 * Serializable record of a database backup file: file name, MD5 string, byte length, label and
 * uuid. They are set together by the full constructor or one at a time by setters. Nothing is
 * checked or derived, and every getter returns its field as stored.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UDbBackup implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String filename;
    private String md5;
    /**
     * A long, so sizes above the int range fit, unlike the int lengths in UFile and UFileDownload.
     */
    private long length;
    private String label;
    private String uuid;

    public UDbBackup() {
    }

    public UDbBackup(String filename, String md5, long length, String label, String uuid) {
        this.filename = filename;
        this.md5 = md5;
        this.length = length;
        this.label = label;
        this.uuid = uuid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
