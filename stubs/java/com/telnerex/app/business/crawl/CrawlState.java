/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;

import java.util.concurrent.atomic.AtomicLong;

/** One defined crawl job: its id, datasource and status. */
public class CrawlState
{
	private static final AtomicLong nextId = new AtomicLong();
	private CrawlId id;
	private DataSource dataSource;
	private CrawlStatus status;

	public void init(DataSource ds, Object historyRecorder)
	{
		this.id = new CrawlId(nextId.incrementAndGet());
		this.dataSource = ds;
		this.status = new CrawlStatus();
	}

	public CrawlId getId()
	{
		return id;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public CrawlStatus getStatus()
	{
		return status;
	}
}
