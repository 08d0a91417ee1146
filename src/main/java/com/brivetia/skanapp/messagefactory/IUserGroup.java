/*
 * Contract for a user group with settable id, name, memo and locale id, plus byte serialization in
 * both directions and toString.
 */
package com.brivetia.skanapp.messagefactory;

public interface IUserGroup
{
    int getId();
    String getName();
    String getMemo();
    int getLocaleId();

    void setId(int value);
    void setName(String value);
    void setMemo(String value);
    void setLocaleId(int value);

    boolean fromBytes(byte[] value);
    byte[] toBytes();
    String toString();
}
