/*
 * Type 13 object whose stream is a ToUnicode CMap with one two-byte code space, <0000> to <FFFF>,
 * and a single bfrange that maps each code to the identical UTF-16 value. That matches the
 * four-digit hex codes GPDFOCRWord.getCodes writes, so a character written as a surrogate pair
 * maps back through its two halves. The stream ends at the final 'end' with no newline.
 */
package com.brivetia.skanapp.pdf;

public class GPDFToUnicode extends GPDFObject {

    /**
     * Takes the next object number from the shared counter.
     */
    public GPDFToUnicode(IntRef iRef, int genNumber, long offset) {
        super(13,++(iRef.Value), genNumber, offset);
    }

    public String getStream() {
        String str = String.format("%s %s findresource begin%s", "/CIDInit", "/ProcSet", '\n') +
                     String.format("12 dict begin%s", '\n') +
                     String.format("begincmap%s", '\n') +
                     String.format("%s%s", "/CIDSystemInfo", '\n') +
                     String.format("%s%s", "<<", '\n') +
                     String.format("%s (%s)%s", "/Registry", "Adobe", '\n') +
                     String.format("%s  (%s)%s", "/Ordering", "UCS", '\n') +
                     String.format("%s %d%s", "/Supplement", 0, '\n') +
                     String.format("%s %s%s", ">>", "def", '\n') +
                     String.format("%s %s %s%s", "/CMapName", "/Adobe-Identity-UCS", "def", '\n') +
                     String.format("%s %d %s%s", "/CMapType", 2, "def", '\n') +
                     String.format("1 %s%s", "begincodespacerange", '\n') +
                     String.format("<0000> <FFFF>%s", '\n') +
                     String.format("%s%s", "endcodespacerange", '\n') +
                     String.format("1 %s%s", "beginbfrange", '\n') +
                     String.format("<0000> <FFFF> <0000>%s", '\n') +
                     String.format("%s%s", "endbfrange", '\n') +
                     String.format("endcmap%s", '\n') +
                     String.format("CMapName currentdict /CMap defineresource pop%s", '\n') +
                     String.format("end%s", '\n') +
                     "end";

        return str;
    }
}
