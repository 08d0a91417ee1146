/*
 * Document information object of type 10 that supplies keyword, producer and creation-date values.
 * Keywords and producer come out as PDF text-string bytes: UTF-16BE text behind the FE FF
 * byte-order mark, passed through escapeLiteral so the bytes can sit inside parentheses. The
 * creation date is a complete PDF date literal in local time.
 */
package com.brivetia.skanapp.pdf;

import com.brivetia.skanapp.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GPDFInfo extends GPDFObject
{
    private String mKeywords = null;

    public GPDFInfo(IntRef runningObjectPosition, int objectRevision, long streamPosition)
    { super(10, ++runningObjectPosition.Value, objectRevision, streamPosition); }

    public void setKeywords(String keywords)
    { mKeywords = keywords; }

    public boolean hasKeywords()
    { return mKeywords != null && !mKeywords.isEmpty(); }

    public String getKeywords()
    {
        return String.format("(%s)", mKeywords);
    }

    public byte[] getKeywordsUnicodeBytes()
    {
        byte[] unicodeBytes = String.format("%s", mKeywords).getBytes(StandardCharsets.UTF_16BE); // Do not confuse BE with LE!!
        byte[] rawBytes = new byte[2 + unicodeBytes.length];
        // FE FF at the start is how a PDF text string is marked as UTF-16BE.
        rawBytes[0] = (byte)(0xfe);
        rawBytes[1] = (byte)(0xff);
        System.arraycopy(unicodeBytes, 0, rawBytes, 2, unicodeBytes.length);
        return escapeLiteral(rawBytes);
    }

    public byte[] getProducerUnicodeBytes()
    {
        // Producer text joins the app name, the localized app_version string and the version name.
        byte[] unicodeBytes = String.format("%s, %s: %s - Example Corp.", "SkanApp", MainActivity.getString("app_version"), MainActivity.AppVersionName)
                                    .getBytes(StandardCharsets.UTF_16BE); // Do not confuse BE with LE!!
        byte[] rawBytes = new byte[2 + unicodeBytes.length];
        rawBytes[0] = (byte)(0xfe);
        rawBytes[1] = (byte)(0xff);
        System.arraycopy(unicodeBytes, 0, rawBytes, 2, unicodeBytes.length);
        return escapeLiteral(rawBytes);
    }

    public String getCreationDate()
    {
        GregorianCalendar calendar = new GregorianCalendar();
        // The raw offset excludes daylight saving, so the suffix gives the zone's standard offset.
        // Example: 19800000 ms gives hours 5 and minutes (19800000 / 60000) % 60 = 30, written as
        // +05'30'.
        int amountOfTimeInMilliSecs = calendar.getTimeZone().getRawOffset();
        int hours = (int) TimeUnit.HOURS.convert(amountOfTimeInMilliSecs, TimeUnit.MILLISECONDS);
        int minutes = (int) (((amountOfTimeInMilliSecs) / (1000 * 60)) % 60);

        String strTimeZone = "+";
        if (hours < 0)
            strTimeZone = "-";
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String str = df.format(new Date());
        // Result has the form (D:yyyyMMddHHmmss+05'30'); the sign comes from hours, and both
        // fields are printed as absolute values.
        str = String.format("(D:%s%s%02d'%02d')"
                            , str
                            , strTimeZone
                            , Math.abs(hours)
                            , Math.abs(minutes));
        return str;
    }


    /**
     * The bytes go inside ( ), so a backslash or parenthesis byte gets a backslash before it and a
     * CR byte is written as \r; unescaped, a reader would take them as string syntax or read CR as LF.
     */
    static byte[] escapeLiteral(byte[] raw)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : raw) {
            // Escaping works byte by byte, so in UTF-16BE text the 0x28 low byte of a '('
            // character is escaped as well.
            if (b == '\\' || b == '(' || b == ')' || b == '\r') out.write('\\');
            out.write(b == '\r' ? 'r' : b);
        }
        return out.toByteArray();
    }
}
