/*
 * Calls createExportFromEndPoint on one logged-in EloquaExecutor to check how it builds an
 * export's field map and filter, and which codes it throws. The executor has no table, so the
 * thread it starts ends in failure, and the last test checks that. Failures are thrown as
 * StatusResponse and carry an error code.
 */
package com.telnerex.eloqua.eloquaClients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnerex.eloqua.TestHost;
import com.telnerex.eloqua.eloquaExposedClasses.StatusResponse;
import com.telnerex.eloqua.enums.EloquaOperator;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.eloqua.jsonClassTemplateModels.ExportDefinition;
import com.telnerex.eloqua.jsonClassTemplateModels.ExportFilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EloquaExecutorTest
{
	/** Logged in, with no table, so its own thread ends at once. */
	private static EloquaExecutor executor;

	@BeforeAll
	static void login() throws Exception
	{
		TestHost.start();
		executor = new EloquaExecutor("export-definitions", TestHost.request(null), null);
	}

	private static ExportFilter filter(String field, EloquaOperator operator, String value)
	{
		ExportFilter filter = new ExportFilter();
		filter.fieldName = field;
		filter.operator = operator;
		filter.value = value;
		return filter;
	}

	private static int failure(List<String> columns, List<ExportFilter> filters)
	{
		// Each failing call uses the contacts table with no incremental date.
		return assertThrows(StatusResponse.class,
				() -> executor.createExportFromEndPoint("contacts", columns, filters, false, null, executor.bulk)).getErrorCode();
	}

	@Test
	void filterJoinsConditionsAndIncrementalDate() throws Exception
	{
		// Table, column and filter names are given in mixed case with spaces to show that they are
		// cleaned before lookup.
		ExportDefinition def = executor.createExportFromEndPoint("Contacts", List.of("Email Address", "contactid"),
				List.of(filter("First Name", EloquaOperator.EQUAL, "Ada"), filter("LeadScore", EloquaOperator.GREATEREQUALS, "50")), true,
				"2024-01-01 00:00:00", executor.bulk);
		// Each cleaned column name maps to its Eloqua field expression, and the table's id column
		// maps to {{Contact.Id}}.
		assertEquals(Map.of("emailaddress", "{{Contact.Field(C_EmailAddress)}}", "contactid", "{{Contact.Id}}"), def.fields);
		// The conditions are joined with AND, in the given order. An incremental export adds a
		// DateModified after-last-run condition at the end.
		assertEquals("'{{Contact.Field(C_FirstName)}}' = 'Ada' AND '{{Contact.Field(C_LeadScore)}}' >= '50'"
				+ " AND '{{Contact.Field(C_DateModified)}}' > '2024-01-01 00:00:00'", def.filter);
	}

	@Test
	void rejectsBadOperatorUnknownColumnAndTooManyFields()
	{
		// A filter with no operator gives 5. An unknown column gives 332 both as a column and in a
		// filter. One hundred columns give 335.
		assertEquals(5, failure(null, List.of(filter("First Name", null, "Ada"))));
		assertEquals(332, failure(List.of("Shoe Size"), null));
		assertEquals(332, failure(null, List.of(filter("Shoe Size", EloquaOperator.EQUAL, "9"))));
		assertEquals(335, failure(Collections.nCopies(100, "contactid"), null));
	}

	@Test
	void jobWithoutTableEndsFailed() throws Exception
	{
		// Waits for the executor's own thread to finish before its final status is read.
		executor.t.join();
		assertEquals(Status.FAILED, executor.getStatus().getStatus());
		assertEquals(13, executor.getStatus().getErrorCode());
	}
}
