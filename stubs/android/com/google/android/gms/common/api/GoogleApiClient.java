/*
 * connect() only counts its calls here, unlike Play services, where it starts an asynchronous
 * connection whose outcome arrives through callbacks.
 */
package com.google.android.gms.common.api;

/**
 * Stands in for Google Play services' GoogleApiClient, the client of the Google Drive Android API
 * (shut down in 2019; the library is not on Maven Central), with only the members SkanApp calls.
 * No sign-in service stands behind it: a connect attempt is refused at once, so the client never
 * connects and Drive grants nothing.
 */
public class GoogleApiClient {
    private final String mAccountName;
    private int mConnectAttempts = 0;

    public GoogleApiClient(String accountName) {
        mAccountName = accountName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    /**
     * Asks to sign in as the account and connect; with no sign-in service the attempt ends unconnected.
     */
    public void connect() {
        mConnectAttempts++;
    }

    public int getConnectAttempts() {
        return mConnectAttempts;
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }
}
