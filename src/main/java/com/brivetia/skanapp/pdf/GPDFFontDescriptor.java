/*
 * Font descriptor object of type 15 for /GlyphLessFont. It owns one font-file object, exposed as
 * its only child, and writes a dictionary of fixed metrics that points to that file through
 * /FontFile2.
 */
package com.brivetia.skanapp.pdf;

public class GPDFFontDescriptor extends GPDFObject
{
    private GPDFFontFile mFontFile;

    /**
     * GPDFFontFile also pre-increments the shared counter, so the font file gets the number right
     * after this descriptor: descriptor N, font file N+1.
     */
    public GPDFFontDescriptor(IntRef runningObjectPosition, int objectRevision, long streamPosition)
    {
        super(15, ++runningObjectPosition.Value, objectRevision, streamPosition);
        mFontFile = null;
        mFontFile = new GPDFFontFile(runningObjectPosition, 0, 0L);
    }

    public GPDFFontFile getFontFile()
    { return mFontFile; }


    @Override
    public int getChildCount()
    { return 1; }

    @Override
    public GPDFObject getChild(int index)
    {
        GPDFObject obj = null;

        switch (index)
        {
            case 0:
                obj = mFontFile;
                break;
        }

        return obj;
    }

    public String getNameValuePairsDictionary()
    {

        String m_strDic = "<<";

        m_strDic += String.format(" %s %s%s", "/Type", "/FontDescriptor", '\n');
        m_strDic += String.format("%s %d%s", "/Ascent", 1000, '\n');
        m_strDic += String.format("%s %d%s", "/CapHeight", 1000, '\n');
        m_strDic += String.format("%s %d%s", "/Descent", -1, '\n');
        // 5 sets flag bits 1 and 3, FixedPitch plus Symbolic.
        m_strDic += String.format("%s %d%s", "/Flags", 5, '\n');
        // Glyph box 500 wide and 1000 high, matching the 500 default width written by the
        // descendant font.
        m_strDic += String.format("%s %s 0 0 %d %d %s%s", "/FontBBox", "[", 500, 1000, "]", '\n');
        m_strDic += String.format("%s %s%s", "/FontFile2", mFontFile.toObjRef(), '\n');
        m_strDic += String.format("%s %s%s", "/FontName", "/GlyphLessFont", '\n');
        m_strDic += String.format("%s %d%s", "/ItalicAngle", 0, '\n');
        m_strDic += String.format("%s %d%s", "/StemV", 80, '\n');
        m_strDic += String.format("%s%s", ">>", '\n');

        return m_strDic;
    }

}
