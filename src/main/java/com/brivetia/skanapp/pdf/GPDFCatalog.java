/*
 * Catalog object whose type comes from the caller; it pre-increments the shared counter, so
 * counter 4 yields object 5.
 */
package com.brivetia.skanapp.pdf;

public class GPDFCatalog extends GPDFObject
{
    public GPDFCatalog(int objectType, IntRef runningObjectPosition, int objectRevision, long streamPosition)
    {
        super(objectType, ++runningObjectPosition.Value, objectRevision, streamPosition);
    }
}
