/*
 * Holds a site's id and name, printed on indented lines.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class Site
{
	public String id;
	public String name;

	@Override
	public String toString()
	{
		return "\n\t id=" + id + "\n\t name=" + name;
	}
}
