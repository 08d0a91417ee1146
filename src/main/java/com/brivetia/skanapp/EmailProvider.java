/*
 * Holds one mail provider's name, SMTP server, port, security type and attachment limit in
 * megabytes; these are set by the constructor and then only read.
 */
package com.brivetia.skanapp;

public class EmailProvider
{
    private String mName;
    private String mSmtpServer;
    private int mSmtpPort = 25;
    private SecurityType mSecurityType = SecurityType.None;
    private int mMaxAttachmentMB = 10;
    /**
     * The no-argument form leaves name and server null and keeps the field defaults of port 25, no
     * security and 10 MB.
     */
    public EmailProvider()
    {

    }
    public EmailProvider(String name, String smtpServer, int smtpPort, SecurityType securityType, int maxAttachmentMB)
    {
        // set name
        mName = name;
        // set server
        mSmtpServer = smtpServer;
        // set port
        mSmtpPort = smtpPort;
        // set security type
        mSecurityType = securityType;
        // set max attach size
        mMaxAttachmentMB = maxAttachmentMB;

    }
    public int getSmtpPort()
    {
        return mSmtpPort;
    }
    public String getSmtpServer()
    {
        return mSmtpServer;
    }
    public SecurityType getSecurityType()
    {
        return mSecurityType;
    }
    public String getName()
    {
        return mName;
    }
    public int getMaxAttachmentMB()
    {
        return mMaxAttachmentMB;
    }
    public static int getDefaultPort(SecurityType securityType)
    {
        // TLS gives 587 and SSL gives 465, while None or any other value gives 25; a null type
        // throws NullPointerException from the switch.
        switch (securityType)
        {
            case None:
                return 25;
            case TLS:
                return 587;
            case SSL:
                return 465;
            default:
                return 25;
        }
    }
}
