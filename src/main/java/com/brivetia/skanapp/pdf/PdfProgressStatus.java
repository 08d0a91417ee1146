/*
 * Mutable progress holder: start() marks it started with flag 4096 and message "?", end() clears
 * it with flag 8192 and an empty message, and setStatus stores any flag and message for the
 * getters.
 */
package com.brivetia.skanapp.pdf;

public class PdfProgressStatus {

	private boolean mHasStarted = false;
	private int mFlag = 0;
	private String mMessage = "";
	
	public void start()
	{
		mHasStarted = true;
		setStatus(4096, "?");
	}
	
	public boolean hasStarted()
	{
		return mHasStarted;
	}
	
	public void end()
	{
		mHasStarted = false;
		setStatus(8192, "");
	}
	
	public void setStatus(int status, String message)
	{
		mFlag = status;
		mMessage = message;
	}

	public int getFlag()
	{
		return mFlag;
	}	
	
	public String getmMessage() 
	{
		return mMessage;
	}

}
