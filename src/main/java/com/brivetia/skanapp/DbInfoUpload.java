/*
 * Holds what is sent to describe a database connection: addresses, ports, a random request id, a
 * ULogin, the SSL flag, a privacy type and the enabled user groups, and converts to and from JSON
 * with Gson. The long constructor filters and copies the groups and keeps only the privacy type
 * id. The string constructor parses JSON into a temporary object and copies its fields across.
 * isValid checks the fields a request needs, and isSelectedIdx reads a bit mask of chosen group
 * indexes.
 */
package com.brivetia.skanapp;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class DbInfoUpload implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String wifiName = "";
    private String dbGuid = "", dbName ="",host =  "", port =  "", ip = "",are_you_there_port =  "", i_am_here_port = "";
    /**
     * Each new object gets a fresh random UUID, and the string constructor copies the parsed value
     * over it.
     */
    private String request_guid = UUID.randomUUID().toString();
    /**
     * DbInfo.toUploadJson builds this from the guid, user name, password and locale.
     */
    private ULogin uLogin;
    private boolean hasSSL = false;
    private UPrivacyType uPrivacyType;
    private String ipPublic = "";
    /**
     * Holds only enabled groups when set by the long constructor, and stays null when no groups
     * are passed.
     */
    private ArrayList<UUserGroup> privacy_user_groups;
    private String privacy_user_groups_value;
    /**
     * Bit i set means that user group index i is selected, as read by isSelectedIdx.
     */
    private long privacy_user_groups_selected_idx_flag = 0L;
    public DbInfoUpload(){
    }
    /**
     * If parsing fails, every field keeps its default. Otherwise fields are copied as parsed,
     * untrimmed, but privacy_user_groups_value and the selection flag are not copied, so they stay
     * null and 0.
     */
    public DbInfoUpload(String dbInfoJson){
        DbInfoUpload dbInfo = DbInfoUpload.parse(dbInfoJson);
        if(dbInfo!=null) {
            wifiName = dbInfo.getWifiName();
            dbGuid = dbInfo.getDbGuid();
            dbName = dbInfo.getDbName();
            host = dbInfo.getHost();
            port = dbInfo.getPort();
            ip = dbInfo.getIp();
            ipPublic = dbInfo.getIpPublic();
            are_you_there_port = dbInfo.getAreYouTherePort();
            i_am_here_port = dbInfo.getIAmHerePort();
            uLogin = dbInfo.getULogin();
            hasSSL = dbInfo.isHasSSL();
            uPrivacyType= dbInfo.getUPrivacyType();
            privacy_user_groups =  dbInfo.getPrivacyUserGroups();
            request_guid = dbInfo.getRequestGuid();
        }
    }
    public DbInfoUpload(String wifiName
            ,String dbGuid
            , String dbName
            , String host
            , String port
            , String ip
            , String ipPublic
            , String are_you_there_port
            , String i_am_here_port
            , ULogin uLogin
            , boolean hasSSL
            , UPrivacyType uPrivacyType
            ,ArrayList<UUserGroup> privacy_user_groups
    ){
        this.wifiName=wifiName;
        this.dbGuid=dbGuid;
        this.dbName=dbName;
        this.host=host;
        this.port=port;
        this.ip=ip;
        this.ipPublic=ipPublic;
        this.are_you_there_port=are_you_there_port;
        this.i_am_here_port=i_am_here_port;
        this.uLogin=uLogin;
        this.hasSSL=hasSSL;
        this.uPrivacyType= new UPrivacyType();
        // A null uPrivacyType argument throws NullPointerException at this call.
        this.uPrivacyType.setPrivacyTypeId(uPrivacyType.getPrivacyTypeId());// save only id
        // With a null or empty list the field stays null. Otherwise each enabled group is added as
        // a new UUserGroup built from it, so the result is an empty list if no group is enabled.
        if(privacy_user_groups!= null && privacy_user_groups.size()>0) {
            this.privacy_user_groups = new ArrayList<>();
            for (UUserGroup userGroup : privacy_user_groups) {
                if(userGroup.isEnabled()){
                    UUserGroup uuGroup = new UUserGroup(userGroup);
                    this.privacy_user_groups.add(uuGroup);
                }
            }
        }

    }
    public boolean isHasSSL() {
        return hasSSL;
    }
    public void setHasSSL(boolean hasSSL) {
        this.hasSSL = hasSSL;
    }
    public String getRequestGuid() {
        return request_guid;
    }
    public void setRequestGuid(String request_guid) {
        this.request_guid = request_guid;
    }
    /**
     * Requires a guid, one of the two addresses, a port, a login with a non-empty user name and
     * password, and a non-empty login locale. uLogin is tested for null before its getters run,
     * but a null dbGuid, ip, ipPublic or port would throw.
     */
    public boolean isValid(){
        return !dbGuid.isEmpty()
                &&(!ip.isEmpty() || !ipPublic.isEmpty()) // at least one of the 2
                &&!port.isEmpty()
                && uLogin !=null
                && !uLogin.getUserName().isEmpty()
                && !uLogin.getPassword().isEmpty()
                && !getLoginField().isEmpty();
    }
    /**
     * Writes every field, including the request id and the selection flag; any exception gives
     * empty text.
     */
    public String toJson3(){
        try
        {
            Gson gson = new Gson();
            String json = gson.toJson(this);
            return json;
        }
        catch(Exception ex){
            return "";
        }
    }
    /**
     * Returns null on malformed JSON, which the string constructor treats as nothing to copy.
     */
    private static DbInfoUpload parse(String json){
        try
        {
            Gson gson = new Gson();
            DbInfoUpload duUpload = gson.fromJson(json, DbInfoUpload.class);
            return duUpload;
        }
        catch(Exception ex){
            return null;
        }
    }
    public UPrivacyType getUPrivacyType() {
        return uPrivacyType;
    }
    public void setUPrivacyType(UPrivacyType uPrivacyType) {
        this.uPrivacyType = uPrivacyType;
    }
    public String getPrivacyUserGroupsValue() {
        return privacy_user_groups_value;
    }
    public void setPrivacyUserGroupsValue(String privacy_user_groups_value) {
        this.privacy_user_groups_value = privacy_user_groups_value;
    }
    /**
     * Returns the stored list itself, which may be null.
     */
    public ArrayList<UUserGroup> getPrivacyUserGroups() {
        return privacy_user_groups;
    }
    /**
     * Builds a new list of id and name pairs from the enabled groups only; a null group list gives
     * an empty list, never null.
     */
    public ArrayList<UUserGroupBase> getPrivacyUserGroupBases() {
        ArrayList<UUserGroupBase> privacy_user_group_bases = new ArrayList<>();
        if(privacy_user_groups != null){
            for (UUserGroup uug: privacy_user_groups){
                if(uug.isEnabled()) {
                    UUserGroupBase uugb =
                            new UUserGroupBase(uug.getUserGroupId(), uug.getUserGroupName());
                    privacy_user_group_bases.add(uugb);
                }
            }
        }
        return privacy_user_group_bases;
    }
    /**
     * Shifts 1 left idx times to build the mask for bit idx, then tests that bit in the flag. For
     * example, idx 3 gives mask 8, so flag 10 (binary 1010) counts as selected and flag 5 does
     * not. A negative idx tests bit 0. At idx 63 the mask is the sign bit, the result is negative,
     * and the > 0 test returns false.
     */
    public boolean isSelectedIdx(int idx){
        long tst = 0x1;
        for(int i=1;i<=idx;i++){
            tst<<=1;
        }
        try {
            if ((privacy_user_groups_selected_idx_flag & tst) > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    public void setPrivacyUserGroups(ArrayList<UUserGroup> privacy_user_groups) {
        this.privacy_user_groups = privacy_user_groups;
    }
    public long getPrivacyUserGroupsSelectedIdxFlag() {
        return privacy_user_groups_selected_idx_flag;
    }
    public void setPrivacyUserGroupsSelectedIdxFlag(long privacy_user_groups_selected_idx_flag) {
        this.privacy_user_groups_selected_idx_flag = privacy_user_groups_selected_idx_flag;
    }
    public String getWifiName() {
        return wifiName;
    }
    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
    public String getDbGuid() {
        return dbGuid;
    }

    /**
     * Returns the login's locale, or empty text when there is no login; isValid requires it to be
     * non-empty.
     */
    public String getLoginField() {
        if(uLogin != null)
        {
            return uLogin.getLocale();
        }else return "";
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
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }
    public String getPort() {
        return port;
    }
    public void setPort(String port) {
        this.port = port;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getIpPublic() {
        return ipPublic;
    }
    public void setIpPublic(String ipPublic) {
        this.ipPublic = ipPublic;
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
    public ULogin getULogin() {
        return uLogin;
    }
    public void setULogin(ULogin uLogin) {
        this.uLogin = uLogin;
    }
}
