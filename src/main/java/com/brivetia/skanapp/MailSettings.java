/*
 * Holds the settings for a mail server: host, user name, port, security mode and timeout, read
 * back through getters. The no-argument constructor keeps the defaults of port 25, no security and
 * timeout 10, while the full constructor takes every value as given. defaultPortFor gives the
 * usual port for a security mode.
 */
package com.brivetia.skanapp;

public class MailSettings {
    private String server;
    private String username;
    private int port = 25;
    private SecurityType security = SecurityType.None;
    private int timeout = 10;

    public MailSettings() {
    }

    public MailSettings(String server,
    String username,
    int port,
    SecurityType security,
    int timeout) {

        this.server = server;
        this.username = username;
        this.port = port;
        this.security = security;
        this.timeout = timeout;
    }

    public int getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public SecurityType getSecurity() {
        return this.security;
    }

    public String getServer() {
        return this.server;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * None gives 25, SSL 465, TLS 587, and any other value falls back to 25; a null argument
     * throws NullPointerException in the switch.
     */
    public static int defaultPortFor(SecurityType security) {
        switch(security) {
            case None:
                return 25;

            case SSL:
                return 465;

            case TLS:
                return 587;

            default:
                break;
        }

        return 25;
    }
}
