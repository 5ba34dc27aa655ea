/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.solr.datasource;

import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;
import org.apache.solr.core.CoreContainer;

/** Adds fields to a core's managed schema through Solr's schema API. */
public class SchemaFields
{
	private final CoreContainer container;
	private final String coreName;

	public SchemaFields(Properties config, CoreContainer container, String coreName)
	{
		this.container = container;
		this.coreName = coreName;
	}

	public ErrorObj performSchemaFieldOperBulk(List<CvSchemaField> fields)
	{
		List<SchemaRequest.Update> updates = new ArrayList<SchemaRequest.Update>();
		for (CvSchemaField field : fields)
		{
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("name", field.name);
			attributes.put("type", field.type);
			attributes.put("stored", true);
			updates.add(new SchemaRequest.AddField(attributes));
		}
		try
		{
			SchemaResponse.UpdateResponse response = new SchemaRequest.MultiUpdate(updates).process(new EmbeddedSolrServer(container, coreName));
			Object errors = response.getResponse().get("errors");
			return errors == null ? new ErrorObj(0, "") : new ErrorObj(1, errors.toString());
		}
		catch (Exception e)
		{
			return new ErrorObj(1, e.getMessage());
		}
	}
}
