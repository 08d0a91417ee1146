/*
 * Serializable description of a database entry: its name, guid, the ULogin used with it and an SSL
 * flag. The three-argument constructor sets the flag to false explicitly, and setHasSSL changes it
 * later.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UDbInfoBase implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String db_name;
    private String db_guid;
    private ULogin login;
    private boolean hasSSL;

    public UDbInfoBase() {
    }

    public UDbInfoBase(String db_name, String db_guid, ULogin login) {
        this.db_name = db_name;
        this.db_guid = db_guid;
        // The caller's ULogin reference is kept directly, so changes made through that object show
        // up here.
        this.login = login;
        this.hasSSL = false;
    }

    public boolean hasSSL() {
        return hasSSL;
    }

    public void setHasSSL(boolean value) {
        this.hasSSL = value;
    }

    public String getDbName() {
        return db_name;
    }

    public void setDbName(String db_name) {
        this.db_name = db_name;
    }

    public String getDbGuid() {
        return db_guid;
    }

    public void setDbGuid(String db_guid) {
        this.db_guid = db_guid;
    }

    public ULogin getLogin() {
        return login;
    }

    public void setLogin(ULogin login) {
        this.login = login;
    }
}
