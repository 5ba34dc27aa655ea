/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.common;

/** An error code with its message. */
public class ErrorObj
{
	private final int errorCode;
	private final String errorMessage;

	public ErrorObj(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String toString()
	{
		return errorCode + ": " + errorMessage;
	}
}
