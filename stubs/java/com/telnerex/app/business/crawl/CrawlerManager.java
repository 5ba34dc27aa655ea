/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl;

/** The host's crawler manager, handed to CustomModification; the plug-in calls nothing on it. */
public interface CrawlerManager
{
}
