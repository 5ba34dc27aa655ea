/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.common;

/** Host switches, read from system properties. */
public class CvSolrConstants
{
	public static boolean ENABLE_DEBUG = false;

	public static boolean GetBoolProperty(String name, Boolean defaultValue)
	{
		String value = System.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
