/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A crawl job's state, counters, error code and message. */
public class CrawlStatus
{
	public enum JobState
	{
		IDLE, STARTING, RUNNING, SYNCING, STOPPING, STOPPED, FINISHED, EXCEPTION, UNKNOWN
	}

	public enum Counter
	{
		New, Found
	}

	private volatile JobState state = JobState.IDLE;
	private volatile int errorCode;
	private volatile String message;
	private final Map<Counter, Long> counters = new ConcurrentHashMap<Counter, Long>();

	public JobState getState()
	{
		return state;
	}

	public void setState(JobState state)
	{
		this.state = state;
	}

	public void starting()
	{
		state = JobState.STARTING;
	}

	public void running()
	{
		state = JobState.RUNNING;
	}

	/** Records the state the plug-in reports for its datasource. */
	public void statusPoll(JobState state, DataSource ds)
	{
		this.state = state;
	}

	public long getCounter(Counter counter)
	{
		return counters.getOrDefault(counter, 0L);
	}

	public void setCounter(Counter counter, long value)
	{
		counters.put(counter, value);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
