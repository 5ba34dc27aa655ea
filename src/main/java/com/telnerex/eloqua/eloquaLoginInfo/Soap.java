/*
 * Holds four SOAP endpoint strings (standard, data transfer, email, external action), each printed
 * on its own indented line.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class Soap
{
	public String standard;
	public String dataTransfer;
	public String email;
	public String externalAction;

	@Override
	public String toString()
	{
		return "\n\t\t\t standard:" + standard + "\n\t\t\t dataTransfer:" + dataTransfer + "\n\t\t\t email:" + email + "\n\t\t\t externalAction:" + externalAction;
	}
}
