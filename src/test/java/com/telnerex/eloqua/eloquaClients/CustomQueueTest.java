/*
 * Pushes pages of rows through CustomQueue into a CSVExport file and reads the file back. A file
 * that fails to open throws at initializeDescriptors. A write that fails later shows up in the
 * queue's status instead of being thrown from put.
 */
package com.telnerex.eloqua.eloquaClients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnerex.eloqua.exportClasses.CSVExport;
import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomQueueTest
{
	@Test
	void csvExportWritesHeaderAndEveryRowOfSeveralPages(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("contacts.csv");
		CSVExport csv = new CSVExport(file.toString());
		csv.initializeDescriptors(new LinkedHashSet<String>(List.of("contactid", "emailaddress")));
		// Three pages of two rows each are put below, so the file must hold six rows.
		CustomQueue queue = new CustomQueue(csv, 2);
		Set<String> expected = new HashSet<String>();
		for (int page = 0; page < 3; page++)
		{
			DataDefintion data = new DataDefintion();
			data.items = List.of(Map.of("contactid", page + "1", "emailaddress", "a" + page + "@example.com"),
					Map.of("contactid", page + "2", "emailaddress", "b" + page + "@example.com"));
			data.items.forEach(row -> expected.add(row.get("contactid") + "," + row.get("emailaddress")));
			queue.put(data);
		}
		// The file is read only after the queue has finished and the descriptors are closed.
		queue.awaitTermination(false);
		csv.closeDescriptors();
		List<String> lines = Files.readAllLines(file);
		assertEquals("contactid,emailaddress", lines.get(0));
		// Rows are compared as a set, so the order of rows across pages is not checked.
		assertEquals(expected, new HashSet<String>(lines.subList(1, lines.size())));
		// One header line plus six data lines.
		assertEquals(7, lines.size());
		// A run with no failure leaves the status unset.
		assertNull(queue.getStatus().getStatus());
	}

	@Test
	void csvExportFailsOnFileItCannotOpenOrWrite(@TempDir Path dir)
	{
		Set<String> fields = Set.of("contactid");
		// The parent folder does not exist, so opening the file throws at once.
		assertThrows(UncheckedIOException.class, () -> new CSVExport(dir.resolve("missing/contacts.csv").toString()).initializeDescriptors(fields));

		CSVExport closed = new CSVExport(dir.resolve("contacts.csv").toString());
		closed.initializeDescriptors(fields);
		closed.closeDescriptors();
		CustomQueue queue = new CustomQueue(closed, 1);
		DataDefintion data = new DataDefintion();
		data.items = List.of(Map.of("contactid", "1"));
		queue.put(data);
		queue.awaitTermination(false);
		// Writing to descriptors that are already closed ends with error code 103 on the queue's
		// status.
		assertEquals(103, queue.getStatus().getErrorCode());
	}
}
