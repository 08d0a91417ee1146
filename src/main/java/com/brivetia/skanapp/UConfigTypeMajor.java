/*
 * Enumerates five top-level areas: database, category, category group, user and user group.
 */
package com.brivetia.skanapp;

public enum UConfigTypeMajor {
    DATABASE,
    CATEGORY,
    CATEGORY_GROUP,
    USER,
    USER_GROUP
}
