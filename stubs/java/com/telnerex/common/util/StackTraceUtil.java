/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Short texts of an exception for logs and error objects. */
public class StackTraceUtil
{
	public static String getBriefErrorDetail(Throwable e)
	{
		return getBriefErrorDetail(e, 3);
	}

	public static String getBriefErrorDetail(Throwable e, int frames)
	{
		return e + Arrays.stream(e.getStackTrace()).limit(frames).map(f -> " at " + f).collect(Collectors.joining());
	}

	public static String getErrorMessage(Throwable e)
	{
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
