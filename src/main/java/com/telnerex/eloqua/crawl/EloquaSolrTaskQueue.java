/*
 * Turns batches of Eloqua records into Solr input documents for the inherited task queue. Each
 * document is stamped with the current push counter, and the primary key value can be copied into
 * a content-id field.
 */
package com.telnerex.eloqua.crawl;

import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;
import com.telnerex.task.SolrTaskQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.solr.common.SolrInputDocument;

public class EloquaSolrTaskQueue extends SolrTaskQueue
{
	static final Logger log = Logger.getLogger(EloquaSolrTaskQueue.class.getName());

	/**
	 * The key copy below happens only when both solrContentId and primaryKey are non-blank.
	 */
	public String solrContentId = "";
	public int    seaPushCounter = 0;
	public String primaryKey = null;

	public EloquaSolrTaskQueue(String solrUrl, String taskName) throws Exception
	{
		super(solrUrl, taskName);
	}

	protected List<SolrInputDocument> getDocuments(Object task)
	{
		List<SolrInputDocument> inputs = new ArrayList<SolrInputDocument>();
		// Any other task type yields an empty list.
		if(task instanceof DataDefintion)
		{
			DataDefintion data = (DataDefintion) task;
			if(data != null && data.items != null) 
			{
				try
				{
					boolean doOverWritePrimaryKey = !CvSolrCommonUtils.StringNullOrWhiteSpace(solrContentId) && !CvSolrCommonUtils.StringNullOrWhiteSpace(primaryKey);

					for(Map<String, String> item : data.items) 
					{
						SolrInputDocument doc = new SolrInputDocument();
						doc.addField("sea_push_counter", this.seaPushCounter);
						
						for(Map.Entry<String, String> entry: item.entrySet()) 
						{
							String key = entry.getKey();
							String value = entry.getValue();

							// Blank keys or values are dropped, so a record whose primary key
							// value is blank gets no copy.
							if(!CvSolrCommonUtils.StringNullOrWhiteSpace(key) && !CvSolrCommonUtils.StringNullOrWhiteSpace(value)) 
							{
								doc.addField(key,value);
							}
						}

						if(doOverWritePrimaryKey && doc.containsKey(this.primaryKey)) 
						{
							// For example, with primaryKey id and solrContentId contentId, a
							// record with id=42 also gets contentId=42.
							doc.addField(solrContentId, doc.getFieldValue(this.primaryKey));
						}

						inputs.add(doc);
					}
				}
				catch(Exception e)
				{
					// A failure stops the batch, but the documents built before it are still
					// returned.
					log.error("Exception while processing batch", e);
				}
			}
		}
		return inputs;
	}
}
