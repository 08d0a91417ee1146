/*
 * Holds one user group's id, locale id, name and memo and converts them to and from
 * MessageFactory's tagged field format. User keeps these objects as both privacy groups and
 * privacy titles, and nests each encoding inside its own blob field.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;

public class UserGroup implements IUserGroup {

    private int _id;
    private int _localeId;

    public int getLocaleId()
    {
        return _localeId;
    }
    public void setLocaleId(int localeId)
    {
        _localeId = localeId;
    }

    public int getId() {return _id; }
    public void setId(int value) {_id = value; }

    private String _name;
    private String _memo;

    public String getName() {return _name; }
    /**
     * Returns the name, which is null until it is set or decoded.
     */
    public String toString() {return _name; }
    public void setName(String value) { _name = value; }

    public String getMemo() {return _memo; }
    public void setMemo(String value) { _memo = value; }

    /**
     * Writes id, locale, name and memo in that order, then joins the chunks into a buffer sized
     * from the running total in pos[0].
     */
    public byte[] toBytes()
    {
        ArrayList<byte[]> res = new ArrayList<byte[]>();
        int[] pos = new int[1];
        pos[0] = 0;
        MessageFactory.AddField32Pre(FieldType.UserGroupId, getId(), res, pos);
        MessageFactory.AddField32Pre(FieldType.LanguageLCID, getLocaleId(), res, pos);
        MessageFactory.AddFieldStringPre(FieldType.UserGroupName, getName(), res, pos);
        MessageFactory.AddFieldStringPre(FieldType.UserGroupDesc, getMemo(), res, pos);
        int p = 0; byte[] buf = new byte[pos[0]];
        for(int i=0; i<res.size(); i++)
        {
            System.arraycopy(res.get(i), 0, buf, p, res.get(i).length);
            p+= res.get(i).length;
        }
        return buf;
    }

    /**
     * Same header walk as User.fromBytes: a negative or overrunning length returns false, and
     * zero-length fields are skipped. Integer fields whose length is not 4, and unknown tags, are
     * passed over by their declared length. Fields absent from src keep their previous values.
     */
    public boolean fromBytes(byte[] src)
    {
        int[] pos = new int[1];
        pos[0] = 0;
        int limit = src.length;
        while (pos[0] + MessageFactory.FieldOverhead() <= limit) {
            int field = MessageFactory.GetField32(src, pos);
            int len = MessageFactory.GetField32(src, pos);
            FieldType ft = MessageFactory.GetFieldType(field);
            String temp = "";
            if(len < 0 || len > limit - pos[0]) return false;
            if(len==0) { continue; }
            switch (ft) {
                case UserGroupId:
                    if(len!=4) { pos[0] += len; break; }
                    setId(MessageFactory.GetField32(src, pos));
                    break;
                case UserGroupName:
                    temp = MessageFactory.GetFieldString(src, len, pos);
                    setName(temp);
                    break;
                case UserGroupDesc:
                    temp = MessageFactory.GetFieldString(src, len, pos);
                    setMemo(temp);
                    break;
                case LanguageLCID:
                    if(len!=4) { pos[0] += len; break; }
                    setLocaleId(MessageFactory.GetField32(src, pos));
                    break;
                default:
                    pos[0] += len;
            }
        }
        return true;
    }

}
