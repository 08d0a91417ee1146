package com.brivetia.skanapp.messagefactory;

public final class KeyVectorBytes
{
    // Placeholder: supply the real 32-byte key
    private static byte[] _keyBytes = new byte[32];

    // Placeholder: supply the real 16-byte vector
    private static byte[] _vectorBytes = new byte[16];

    /**
     * Returns the shared static array itself, not a copy. Writing into it changes the bytes every
     * later caller gets.
     */
    public static byte[] GetKeyBytes()
    {
        return _keyBytes;
    }

    /**
     * Same as the key: the one static array is handed out.
     */
    public static byte[] GetVectorBytes()
    {
        return _vectorBytes;
    }
}
