/*
 * Eloqua data source keeping connection, table, column and primary-key settings as properties
 * under the key constants, and building the job name key that addresses its job in Manager.
 * Timestamps work in two steps: updateCurrentStartTime records the start, and updateSuccessTime
 * copies it into the last-success property that getLastRunDate returns.
 */
package com.telnerex.eloqua.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CvSolrCommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EloquaDataSource extends DataSource{

	private static final long serialVersionUID = 1L;
	public static final String COMPANY_NAME ="companyname";
	public static final String PRIMARY_KEY ="primary_key";
	public static final String TABLE_NAME ="tablename";
	public static final String COLUMNS ="columns";
	public static final String LAST_RUN_DATE ="lastRunDate";
	public static final String ALWAYS_INCREMENTAL = "always_incremental";
	public static final String LAST_SUCCESS_CRAWL_TIME = "lastSuccessCrawl";
	public static final String CURRENT_CRAWL_TIME_TEMP = "lastCrawlTimeTemp";
	
	protected EloquaDataSource()
	{
		super();		
	}
	
	public EloquaDataSource(String crawlerType, String collection) {
		super(DataSource.Type.eloqua.toString(), crawlerType, collection);
		// The push counter starts at 1 for each new data source.
		this.setProperty("sea_push_counter", 1);
	}
	
	/**
	 * Current time in the "EST" zone at second precision, pattern yyyy-MM-dd HH:mm:ss.
	 */
	public String eloquaDateTimeStamp() {
		
		SimpleDateFormat formatEST = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatEST.setTimeZone(TimeZone.getTimeZone("EST"));
		return formatEST.format(new Date());
	}
	
	/**
	 * Id 42 with display name "My Feed" gives "eloqua__42_My-Feed"; a blank name gives
	 * "eloqua__42_". Only spaces are replaced.
	 */
	public String getJobNameKey()
	{
		String dsId = this.getId().toString();
		String dsName = this.getDisplayName();
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(dsName))
			dsName = "";
		else
			dsName = dsName.replace(' ', '-');
		return String.format("eloqua__%s_%s",dsId,dsName);
	}
	
	public String getLastRunDate(){
		return getString(LAST_SUCCESS_CRAWL_TIME);
	}
	public void updateCurrentStartTime(){
		this.setProperty(CURRENT_CRAWL_TIME_TEMP,eloquaDateTimeStamp());
	}
	
	public void updateSuccessTime(){
		this.setProperty(LAST_SUCCESS_CRAWL_TIME, this.getProperty(CURRENT_CRAWL_TIME_TEMP));
	}
}
