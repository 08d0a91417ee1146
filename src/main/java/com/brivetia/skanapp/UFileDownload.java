/*
 * Serializable request for one file download: its id, name, MD5, byte length and the ULogin to
 * use, plus an optional thumbnail width. The five-argument constructor sets everything except
 * thumbWidth, which stays 0 until setThumbWidth is called. Each getter returns its field as
 * stored.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UFileDownload implements Serializable {
    private static final long serialVersionUID = 7889L;
    private int id;
    private String name;
    private String md5;
    /**
     * An int, so it holds sizes only up to Integer.MAX_VALUE bytes, unlike the long lengths in
     * UDbBackup and UFilePrivacy.
     */
    private int length;
    private ULogin login;
    private int thumbWidth;

    public UFileDownload() {
    }

    public UFileDownload(int id, String name, String md5, int length, ULogin login) {
        this.id = id;
        this.name = name;
        this.md5 = md5;
        this.length = length;
        this.login = login;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public ULogin getLogin() {
        return login;
    }

    public void setLogin(ULogin login) {
        this.login = login;
    }
}
