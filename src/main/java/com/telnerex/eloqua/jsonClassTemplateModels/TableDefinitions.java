/*
 * Describes a table by name, a fields map and a fieldTypes map; toString prints the name and
 * fields but not fieldTypes.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

import java.util.Map;

public class TableDefinitions
{
	public String tableName;
	public Map<String,String> fields;
	public Map<String,String> fieldTypes;

	public TableDefinitions()
	{
	}

	@Override
	public String toString()
	{

		return "tableName= " + tableName + "\nfields= " + fields + "\n";

	}
}
