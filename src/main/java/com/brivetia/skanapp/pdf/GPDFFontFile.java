/*
 * Font file object of type 16; pre-increments the shared counter, so counter 7 yields object 8.
 */
package com.brivetia.skanapp.pdf;

public class GPDFFontFile extends GPDFObject
{
    public GPDFFontFile(IntRef runningObjectPosition, int objectRevision, long streamPosition)
    {
        super(16, ++runningObjectPosition.Value, objectRevision, streamPosition);
    }
}
