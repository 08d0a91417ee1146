/*
 * Bundles a user's name, pwd and npwd with admin_name, admin_pwd, db_guid, locale, role settings,
 * a message and an invite flag into a Serializable holder of plain getters and setters. No method
 * validates, converts or derives anything: each setter stores its argument and each getter returns
 * the stored field. The full constructor fills every field except id and ip_address, which only
 * their setters change. The no-argument constructor leaves role_id at 2 and role_task_flag at 0
 * from their initializers, and every other field at null, 0 or false.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class PackageAddEditDeleteUser implements Serializable {

    /**
     * Fixed so a serialized instance stays readable by a build whose class differs only in
     * compatible ways; UCategory and UCategoryBase use the same number.
     */
    private static final long serialVersionUID = 7889L;

    public PackageAddEditDeleteUser()
    {

    }

    /**
     * The int role_id and role_task_flag arguments are autoboxed into Integer fields, so this
     * constructor always replaces the defaults of 2 and 0.
     */
    public PackageAddEditDeleteUser(String db_guid, String admin_name, String admin_pwd, String locale,
                                    String name, String pwd, String npwd,
                                    int role_id, String role_name, int role_task_flag, String message, boolean invite)
    {
        this.db_guid = db_guid;
        this.admin_name = admin_name;
        this.admin_pwd = admin_pwd;
        this.locale = locale;
        this.name = name;
        this.pwd = pwd;
        this.npwd = npwd;
        this.role_id = role_id;
        this.role_name = role_name;
        this.role_task_flag = role_task_flag;
        this.message = message;
        this.invite = invite;
    }

    public String getDbGuid() {
        return db_guid;
    }

    public void setDbGuid(String db_guid) {
        this.db_guid = db_guid;
    }

    public boolean getInvite() {
        return invite;
    }

    public void setInvite(boolean invite) {
        this.invite = invite;
    }

    public String getAdminName() {
        return admin_name;
    }

    public void setAdminName(String admin_name) {
        this.admin_name = admin_name;
    }

    public String getAdminPwd() {
        return admin_pwd;
    }

    public void setAdminPwd(String admin_pwd) {
        this.admin_pwd = admin_pwd;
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

    public String getRoleName() {
        return role_name;
    }

    public void setRoleName(String role_name) {
        this.role_name = role_name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getNpwd() {
        return npwd;
    }

    public void setNpwd(String npwd) {
        this.npwd = npwd;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Returns the boxed field as is; after setRoleId(null) it is null, and assigning it to an int
     * then throws NullPointerException.
     */
    public Integer getRoleId() {
        return role_id;
    }

    public void setRoleId(Integer role_id) {
        this.role_id = role_id;
    }

    public Integer getRoleTaskFlag() {
        return role_task_flag;
    }

    public void setRoleTaskFlag(Integer role_task_flag) {
        this.role_task_flag = role_task_flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIpAddress() {
        return ip_address;
    }

    public void setIpAddress(String ip_address) {
        this.ip_address = ip_address;
    }

    private String db_guid;
    private boolean invite;
    private String admin_name;
    private String admin_pwd;
    /**
     * Neither constructor sets this; it stays 0 until setId is called.
     */
    private int id;
    private String name;
    private String pwd;
    private String npwd;
    private String locale;
    private Integer role_id = 2;
    private Integer role_task_flag = 0;
    private String role_name;
    private String ip_address;
    private String message;

}
