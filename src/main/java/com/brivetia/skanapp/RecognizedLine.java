/*
 * Immutable holder for one recognized line's validity flag, label and text. The constructor strips
 * a single trailing "# " from the text before storing it.
 */
package com.brivetia.skanapp;

public class RecognizedLine {

    private boolean valid;
    private String label;
    private String text;

    public RecognizedLine(boolean valid, String label, String text) {
        this.valid = valid;
        this.label = label;
        try {
            final String trailing = "# ";
            // For "abc# " the stored text is "abc", and only one trailing occurrence is removed. A
            // null text throws here, and the catch stores the exception message only if it is
            // non-null, so text otherwise stays null.
            this.text = (text.endsWith(trailing) ? text.substring(0, text.length() - trailing.length()) : text);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.text = ex.getMessage();
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    public boolean getValid() {
        return valid;
    }
}
