/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.common;

/** A field to add to a core's schema: its name and field type. */
public class CvSchemaField
{
	public final String name;
	public final String type;

	public CvSchemaField(String name, String type)
	{
		this.name = name;
		this.type = type;
	}
}
