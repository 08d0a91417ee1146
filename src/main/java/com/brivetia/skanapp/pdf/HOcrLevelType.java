package com.brivetia.skanapp.pdf;

/**
 * Declared outermost to innermost, so reordering changes each constant's ordinal.
 */
public enum HOcrLevelType {
    NONE,
    BODY,
    PAGE,
    AREA,
    PARAGRAPH,
    CAREA,
    LINE,
    WORD
};

/* structure:
 * body :
 *  page :
 *    area :
 *      paragraph
 *        careas
 *          line
 *            word
 */
