/*
 * Pairs a base URL string with its Apis endpoint groups for printing.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class Urls
{
	public String base;
	public Apis	  apis;

	@Override
	public String toString()
	{
		return "\n\t base:" + base + "\n\t apis:" + apis;
	}
}
