/*
 * Maps an error code and an lcid to message text. Only lcids 1033 and 1049 get text, the same
 * English for both. A known code returns its message, and an unknown code for these lcids returns
 * "". Any other lcid gets "Unknown Error <code>"; for example, (2052, 11) gives "Unknown Error 11"
 * and (1033, 99) gives "".
 */
package com.brivetia.skanapp.network;

public class Error
{
    public static String getErrorMessage(int lcid, int errorCode) {
        switch (errorCode) {
            case 11: {
                switch (lcid) {
                    case 1033: { return "Wrong protocol sequence: expected Handshake."; }
                    case 1049: { return "Wrong protocol sequence: expected Handshake."; }
                }
                break;
            }
            // For 1033 and 1049 this returns its own text, so the fall-through into 208 runs only
            // for other lcids. There 208's switch also misses, and the result is "Unknown Error
            // 205".
            case 205: {
                switch (lcid) {
                    case 1033: { return "Expecting Ack for Female Handshake"; }
                    case 1049: { return "Expecting Ack for Female Handshake"; }
                }
                // Falls through to 208
            }
            case 208: {
                switch (lcid) {
                    case 1033: { return "The Handshake was not confirmed."; }
                    case 1049: { return "The Handshake was not confirmed."; }
                }
                break;
            }
            case 56: {
                switch (lcid) {
                    case 1033: { return "Host name is missing in the Handshake"; }
                    case 1049: { return "Host name is missing in the Handshake"; }
                }
                break;
            }
            case 57: {
                switch (lcid) {
                    case 1033: { return "Port number is missing in the Handshake"; }
                    case 1049: { return "Port number is missing in the Handshake"; }
                }
                break;
            }
        }
        // Reached for unknown codes and for known codes with other lcids.
        switch (lcid) {
            case 1033: { return ""; }
            case 1049: { return ""; }
        }
        return "Unknown Error " + String.valueOf(errorCode);
    }
}
