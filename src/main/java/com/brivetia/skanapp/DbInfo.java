/*
 * Describes a database connection: network names and addresses, ports, server versions, user
 * count, an SSL flag and the UUser that holds the login name, password and locale. It is stored as
 * JSON with Gson. The string constructor parses JSON and copies the result field by field, toJson2
 * has the user serialize its collections and then writes the whole object, and toUploadJson copies
 * the connection and login into a DbInfoUpload to send. Address and port setters trim their input
 * and turn null into empty text, and isComplete checks that enough is set to connect.
 */
package com.brivetia.skanapp;

import com.google.gson.Gson;

import java.io.Serializable;

public class DbInfo implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String wifiName = "";
    /**
     * Every string starts empty rather than null. JSON keys that are missing keep these defaults
     * because Gson builds the object through the no-argument constructor.
     */
    private String dbGuid = "", dbName ="",host =  "", port =  "", ip = "",are_you_there_port =  "", i_am_here_port = "",temp ="";
    private String version_ws = "",version_db = "";
    private int user_count = 0;
    private String ipPublic = "";
    /**
     * The user name, password and key accessors below all delegate to this object, and every
     * constructor creates one.
     */
    private UUser uUser;
    private boolean hasSSL = false;

    public DbInfo(){
        uUser = new UUser();
    }
    /**
     * Parses into a temporary DbInfo and copies its values. If parsing fails, parse returns null
     * and this object keeps its empty defaults and a fresh UUser. dbGuid, port, ip and ipPublic
     * are trimmed, so a null in any of them throws NullPointerException.
     */
    public DbInfo(String dbInfoJson){
        uUser = new UUser();
        DbInfo dbInfo = DbInfo.parse(dbInfoJson);
        if(dbInfo!=null) {
            wifiName = dbInfo.getWifiName();
            dbGuid = dbInfo.getDbGuid().trim();
            dbName = dbInfo.getDbName();
            host = dbInfo.getHost();
            port = dbInfo.getPort().trim();
            ip = dbInfo.getIp().trim();
            ipPublic =dbInfo.getIpPublic().trim();
            are_you_there_port = dbInfo.getAreYouTherePort();
            i_am_here_port = dbInfo.getIAmHerePort();
            temp = dbInfo.getTemp();
            version_ws = dbInfo.getVersionWs();
            version_db = dbInfo.getVersionDb();
            user_count  = dbInfo.getUserCount();
            hasSSL = dbInfo.isHasSSL();
            // The parsed user replaces the fresh one by reference, not by copy, and restoreState
            // is then called on it.
            setUUser(dbInfo.getUUser());
            uUser.restoreState();
        }
    }
    /**
     * Sets only the guid and name, and stores the guid untrimmed, unlike the JSON constructor.
     */
    public DbInfo(String dbGuid,String dbName){
        uUser = new UUser();
        this.dbGuid = dbGuid ;
        this.dbName = dbName ;
    }

    public boolean isHasSSL() {
        return hasSSL;
    }

    public void setHasSSL(boolean hasSSL) {
        this.hasSSL = hasSSL;
    }

    public String getIpPublic() {
        return ipPublic;
    }
    /**
     * Null becomes empty text and the value is trimmed, so isComplete and the upload never see
     * surrounding spaces here.
     */
    public void setIpPublic(String ipPublic) {
        if(ipPublic == null)
        {
            ipPublic = "";
        }
        this.ipPublic  = ipPublic.trim();
    }
    public String getVersionWs() {
        return version_ws;
    }
    public void setVersionWs(String version_ws) {
        this.version_ws = version_ws;
    }
    public String getVersionDb() {
        return version_db;
    }
    public void setVersionDb(String version_db) {
        this.version_db = version_db;
    }
    public boolean hasDbGuid(){
        return !dbGuid.isEmpty();
    }
    /**
     * True only when the guid, ip, port, user name and password are all non-empty. The port is
     * trimmed again here, while ip relies on the trimming done by its setter.
     */
    public boolean isComplete(){
        return !dbGuid.isEmpty() &&
                !ip.isEmpty() &&
                !port.trim().isEmpty() &&
                !uUser.getName().isEmpty() &&
                !uUser.getPwd().isEmpty();
    }
    /**
     * The user's categories, category groups, user groups, privacy types and currencies are
     * serialized first, and then Gson writes this whole object, user included. Any exception gives
     * an empty string.
     */
    public String toJson2(){
        try
        {
            Gson gson = new Gson();
            uUser.serializeCategories();
            uUser.serializeCategoryGroups();
            uUser.serializeUserGroups();
            uUser.serializePrivacyTypes();
            uUser.serializeCurrencies();
            String json = gson.toJson(uUser);
            return gson.toJson(this);
        }
        catch(Exception ex){
            ex.getMessage();
            return "";
        }
    }
    /**
     * Packs the connection fields and a ULogin into a DbInfoUpload and writes it as JSON. The
     * ULogin is built from the guid, user name, password and user locale, which getUserKey
     * returns. Any exception gives an empty string.
     */
    public String toUploadJson(){
        try
        {
            DbInfoUpload dbInfoUpload =
                    new DbInfoUpload(
                    getWifiName(),
                    getDbGuid(),
                    getDbName(),
                    getHost(),
                    getPort(),
                    getIp(),
                    getIpPublic(),
                    getAreYouTherePort(),
                    getIAmHerePort(),
                    new ULogin(getDbGuid()
                                ,getUserName()
                                ,getUserPassword()
                                ,getUserKey())
                    ,hasSSL,uUser.getSelectedPrivacyType(),
                    uUser.loadUserGroups()
            );
            // Replaces the copy holding only the id, made by the DbInfoUpload constructor, with
            // the user's selected privacy type object itself.
            dbInfoUpload.setUPrivacyType(uUser.getSelectedPrivacyType());
            return new Gson().toJson(dbInfoUpload, DbInfoUpload.class);
        }
        catch(Exception ex){
            return "";
        }
    }
    /**
     * Returns null when Gson cannot parse the text.
     */
    public DbInfoUpload parseUpload(String json){
        try
        {
            Gson gson = new Gson();
            return gson.fromJson(json, DbInfoUpload.class);
        }
        catch(Exception ex){
            return null;
        }
    }
    /**
     * A null result tells the string constructor to keep its defaults.
     */
    private static DbInfo parse(String json){
        try
        {
            Gson gson = new Gson();
            return  gson.fromJson(json, DbInfo.class);
        }
        catch(Exception ex){
            return null;
        }
    }
    public UUser getUUser() {
        return uUser;
    }
    public void setUUser(UUser uUser) {
        this.uUser = uUser;
    }
    public String getWifiName() {
        return wifiName;
    }
    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
    public String getUserName() {
        return uUser.getName();
    }
    public void setUserName(String userName) {
        this.uUser.setName(userName);
    }
    public String getUserPassword() {
        return uUser.getPwd();
    }
    public void setUserPassword(String userPassword) {
        this.uUser.setPwd(userPassword);
    }
    /**
     * The user key is stored in the user's locale field, so this getter and its setter read and
     * write that field.
     */
    public String getUserKey() {
        return uUser.getLocale();
    }
    public void setUserKey(String userKey) {
        this.uUser.setLocale(userKey);
    }
    public int getUserCount() {
        return user_count;
    }
    public void setUserCount(int user_count) {
        this.user_count = user_count;
    }
    public String getTemp() {
        return temp;
    }
    public void setTemp(String temp) {
        this.temp = temp;
    }
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }
    /**
     * Returns the port trimmed, or empty text if port is null and trim throws.
     */
    public String getPort()
    {
        try {
            return port.trim();
        }catch(Exception err){
            return "";
        }
    }
    /**
     * Null becomes empty text and spaces are removed, so " 8080 " is stored as "8080".
     */
    public void setPort(String port)
    {
        if(port == null)
        {
            port = "";
        }
        this.port = port.trim();
    }
    public String getIp() {
        return ip;
    }
    /**
     * Same null and trim handling as setPort and setIpPublic.
     */
    public void setIp(String ip) {
        if(ip == null)
        {
            ip = "";
        }
        this.ip = ip.trim();
    }
    public String getAreYouTherePort() {
        return are_you_there_port;
    }
    public void setAreYouTherePort(String are_you_there_port) {
        this.are_you_there_port = are_you_there_port;
    }
    public String getIAmHerePort() {
        return i_am_here_port;
    }
    public void setIAmHerePort(String i_am_here_port) {
        this.i_am_here_port = i_am_here_port;
    }
    public String getDbGuid() {
        return dbGuid;
    }
    public void setDbGuid(String dbGuid) {
        this.dbGuid = dbGuid;
    }
    public String getDbName() {
        return dbName;
    }
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
