/*
 * Serializable holder for one file's record: an id, a name, an MD5 string, a length and two int
 * day stamps, each with a plain getter and setter. It does no hashing or validation of its own;
 * values go in and come out unchanged.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class FileNameMd5 implements Serializable {
    /**
     * Fixed serialization id: changing it makes instances serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 7889;

    private String filename;
    private String md5;
    private long length;
    private int yyyyMMddCreated;
    private int yyyyMMddScanned;
    private int file_id;

    /**
     * Leaves both strings null and all numbers 0 until the setters run.
     */
    public FileNameMd5() {
    }

    public FileNameMd5(int file_id, String filename, String md5, long length, int yyyyMMddCreated, int yyyyMMddScanned) {
        this.file_id = file_id;
        this.filename = filename;
        this.md5 = md5;
        this.length = length;
        this.yyyyMMddCreated = yyyyMMddCreated;
        this.yyyyMMddScanned = yyyyMMddScanned;
    }

    public int getFileId() {
        return file_id;
    }

    public void setFileId(int id) {
        file_id = id;
    }

    public int getYyyyMMddScanned() {
        return yyyyMMddScanned;
    }

    public void setYyyyMMddScanned(int date) {
        yyyyMMddScanned = date;
    }

    public int getYyyyMMddCreated() {
        return yyyyMMddCreated;
    }

    public void setYyyyMMddCreated(int date) {
        yyyyMMddCreated = date;
    }

    public String getFilename() {
        return filename;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long len) {
        length = len;
    }

    public void setFilename(String name) {
        filename = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5_code) {
        md5 = md5_code;
    }
}
