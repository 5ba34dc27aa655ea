/*
 * Result holder filled by execute: status code, body text starting empty, and an error message or
 * null.
 */
package com.telnerex.eloqua.eloquaHttpOperations;

public class EloquaHttpResponse
{
	public int    statusCode;
	public String body;
	public String exception;

	public EloquaHttpResponse()
	{
		body = "";
	}

	@Override
	public String toString()
	{
		return "statusCode: " + statusCode + "\n body: " + body + "\n exception: " + exception;
	}
}
