/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.common.exception;

/** The host's exception: an error code with its message. */
public class CvException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public CvException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return getMessage();
	}
}
