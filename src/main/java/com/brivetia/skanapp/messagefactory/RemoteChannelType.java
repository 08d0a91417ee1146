/*
 * Maps remote channel codes to constants through a map filled when the class loads. forValue gives
 * None for 1, Client for 2 and Unknown for anything else. Go2GetNetwork opens every channel it
 * creates as None.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * How the remote end of a channel is reached: None is a direct channel, Client reopens channel 2 on a port the host names.
 */
public enum RemoteChannelType {
    Unknown(0),
    None(1),
    Client(2);

    private static final Map<Integer, RemoteChannelType> byValue = new HashMap<>();

    static {
        for (RemoteChannelType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    RemoteChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RemoteChannelType forValue(int value) {
        RemoteChannelType element = byValue.get(value);
        return element == null ? Unknown : element;
    }
}
