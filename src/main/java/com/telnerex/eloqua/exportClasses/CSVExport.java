/*
 * Appends DataDefintion items to a CSV file with comma separators. initializeDescriptors must run
 * first: it stores the field set, opens the file in append mode, and writes a header row only when
 * the file did not exist yet, so repeated runs add rows under one header. Export then writes one
 * record per item map, taking values in the field set's iteration order, and closeDescriptors
 * closes the writer.
 */
package com.telnerex.eloqua.exportClasses;

import com.telnerex.eloqua.interfaces.IExport;
import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;
import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;

public class CSVExport implements IExport
{
	String        fileName;
	CsvWriter     csvOutput;
	boolean	      alreadyExists;
	Set<String>	fields;

	public CSVExport(String fileName)
	{
		this.fileName = fileName;
	}

	@Override
	public void closeDescriptors()
	{
		csvOutput.close();
	}

	@Override
	public synchronized void Export(DataDefintion data)
	{
		if (data == null)
			return;
		
		try
		{
			for (Map<String, String> map : data.items)
			{
				for ( String field : fields)
					csvOutput.write(map.get(field));

				csvOutput.endRecord();
			}
		}
		catch (IOException e)
		{
			// Wrapped unchecked because IExport's methods declare no checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void initializeDescriptors(Set<String> fields)
	{
		if (fields == null)
			return;
		
		try
		{
			this.fields = fields;
			alreadyExists = new File(fileName).exists();
			csvOutput = new CsvWriter(new FileWriter(fileName, true), ',');
			if (!alreadyExists)
			{
				for (String s : fields)
					csvOutput.write(s);

				csvOutput.endRecord();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
