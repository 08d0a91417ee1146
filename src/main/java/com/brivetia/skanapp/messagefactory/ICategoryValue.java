/*
 * Exposes one category value's id, text, type, name and language, plus a free tag and byte
 * conversion.
 */
package com.brivetia.skanapp.messagefactory;

public interface ICategoryValue {
    int getId();

    String getValue();

    CategoryType getType();

    String getName();

    int getLanguageId();

    Object getTag();
    void setTag(Object value);

    byte[] toBytes() throws Exception;
    boolean fromBytes(byte[]blob);
}
