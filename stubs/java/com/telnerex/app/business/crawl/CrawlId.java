/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl;

/** A crawl job's id; prints as its number. */
public record CrawlId(long id)
{
	@Override
	public String toString()
	{
		return String.valueOf(id);
	}
}
