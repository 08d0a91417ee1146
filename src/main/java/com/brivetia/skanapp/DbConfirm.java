/*
 * Holds one confirmation reply, made of a transaction id, error id, user id, locale, message text
 * and a long timestamp, through getters and setters, and supports Java serialization. Nothing is
 * checked or derived, and the no-argument constructor leaves numbers at 0 and strings null.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class DbConfirm implements Serializable {
    /**
     * Changing this number makes DbConfirm data serialized earlier unreadable, because Java
     * serialization compares it on reading.
     */
    private static final long serialVersionUID = 7889L;
    private int transaction_id, err_id,user_id;
    private String locale, msg;
    private long timestamptz;

    public DbConfirm(){

    }

    /**
     * Arguments follow the field order: the three ids, then locale, message and timestamp.
     */
    public DbConfirm(int transaction_id, int err_id, int user_id, String locale, String msg, long timestamptz) {
        this.transaction_id = transaction_id;
        this.err_id = err_id;
        this.user_id = user_id;
        this.locale = locale;
        this.msg = msg;
        this.timestamptz = timestamptz;
    }
    public int getTransactionId() {
        return transaction_id;
    }
    public void setTransactionId(int transaction_id) {
        this.transaction_id = transaction_id;
    }
    public int getErrId() {
        return err_id;
    }
    public void setErrId(int err_id) {
        this.err_id = err_id;
    }
    public int getUserId() {
        return user_id;
    }
    public void setUserId(int user_id) {
        this.user_id = user_id;
    }
    public String getLocale() {
        return locale;
    }
    public void setLocale(String locale) {
        this.locale = locale;
    }
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }
    public long getTimestamptz() {
        return timestamptz;
    }
    public void setTimestamptz(long timestamptz) {
        this.timestamptz = timestamptz;
    }
}
