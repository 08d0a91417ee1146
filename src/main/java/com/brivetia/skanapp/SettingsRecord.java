/*
 * Holds a flat set of settings and converts them to and from a text form in which each value is a
 * two-digit hexadecimal tag followed by its text, with fields separated by
 * MainActivity.fieldSeparator. serialize writes every field in tag order with the separator before
 * each one. parse reads such a string back, setting only the fields whose tags it finds and
 * keeping the defaults for the rest. A failed parse is reported by a false return, with the
 * exception message stored in errorMessage.
 */
package com.brivetia.skanapp;

public class SettingsRecord {
    public String title;
    public boolean flagTwo = false;
    public boolean flagThree = false;
    public String textFour = "";
    public String textFive = "";
    /**
     * Numeric fields default to -1 and round-trip as decimal text.
     */
    public int numberSeven = -1;
    public int numberEight = -1;
    public int numberNine = -1;
    public boolean flagTen = false;
    public boolean flagEleven = false;
    public String textTwelve = "";
    public String textThirteen = "";
    public String textEighteen = "";
    public String textFourteen = "";
    public String textSixteen = "";
    public String textSeventeen = "";
    public String textFifteen = "";
    public boolean flagNineteen = false;
    public boolean flagTwenty = false;
    public boolean flagTwentyOne = false;
    public boolean flagTwentyTwo = false;
    public boolean flagTwentyThree = false;
    public boolean flagTwentyFour = false;
    public boolean flagTwentyFive = false;
    public boolean flagTwentySix = false;
    public boolean flagTwentySeven = false;
    public boolean flagTwentyEight = false;

    /**
     * Set only by a failed parse; a later successful parse does not clear it.
     */
    public String errorMessage = "";

    public SettingsRecord() {
    }

    public SettingsRecord(String title) {
        this.title = title;
    }

    /**
     * Fields are applied in the order they appear, and a repeated tag overwrites the earlier
     * value. When a field fails, the fields before it keep their new values and the rest are not
     * read.
     */
    public boolean parse(String data) {
        try {
            String tokenCheck = "";
            // String.split takes the separator as a regular expression. serialize puts the
            // separator before the first field, so split yields a leading empty piece, which the
            // isEmpty check skips.
            String[] fields = data.split(MainActivity.fieldSeparator);

            for (String field : fields) {
                if (!field.isEmpty()) {
                    // The first two characters are read as a hex tag, so "0A" selects case 10 and
                    // "1C" selects case 28. A field shorter than two characters, or with non-hex
                    // tag characters, throws and makes parse return false.
                    tokenCheck = field.substring(0, 2);
                    // Tags 0, 6 and anything above 28 match no case and are ignored.
                    switch (Integer.parseInt(tokenCheck, 16)) {

                        //title - 0x01
                        case 1:
                            // The value is everything after the tag, so a field of just "01" gives
                            // an empty title.
                            title = field.substring(2);
                            break;

                        case 2:
                            // Boolean.parseBoolean gives true only for "true", ignoring case; any
                            // other text, including an empty value, yields false without an error.
                            flagTwo = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 3:
                            flagThree = Boolean.parseBoolean(field.substring(2));
                            break;

                        //textfour - 0x04
                        case 4:
                            textFour = field.substring(2);
                            break;

                        //textfive - 0x05
                        case 5:
                            textFive = field.substring(2);
                            break;

                        case 7:
                            // Integer.parseInt throws on empty or non-numeric text such as "abc",
                            // which ends the parse with false.
                            numberSeven = Integer.parseInt(field.substring(2));
                            break;

                        case 8:
                            numberEight = Integer.parseInt(field.substring(2));
                            break;

                        case 9:
                            numberNine = Integer.parseInt(field.substring(2));
                            break;

                        case 10:
                            flagTen = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 11:
                            flagEleven = Boolean.parseBoolean(field.substring(2));
                            break;

                        //textTwelve - 0x0C
                        case 12:
                            textTwelve = field.substring(2);
                            break;

                        //textThirteen - 0x0D
                        case 13:
                            textThirteen = field.substring(2);
                            break;

                        //textFourteen - 0x0E
                        case 14:
                            textFourteen = field.substring(2);
                            break;

                        //textFifteen - 0x0F
                        case 15:
                            textFifteen = field.substring(2);
                            break;

                        //Sixteen - 0x10
                        case 16:
                            textSixteen = field.substring(2);
                            break;

                        case 17:
                            textSeventeen = field.substring(2);
                            break;

                        //Eighteen - 0x12
                        case 18:
                            textEighteen = field.substring(2);
                            break;

                        case 19:
                            flagNineteen = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 20:
                            flagTwenty = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 21:
                            flagTwentyOne = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 22:
                            flagTwentyTwo = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 23:
                            flagTwentyThree = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 24:
                            flagTwentyFour = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 25:
                            flagTwentyFive = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 26:
                            flagTwentySix = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 27:
                            flagTwentySeven = Boolean.parseBoolean(field.substring(2));
                            break;

                        case 28:
                            flagTwentyEight = Boolean.parseBoolean(field.substring(2));
                            break;

                    }
                }
            }

            return true;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    /**
     * Text values are written as they are, so they must not contain the separator, which parse
     * splits on. A null title is written by %s as the text "null" and reads back as that string.
     */
    public String serialize() {
        // %02X formats each tag as two uppercase hex digits, so 0x1A becomes "1A", matching the
        // two characters parse reads back.
        String fields = "";

        //title
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x01, title);

        //two
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x02, flagTwo ? "true" : "false");

        //three
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x03, flagThree ? "true" : "false");

        //four
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x04, textFour);

        //five
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x05, textFive);

        //seven
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x07, String.valueOf(numberSeven));

        //eight
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x08, String.valueOf(numberEight));

        //nine
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x09, String.valueOf(numberNine));

        //ten
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x0A, flagTen ? "true" : "false");

        //eleven
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x0B, flagEleven ? "true" : "false");

        //twelve
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x0C, textTwelve);

        //thirteen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x0D, textThirteen);

        //fourteen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x0E, textFourteen);

        //fifteen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x0F, textFifteen);

        //sixteen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x10, textSixteen);

        //seventeen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x11, textSeventeen);

        //eighteen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x12, textEighteen);

        //nineteen
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x13, flagNineteen ? "true" : "false");

        //twenty
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x14, flagTwenty ? "true" : "false");

        //twentyone
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x15, flagTwentyOne ? "true" : "false");

        //twentytwo
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x16, flagTwentyTwo ? "true" : "false");

        //twentythree
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x17, flagTwentyThree ? "true" : "false");

        //twentyfour
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x18, flagTwentyFour ? "true" : "false");

        //twentyfive
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x19, flagTwentyFive ? "true" : "false");

        //twentysix
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x1A, flagTwentySix ? "true" : "false");

        //twentyseven
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x1B, flagTwentySeven ? "true" : "false");

        //twentyeight
        fields += String.format("%s%02X%s", MainActivity.fieldSeparator, 0x1C, flagTwentyEight ? "true" : "false");

        // The result begins with the separator and holds 27 fields, tags 0x01 to 0x1C except 0x06.
        return fields;
    }
}
