/*
 * Holds one language's locale id, code, name and country code, and reads or writes them as a
 * sequence of tagged fields through MessageFactory. fromBytes overwrites only the fields it finds,
 * and toBytes emits all four in a fixed order. The java Locale is held beside them but is never
 * serialized or parsed, so a round trip through bytes does not carry it.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;
import java.util.Locale;

public class Language
{
    private int _localeId;
    private String _localeCode;
    private String _localeName;
    private String _countryCode;

    /**
     * Set only by the five-argument constructor, so getLocale returns null for a
     * default-constructed or deserialized Language.
     */
    private Locale _locale;
    public Locale getLocale( ){return _locale;}

    /**
     * Defaults are locale id 1033 with "en", "English" and "US"; fromBytes replaces only the
     * fields present in the input.
     */
    public Language()
    {
        _localeId = 1033;
        _localeCode = "en";
        _localeName = "English";
        _countryCode = "US";
    }

    public Language(int localeId, String localeCode, String localeName, String countryCode, Locale locale)
    {
        _localeId = localeId;
        _localeCode = localeCode;
        _localeName = localeName;
        _countryCode = countryCode;

        _locale = locale;
    }

    @Override
    public String toString(){return _localeName;}

    public int getLocaleId()
    {return _localeId;}
    public void setLocaleId(int value)
    {_localeId = value;}

    public String getLocaleCode()
    {return _localeCode;}
    public void setLocaleCode(String value)
    {_localeCode = value;}

    public String getLocaleName()
    {return _localeName;}
    public void setLocaleName(String value)
    {_localeName = value;}

    public String getCountryCode()
    {return _countryCode;}
    public void setCountryCode(String value)
    {_countryCode = value;}

    /**
     * Walks the buffer field by field: each field is read as a type int and a length int, then its
     * payload is consumed or skipped. Known fields assign members; unknown types and malformed
     * LCIDs are skipped by their declared length.
     */
    public boolean fromBytes(byte[] value)
    {
        // One-element array so the MessageFactory readers can move the read position in place
        // across calls.
        int[] positionIndex = new int[]{0};

        int fullyLen = value.length;

        // Parsing continues only while a whole field header still fits; trailing bytes shorter
        // than that are ignored.
        while (positionIndex[0] + MessageFactory.FieldOverhead() <= fullyLen)
        {
            int fieldNameAsInt = MessageFactory.GetField32(value, positionIndex);
            int fieldLen = MessageFactory.GetField32(value, positionIndex);

            FieldType fieldType = MessageFactory.GetFieldType(fieldNameAsInt);
            // A declared length running past the end returns false, but fields already assigned
            // earlier in the loop keep their new values.
            if (positionIndex[0] + fieldLen > fullyLen) return false;
            // The header is already consumed, so an empty field just moves on and leaves the
            // member unchanged.
            if(fieldLen == 0){
                continue;
            }

            switch (fieldType)
            {
                case LanguageLCID:
                    // The LCID payload must be exactly 4 bytes; a field of length 2, for example,
                    // is skipped by 2 and _localeId is kept.
                    if(fieldLen != 4) {
                        positionIndex[0] += fieldLen; break; }
                    _localeId = MessageFactory.GetField32(value, positionIndex);
                    break;
                case LanguageCode:
                    _localeCode = MessageFactory.GetFieldString(value, fieldLen, positionIndex);
                    break;
                case LanguageName:
                    _localeName = MessageFactory.GetFieldString(value, fieldLen, positionIndex);
                    break;
                case CountryCode:
                    _countryCode = MessageFactory.GetFieldString(value, fieldLen, positionIndex);
                    break;
                default:
                    positionIndex[0] += fieldLen; break;
            }
        }
        // Reaching the end without an out-of-range length returns true, even if no known field was
        // present.
        return true;
    }
    /**
     * Each AddField*Pre call appends one encoded field to the list and adds its size to totalLen,
     * in the order LCID, code, name, country.
     */
    public byte[] toBytes()
    {
        ArrayList<byte[]> list = new ArrayList<byte[]>();

        int[] totalLen = new int[]{0};

        MessageFactory.AddField32Pre(FieldType.LanguageLCID, _localeId, list, totalLen);

        MessageFactory.AddFieldStringPre(FieldType.LanguageCode, _localeCode, list, totalLen);
        MessageFactory.AddFieldStringPre(FieldType.LanguageName, _localeName, list, totalLen);
        MessageFactory.AddFieldStringPre(FieldType.CountryCode, _countryCode, list, totalLen);

        // Sized from totalLen, so the copy loop relies on the helpers having added exactly the
        // length of each byte array they appended.
        byte[] value = new byte[totalLen[0]];
        int pos = 0;
        for(int i=0; i<list.size(); i++)
        {
            System.arraycopy(list.get(i), 0, value, pos, list.get(i).length);
            pos += list.get(i).length;
        }
        return value;
    }
}
