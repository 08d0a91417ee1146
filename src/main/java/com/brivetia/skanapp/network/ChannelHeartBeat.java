/*
 * Periodically tells the network callback that a heartbeat is due: run() sleeps for the configured
 * number of seconds, then sends ChannelMessageType.HeartBeat with no payload, and repeats. quit()
 * only sets a flag that is checked after each heartbeat, so a quit during a sleep still lets one
 * more heartbeat go out. The period can be changed while the thread runs and takes effect from the
 * next sleep.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.IChannelHeartBeat;

public class ChannelHeartBeat extends Thread implements IChannelHeartBeat {

    private int                        mBeatPeriodSec;
    private boolean                    mDone;
    private IGo2GetNetworkCallback     mHandlerChannelTcpInOut;


    public ChannelHeartBeat(int beatPeriodSec, IGo2GetNetworkCallback handlerChannelTcpInOut) {
        mBeatPeriodSec = beatPeriodSec;
        mDone          = false;
        mHandlerChannelTcpInOut = handlerChannelTcpInOut;
    }


    @Override
    public int      getBeatPeriodSec() {
        return mBeatPeriodSec;
    }
    @Override
    public void     setBeatPeriodSec(int period) {
        mBeatPeriodSec = period;
    }

    private boolean notifyHeartBeat() {
        if(mHandlerChannelTcpInOut != null) {
            return mHandlerChannelTcpInOut.handleMessage(ChannelMessageType.HeartBeat, null);
        }
        return false;
    }


    private void    reportError(String errorText) {


    }


    public void     run() {

        try {

            do { // sleep for one period, then send a heartbeat, until quit() is called

                // The period is in seconds and sleep takes milliseconds, so a period of 5 gives 5
                // * 1000 = 5000 ms between heartbeats.
                sleep(mBeatPeriodSec * 1000);

                notifyHeartBeat(); // notify ChannelMessageType.HeartBeat

            } while(!mDone);
        }
        catch (Exception ex) {
            reportError(ex.getMessage());
        }
    }

    @Override
    public void     quit() {
        mDone = true;
    }
}
