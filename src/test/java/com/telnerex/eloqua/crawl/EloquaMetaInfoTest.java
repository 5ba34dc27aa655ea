package com.telnerex.eloqua.crawl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.bean.GenericMetaInfo.TableInfo;
import com.telnerex.eloqua.TestHost;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EloquaMetaInfoTest
{
	@BeforeAll
	static void startHost() throws Exception
	{
		TestHost.start();
	}

	/**
	 * schemaInfo is set up even when no table is named. listsTableNames relies on that empty list
	 * to get back the whole table list.
	 */
	private static GenericMetaInfo getInfo(String password, String... tables)
	{
		GenericMetaInfo request = new GenericMetaInfo();
		request.username = "demo.user";
		request.password = password;
		request.companyName = "DemoCompany";
		request.schemaInfo = new GenericMetaInfo.SchemaInfo();
		request.schemaInfo.init();
		for (String table : tables)
		{
			TableInfo info = new TableInfo();
			info.tableName = table;
			request.schemaInfo.tablesInfo.add(info);
		}
		return new EloquaMetaInfo().getInfo(request);
	}

	private static Map<String, String> columns(TableInfo table)
	{
		return table.columnNames.stream().collect(Collectors.toMap(c -> c.columnName, c -> c.dataType));
	}

	@Test
	void listsTableNames()
	{
		GenericMetaInfo info = getInfo("demo-pass");
		assertNull(info.error);
		List<String> names = info.schemaInfo.tablesInfo.stream().map(t -> t.tableName).collect(Collectors.toList());
		assertEquals(11, names.size());
		assertTrue(names.containsAll(List.of("contacts", "accounts", "emailopen", "formsubmit")));
	}

	@Test
	void listsColumnsWithTypesAndPrimaryKey()
	{
		GenericMetaInfo info = getInfo("demo-pass", "contacts", "emailopen");
		assertNull(info.error);
		TableInfo contacts = info.schemaInfo.tablesInfo.get(0);
		// Column names come back cleaned, each paired with a Solr type name: a date column gives
		// pdate, a number gives pdouble.
		assertEquals(Map.of("emailaddress", "string", "firstname", "text_general", "lastname", "text_general", "leadscore", "pdouble",
				"datemodified", "pdate", "contactid", "text_general"), columns(contacts));
		assertEquals(List.of("contactid"), contacts.primaryKey);
		// Contacts is reported as incremental, with contactid as its one key column.
		assertTrue(contacts.isIncremental);
		TableInfo opens = info.schemaInfo.tablesInfo.get(1);
		assertEquals("pdate", columns(opens).get("activitydate"));
		assertEquals("text_general", columns(opens).get("subjectline"));
		assertEquals(List.of("activityid"), opens.primaryKey);
	}

	@Test
	void reportsLoginFlatQueryAndMissingTableErrors()
	{
		assertEquals(331, getInfo("wrong").error.getErrorCode());
		// A whitespace-only password gives the same code as a wrong one.
		assertEquals(331, getInfo(" ").error.getErrorCode());
		GenericMetaInfo flat = new GenericMetaInfo();
		flat.username = "demo.user";
		flat.password = "demo-pass";
		flat.companyName = "DemoCompany";
		// A flat query is refused. This request has no schemaInfo at all.
		flat.isFlatQuery = true;
		assertEquals(17, new EloquaMetaInfo().getInfo(flat).error.getErrorCode());
		// Naming a table the server lacks fails the whole request with 292.
		assertEquals(292, getInfo("demo-pass", "nosuchtable").error.getErrorCode());
	}
}
