/*
 * Seven operation kinds: add, two edits, delete, search and two value changes.
 */
package com.brivetia.skanapp;

public enum UbuntuConfigType { // Ubuntu config type
    ADD,
    CONFIG_EDIT,
    EDIT,
    DELETE,
    SEARCH,
    CHANGE_VALUE_NEW,
    CHANGE_VALUE_UPDATE
}
