package com.brivetia.skanapp;

/**
 * The email fields of a capture group's settings record, stored as JSON.
 */
public class EmailOptions {
    public String to = "";
    public String subject = "";
    public String message = "";
}
