/*
 * Groups the SOAP and REST endpoint sets for nested, indented printing.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class Apis
{
	public Soap soap;
	public Rest rest;

	@Override
	public String toString()
	{
		return "\n\t\t soap:" + soap + "\n\t\t rest:" + rest;
	}
}
