/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.solr.datasource.CoreCollections;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;

/** Document counts of a core; the stand-in host holds one datasource per core. */
public class DSStatusResource
{
	public static long getDSCount(String core, DataSourceId dsId, boolean flag, String fq) throws Exception
	{
		return getCoreCount(core, fq);
	}

	public static long getCoreCount(String core, String fq) throws Exception
	{
		SolrQuery query = new SolrQuery("*:*").setRows(0);
		if (fq != null)
			query.addFilterQuery(fq);
		return new EmbeddedSolrServer(CoreCollections.getSharedContainer(), core).query(query).getResults().getNumFound();
	}
}
