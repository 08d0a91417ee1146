/*
 * Read-only view of a queued capture: file path, rotation, crop rectangle, preview size, page type
 * and flags. The file group id is its only settable value.
 */
package com.brivetia.skanapp;

import java.util.UUID;

public interface IPendingCapture {
    String getPath();

    boolean isLastPage();

    int getDegrees();

    int getLeft();

    int getTop();

    int getWidth();

    int getHeight();

    int getPreviewWidth();

    int getPreviewHeight();

    UUID getFileGroupId();

    void setFileGroupId(UUID fileGroupId);

    boolean getDoSubmitToo();

    boolean getDoGrayCard();

    PageSingleLeftRightBoth getPageType();
}
