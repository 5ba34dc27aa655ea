/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.solr.util;

import java.util.List;

/** Joins strings. */
public class StringUtils
{
	public static String join(List<String> parts, String separator)
	{
		return String.join(separator, parts);
	}
}
