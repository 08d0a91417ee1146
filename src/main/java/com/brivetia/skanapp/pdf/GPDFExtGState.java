/*
 * PDF graphics-state parameter object of type 9, known by the resource name /G0. It writes both
 * the small resource dictionary that maps /G0 to its reference and its own fixed /ExtGState
 * dictionary.
 */
package com.brivetia.skanapp.pdf;

public class GPDFExtGState extends GPDFObject
{
    /**
     * Takes the next number from the shared running counter; the other constructor uses the number
     * it is given.
     */
    public GPDFExtGState(IntRef runningObjectPosition, int objectRevision, long streamPosition)
    {
        super(9, ++runningObjectPosition.Value, objectRevision, streamPosition);
    }

    public String getID()
    {
        return "/G0"; // ExtGState ID, also called Identifier
    }
    public GPDFExtGState(int ID, int objectRevision, long streamPosition)
    {
        super(9, ID, objectRevision, streamPosition);
    }

    public String getIDRefDictionary()
    {
        String m_strDic = "<<";
        m_strDic += String.format(" %s %s%s", getID(), toObjRef(), '\n');
        m_strDic += String.format("%s%s", ">>", '\n');
        return m_strDic;
    }

    /**
     * Fixed settings: full stroke and fill opacity, butt caps, miter joins, thinnest line width,
     * miter limit 4, stroke adjustment on and the Normal blend mode.
     */
    public String getNameValuePairsDictionary()
    {
        String m_strDic = "<<";
        m_strDic += String.format(" %s %s%s", "/Type", "/ExtGState", '\n');
        m_strDic += String.format("%s %d%s", "/CA", 1, '\n');
        m_strDic += String.format("%s %d%s", "/ca", 1, '\n');
        m_strDic += String.format("%s %d%s", "/LC", 0, '\n');
        m_strDic += String.format("%s %d%s", "/LJ", 0, '\n');
        m_strDic += String.format("%s %d%s", "/LW", 0, '\n');
        m_strDic += String.format("%s %d%s", "/ML", 4, '\n');
        m_strDic += String.format("%s %s%s", "/SA", "true", '\n');
        m_strDic += String.format("%s %s%s", "/BM", "/Normal", '\n');
        m_strDic += String.format("%s%s", ">>", '\n');
        return m_strDic;
    }


}
