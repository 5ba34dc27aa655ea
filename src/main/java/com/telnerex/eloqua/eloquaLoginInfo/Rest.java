/*
 * Holds standard and bulk REST endpoint strings with indented text output.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class Rest
{
	public String standard;
	public String bulk;

	@Override
	public String toString()
	{
		return "\n\t\t\t standard: " + standard + "\n\t\t\t bulk: " + bulk;
	}
}
