package com.brivetia.skanapp.messagefactory;

/**
 * Getter-only IG2GMessage exposing just an integer error number and its message text.
 */
public interface IG2GMessageError extends IG2GMessage
{
    int getErrorNumber();
    String getErrorMessage();
}
