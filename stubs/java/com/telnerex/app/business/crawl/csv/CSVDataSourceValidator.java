/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.common.CvSchemaField;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.solr.schema.IndexSchema;

/** Maps a column's type word to a Solr field type of the core's schema. */
public class CSVDataSourceValidator
{
	/** Type words in any case, as sources name them, to the shipped schema's field types. */
	public static Map<String, String> getcustomToSolrFieldMapFromAssumedDatatype()
	{
		Map<String, String> map = new TreeMap<String, String>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
		for (String type : new String[] { "string", "text", "largetext" })
			map.put(type, "text_general");
		map.put("emailaddress", "string");
		map.put("number", "pdouble");
		map.put("integer", "pint");
		map.put("date", "pdate");
		return map;
	}

	/** The assumed types, and each field type name the schema holds to itself. */
	public static Map<String, String> getcustomToSolrFieldMap(IndexSchema schema)
	{
		Map<String, String> map = getcustomToSolrFieldMapFromAssumedDatatype();
		for (String type : schema.getFieldTypes().keySet())
			map.put(type, type);
		return map;
	}

	public static CvSchemaField getSchemaField(String name, String type, Map<String, String> customToSolrFieldMap, String defaultType)
	{
		String solrType = customToSolrFieldMap.get(type);
		return new CvSchemaField(name, solrType != null ? solrType : defaultType);
	}
}
