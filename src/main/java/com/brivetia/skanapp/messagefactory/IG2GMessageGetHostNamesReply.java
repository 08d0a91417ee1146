/*
 * Getter-only IG2GMessage carrying instance code, user, password, alias, a count beside a
 * host-name list, and origin host and process id.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.List;

public interface IG2GMessageGetHostNamesReply extends IG2GMessage
{
    byte[] getInstanceCode();
    int getUserId();
    String getPassword();
    String getUserAlias();
    int getCount();
    List<String> getHostNames();
    String getOrgHostName();
    long getOrgProcessId();
}
