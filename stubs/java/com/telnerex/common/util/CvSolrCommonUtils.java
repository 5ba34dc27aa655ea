/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.common.util;

/** Host string helpers. */
public class CvSolrCommonUtils
{
	public static boolean StringNullOrWhiteSpace(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	/** The stand-in host keeps passwords as given, so there is nothing to decrypt. */
	public static String CVDecrypt(String s)
	{
		return s;
	}
}
