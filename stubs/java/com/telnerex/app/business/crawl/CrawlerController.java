/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.solr.datasource.OperationType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** What the host asks of a crawler plug-in, and the job bookkeeping it gives the plug-in. */
public abstract class CrawlerController
{
	protected final JobStateManager jobStateMgr = new JobStateManager();
	protected Object historyRecorder;
	protected Properties config = new Properties();

	/** Job states by id; safe to read while another thread adds. */
	public static class JobStateManager
	{
		private final Map<CrawlId, CrawlState> states = new ConcurrentHashMap<CrawlId, CrawlState>();

		public void add(CrawlState state)
		{
			states.put(state.getId(), state);
		}

		public CrawlState get(CrawlId id)
		{
			return states.get(id);
		}

		public Collection<CrawlState> getJobStates()
		{
			return states.values();
		}
	}

	/** A defined job's state, as the host reports it. */
	public CrawlState getJobState(CrawlId id)
	{
		return jobStateMgr.get(id);
	}

	/** The stand-in host never closes a collection. */
	protected void assureNotClosing(String collection) throws CvException
	{
	}

	protected void assureJobNotRunning(CrawlState state) throws CvException
	{
		CrawlStatus.JobState s = state.getStatus().getState();
		if (s == CrawlStatus.JobState.STARTING || s == CrawlStatus.JobState.RUNNING
				|| s == CrawlStatus.JobState.SYNCING || s == CrawlStatus.JobState.STOPPING)
			throw new CvException(231, "Job " + state.getId() + " is " + s);
	}

	/** The stand-in host keeps one datasource object per job, so there is nothing to reload. */
	protected void refreshDatasource(CrawlState state, CollectionManager cm)
	{
	}

	public abstract void abortJob(CrawlId id) throws Exception;

	public abstract boolean CustomModification(DataSource ds, String coreName, CrawlerManager cm, OperationType operation) throws Exception;

	public abstract CrawlId defineJob(DataSource ds) throws Exception;

	public abstract DataSourceFactory getDataSourceFactory();

	public abstract void reset(String collection, DataSourceId id) throws Exception;

	public abstract void resetAll(String collection) throws Exception;

	public abstract void startJob(CrawlId id) throws Exception;

	public abstract void startJob(CrawlId id, RequestParams params) throws Exception;

	public abstract void stopJob(CrawlId id) throws Exception;

	public abstract List<ErrorObj> Validate(String coreName, Map<String, Object> input) throws Exception;
}
