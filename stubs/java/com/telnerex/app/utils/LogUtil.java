/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.utils;

/** Text of an object for the log. */
public class LogUtil
{
	public static String getString(Object o)
	{
		return String.valueOf(o);
	}
}
