/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.task;

import com.telnerex.solr.datasource.CoreCollections;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

/** Indexes each task's documents into a core of the host's embedded Solr, then commits on Dispose. */
public abstract class SolrTaskQueue implements ITaskQueue
{
	private static final Logger log = Logger.getLogger(SolrTaskQueue.class);
	private final EmbeddedSolrServer server;
	private final String taskName;
	private final ModifiableSolrParams params = new ModifiableSolrParams();
	private int errorCode;
	private String errorMessage;

	/** solrUrl is the core's name. */
	public SolrTaskQueue(String solrUrl, String taskName) throws Exception
	{
		this.server = new EmbeddedSolrServer(CoreCollections.getSharedContainer(), solrUrl);
		this.taskName = taskName;
	}

	protected abstract List<SolrInputDocument> getDocuments(Object task);

	public void addSolrParams(Map<String, String> solrParams)
	{
		solrParams.forEach(params::set);
	}

	@Override
	public void CustomInitialize(Set<String> fields)
	{
		log.info("Task queue " + taskName + " takes fields " + fields);
	}

	public void EnableMonitor(int seconds)
	{
		log.info("Task queue " + taskName + " monitor every " + seconds + " s");
	}

	@Override
	public void EnqueueTask(Object task)
	{
		try
		{
			List<SolrInputDocument> docs = getDocuments(task);
			if (docs.isEmpty())
				return;
			UpdateRequest request = new UpdateRequest();
			request.setParams(new ModifiableSolrParams(params));
			request.add(docs);
			request.process(server);
		}
		catch (Exception e)
		{
			log.error("Indexing failed in task queue " + taskName, e);
			errorCode = 1;
			errorMessage = e.getMessage();
		}
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public void Dispose() throws Exception
	{
		server.commit();
	}
}
