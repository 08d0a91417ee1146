/*
 * Composite /Type0 font object of type 11, named /F0, with Identity-H encoding. Constructing it
 * creates a CIDFontType2 descendant and a ToUnicode object, which its dictionary references.
 * getChildCount and getChild expose both children so a writer can reach every object the font
 * needs.
 */
package com.brivetia.skanapp.pdf;

public class GPDFFont extends GPDFObject
{
    private GPDFFontType2 mFontType2;
    private GPDFToUnicode mToUnicode;


    /**
     * Numbering order matters: the font takes the next number, then the descendant font and
     * whatever it creates take theirs, and the ToUnicode object comes after all of them.
     */
    public GPDFFont(IntRef runningObjectPosition, int objectRevision, long streamPosition)
    {
        super(11, ++runningObjectPosition.Value, objectRevision, streamPosition);

        mFontType2 = new GPDFFontType2(runningObjectPosition, 0, 0L);
        mToUnicode = new GPDFToUnicode(runningObjectPosition, 0, 0L);
    }


    public GPDFFontType2 getDescendantFont()
    { return mFontType2; }

    public GPDFToUnicode getToUnicode()
    { return mToUnicode; }

    public String getID()
    {
        return "/F0"; // Font ID, also called Identifier
    }

    @Override
    public int getChildCount()
    { return 2; }

    @Override
    public GPDFObject getChild(int index)
    {
        GPDFObject obj = null;

        // Index 0 is the descendant font and 1 is the ToUnicode object; any other index gives
        // null.
        switch (index)
        {
            case 0:
                obj = mFontType2;
                break;

            case 1:
                obj = mToUnicode;
                break;
        }

        return obj;
    }

    public String getIDRefDictionary()
    {
        String m_strDic = "<<";
        m_strDic += String.format(" %s %s%s", getID(), toObjRef(), '\n');
        m_strDic += String.format("%s%s", ">>", '\n');
        return m_strDic;
    }

    public String getNameValuePairsDictionary()
    {
        String m_strDic = "<<";

        m_strDic += String.format(" %s %s%s", "/Type", "/Font", '\n');
        m_strDic += String.format("%s %s%s", "/Subtype", "/Type0", '\n');
        m_strDic += String.format("%s %s%s", "/BaseFont", "/GlyphLessFont", '\n');
        m_strDic += String.format("%s %s%s", "/Encoding", "/Identity-H", '\n');

        m_strDic += String.format("%s %s%s", "/ToUnicode", mToUnicode.toObjRef(), '\n');

        m_strDic += String.format("%s %s %s %s%s", "/DescendantFonts", "[", mFontType2.toObjRef(), "]", '\n');

        m_strDic += String.format("%s%s", ">>", '\n');
        return m_strDic;
    }

}
