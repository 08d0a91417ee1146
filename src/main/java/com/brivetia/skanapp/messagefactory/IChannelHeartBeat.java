package com.brivetia.skanapp.messagefactory;

public interface IChannelHeartBeat {
    /**
     * 0 is no heart beat monitoring.
     */
    int getBeatPeriodSec();
    /**
     * Period is in whole seconds, so sub-second beats cannot be set.
     */
    void setBeatPeriodSec(int value);

    void run();

    void quit();

}
