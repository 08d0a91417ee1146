/*
 * Holds fixed build constants for a release build: debugging off, the application id, an empty
 * flavor, and the version code and name.
 */
package com.brivetia.skanapp;

public final class BuildInfo {
	
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.brivetia.skanapp";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 316;
	public static final String VERSION_NAME = "4.38";
}
