/*
 * Decrypts an instance code with AES/CBC/PKCS5Padding, using the key and IV from KeyVectorBytes,
 * and reads the plaintext as UTF-16LE. Bad padding or a wrong key makes doFinal throw, and UndoIt
 * passes the exception on.
 */
package com.brivetia.skanapp.messagefactory;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens an instance code with the key and vector of KeyVectorBytes.
 */
public class CodeDecoder
{
    public String UndoIt(byte[] code) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyVectorBytes.GetKeyBytes(), "AES"),
                new IvParameterSpec(KeyVectorBytes.GetVectorBytes()));
        return new String(cipher.doFinal(code), Charset.forName("UTF-16LE"));
    }
}
