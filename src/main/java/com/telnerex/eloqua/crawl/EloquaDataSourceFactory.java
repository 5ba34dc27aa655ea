/*
 * Registers EloquaDataSource as the class for the eloqua type name in the inherited impls map, so
 * creation in the base factory can use it; create itself only delegates to the base.
 */
package com.telnerex.eloqua.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class EloquaDataSourceFactory  extends DataSourceFactory{
	
	private static final long serialVersionUID = 1L;
	public EloquaDataSourceFactory(CrawlerController cc) {
		super(cc);
		impls.put(DataSource.Type.eloqua.toString(), EloquaDataSource.class);
	}


	@Override
	public DataSource create(Map<String, Object> m, String collection) throws Exception {
		return super.create(m, collection);
	}
}
