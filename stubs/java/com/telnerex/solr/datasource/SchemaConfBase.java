/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.solr.datasource;

import org.apache.solr.schema.IndexSchema;

/** Field naming rules and the default field type. */
public class SchemaConfBase
{
	public static String getDefaultFieldTypeName(IndexSchema schema)
	{
		return "text_general";
	}

	public static boolean isValidFieldName(String name)
	{
		return name != null && name.matches("[A-Za-z0-9_-]+");
	}
}
