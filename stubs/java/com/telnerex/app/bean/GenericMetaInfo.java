/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.bean;

import com.telnerex.common.ErrorObj;

import java.util.ArrayList;
import java.util.List;

/** A meta-info request and its answer: login, the tables asked for, and the error if any. */
public class GenericMetaInfo
{
	public String username;
	public String password;
	public String companyName;
	public boolean isFlatQuery;
	public SchemaInfo schemaInfo;
	public ErrorObj error;

	public static class SchemaInfo
	{
		public List<TableInfo> tablesInfo;

		public void init()
		{
			tablesInfo = new ArrayList<TableInfo>();
		}
	}

	public static class TableInfo
	{
		public String tableName;
		public List<ColumnsMetaInfo> columnNames;
		public boolean isIncremental;
		public List<String> primaryKey;

		public void init()
		{
			columnNames = new ArrayList<ColumnsMetaInfo>();
			primaryKey = new ArrayList<String>();
		}
	}

	public static class ColumnsMetaInfo
	{
		public String columnName;
		public String dataType;
	}
}
