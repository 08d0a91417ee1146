/*
 * Message contract exposing a single value, the beat period in seconds.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageHeartBeat extends IG2GMessage
{
    int getBeatPeriodSec();
}
