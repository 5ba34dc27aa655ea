/*
 * Holds one batch of results: counts and offsets kept as strings, a hasMore flag, and items as
 * field-name-to-value maps, which CSVExport writes as rows.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

import java.util.List;
import java.util.Map;

public class DataDefintion
{
	public String	 totalResults;
	public String	 limit;
	public String	 offset;
	public String	 count;
	public boolean	 hasMore;
	public List<Map<String, String>>  items;

	public DataDefintion()
	{
	}

	@Override
	public String toString()
	{
		return "totalResults: " + totalResults + "\n limit: " + limit + "\n offset: " + offset + "\n count: " + count + "\n hasMore: " + hasMore + "\n items: " + items;
	}
}
