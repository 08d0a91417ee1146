/*
 * Standalone contract, not extending IG2GMessage, that exposes one raw byte payload.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessagePayloadBlob
{
    public byte[] getPayloadBlob();
}
