/*
 * Two callbacks with the same parameters, so an implementation tells a channel coming up from one
 * going down only by which method is called.
 */
package com.brivetia.skanapp.network;

/**
 * Told when the channel to a computer comes up (onSuccess) or goes down (onFailure): the
 * computer's name, the Wi-Fi it is on, its port and the channel.
 */
public interface TransferStepListener
{
    void onSuccess(String hostName, String wifiName, int portNumber, Object channel);

    void onFailure(String hostName, String wifiName, int portNumber, Object channel);
}
