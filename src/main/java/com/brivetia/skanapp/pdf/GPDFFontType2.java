/*
 * Descendant /CIDFontType2 font object of type 12 used under the /Type0 font. It creates a
 * CID-to-GID map and a font descriptor and returns them as children 0 and 1. Its dictionary
 * references both and adds a default glyph width and an Adobe-Identity-0 character collection.
 */
package com.brivetia.skanapp.pdf;

public class GPDFFontType2 extends GPDFObject
{
    /**
     * Multiplied by 250 to give /DW: 2 × 250 = 500 units for every glyph.
     */
    public static final int mCharWidth = 2;

    private GPDFCid2GidMap mCid2GidMap;
    private GPDFFontDescriptor mFontDescriptor;

    /**
     * Takes its number before its children; the map is created before the descriptor, so any
     * number the map takes comes before the descriptor's and its font file's.
     */
    public GPDFFontType2(IntRef runningObjectPosition, int objectRevision, long streamPosition)
    {
        super(12, ++runningObjectPosition.Value, objectRevision, streamPosition);

        mCid2GidMap = new GPDFCid2GidMap(runningObjectPosition, 0, 0L);
        mFontDescriptor = new GPDFFontDescriptor(runningObjectPosition, 0, 0L);
    }

    public GPDFCid2GidMap getCid2GidMap()
    { return mCid2GidMap; }

    public GPDFFontDescriptor getFontDescriptor()
    { return mFontDescriptor; }

    @Override
    public int getChildCount()
    { return 2; }

    @Override
    public GPDFObject getChild(int index)
    {
        GPDFObject obj = null;

        switch (index)
        {
            case 0:
                obj = mCid2GidMap;
                break;

            case 1:
                obj = mFontDescriptor;
                break;
        }

        return obj;
    }


    public String getNameValuePairsDictionary()
    {
        String m_strDic = "<<";

        m_strDic += String.format(" %s %s%s", "/Type", "/Font", '\n');
        m_strDic += String.format("%s %s%s", "/Subtype", "/CIDFontType2", '\n');
        m_strDic += String.format("%s %s%s", "/BaseFont", "/GlyphLessFont", '\n');


        m_strDic += String.format("%s %s%s", "/CIDToGIDMap", mCid2GidMap.toObjRef(), '\n');
        m_strDic += String.format("%s %s%s", "/FontDescriptor", mFontDescriptor.toObjRef(), '\n');
        m_strDic += String.format("%s %d%s", "/DW", mCharWidth * 250, '\n');

        // /CIDSystemInfo is a nested dictionary; the first >> below closes it and the second
        // closes the font dictionary.
        m_strDic += String.format("%s%s", "/CIDSystemInfo", '\n');
        m_strDic += String.format("%s%s", "<<", '\n');
        m_strDic += String.format("%s (%s)%s", "/Ordering", "Identity", '\n');
        m_strDic += String.format("%s (%s)%s", "/Registry", "Adobe", '\n');
        m_strDic += String.format("%s %d%s", "/Supplement", 0, '\n');
        m_strDic += String.format("%s%s", ">>", '\n');
        m_strDic += String.format("%s%s", ">>", '\n');

        return m_strDic;
    }
}
