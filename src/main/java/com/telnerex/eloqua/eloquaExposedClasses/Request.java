package com.telnerex.eloqua.eloquaExposedClasses;

import com.telnerex.eloqua.interfaces.ICallback;
import com.telnerex.eloqua.jsonClassTemplateModels.ExportFilter;
import com.telnerex.task.ITaskQueue;

import java.util.List;

/**
 * Request object wraps up all the details that are required to perform a particular task.
 * 
 */
public class Request {

	/**
	 * companyName is the company name associated with the account
	 */
	public String companyName;

	/**
	 * userName is the user name associated with the account
	 */
	public String userName;

	/**
	 * password associated with the account.
	 */
	public String password;

	/**
	 * the table/entity name; required when creating a job, fetching the
	 * columns or getPrimaryKey.
	 */
	public String tableName;

	/**
	 * required while fetching the data, this List<String> contains names of
	 * columns that have to be fetched
	 */
	public List<String> columns;

	/**
	 * required while fetching the data, it defines the filter query for getting
	 * the data from specific objects.
	 */
	public List<ExportFilter> filter;

	/**
	 * target where the data has to be written
	 */
	public ITaskQueue taskQueue;

	/**
	 * flag that specifies the type of load - incremental or full load.
	 */
	public Boolean isIncremental;

	/**
	 * date of the last run, required for incremental loads.
	 * 
	 * yyyy-MM-dd HH:mm:ss
	 */
	public String lastRunDate;

	/**
	 * Record limit per file/ Query
	 */
	public Integer limit;

	/**
	 * Parallel threads defined by user
	 */
	public Integer parallelThreadCount;

	/**
	 * Call Back used for asynchronous calls
	 */
	public ICallback callBack;

	/**
	 * Forced Re-run of Job in case of existing Job
	 */
	public Boolean forceRestart;
}
