package com.brivetia.skanapp.messagefactory;

import java.util.List;
import java.util.UUID;

/**
 * Contract for a result record filled by fromBytes: an input group, header, numbering, position,
 * PrivacyType, visibility group, file and result counts, settable ICategoryValue inputs, and a
 * cache check by file-path key.
 */
public interface IResult
{
    boolean fromBytes(byte[] value);
    int getInputGroupId();
    int getPageCount();
    /**
     * Pages are found either by order number or by file GUID; hasFile tests the GUID form without
     * returning the page.
     */
    IPageOfInterestFile getPageOfInterestFile(int orderNo);
    IPageOfInterestFile getPageOfInterestFile(UUID fileGuid);
    boolean hasFile(UUID fileGuid);

    String getHeader();
    int getResultNumber();
    int getPosition();
    PrivacyType getPrivacyType();
    int getFileCount();
    List<ICategoryValue> getInputs();
    void setInputs(List<ICategoryValue> value);
    UUID getUniqueId();
    int getVisibleToUserGroupId();

    void setVisibleToUserGroup(int value);
    void setPrivacyType(PrivacyType value);
    void setPosition(int value);
    int getResultCount();
    boolean isContentInCache(String filePathKey);
    String toString();
}
