package com.telnerex.eloqua.crawl;

import com.telnerex.app.business.crawl.CrawlState;

/**
 * Eloqua Crawl State
 */
public class EloquaCrawlState extends CrawlState{
	
}
