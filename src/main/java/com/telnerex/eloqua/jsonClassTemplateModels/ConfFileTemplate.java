/*
 * Holds configuration lists and maps: all tables, per-table primary keys, activities, tables from
 * endpoints, and table definitions. toString omits primaryKeys and activities.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

import java.util.List;
import java.util.Map;

public class ConfFileTemplate
{
	public List<String> allTables;
	public Map<String,String> primaryKeys;
	public List<String> activities;
	public List<String> tablesFromEndPoints;
	public List<TableDefinitions> tableDefinitions;
	
	public ConfFileTemplate()
	{
		
	}

	@Override
	public String toString()
	{
		return "All Tables: " + allTables + "\nTables from End Points: " + tablesFromEndPoints + "\n tableDefinitions: " + tableDefinitions + "\n";
	}
	
	
}
