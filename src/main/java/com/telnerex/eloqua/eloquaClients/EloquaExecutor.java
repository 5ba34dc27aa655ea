/*
 * Runs one export job for a request on its own thread. The constructor copies the request fields,
 * logs in through an EloquaBulkApiClient on the calling thread, and starts the thread only if the
 * login succeeds. The thread runs run, which calls start. start checks the table against the conf
 * template, builds an ExportDefinition either from the service's field list or from the conf
 * file's table definitions, and hands the export to bulk.tableExport, after which the callback
 * receives the final status. The isThisClassExecuting flag decides whether getStatus reports this
 * executor's own status or the bulk client's live stage status.
 */
package com.telnerex.eloqua.eloquaClients;

import com.telnerex.eloqua.eloquaExposedClasses.Request;
import com.telnerex.eloqua.eloquaExposedClasses.StatusResponse;
import com.telnerex.eloqua.eloquaHttpOperations.EloquaHttpResponse;
import com.telnerex.eloqua.eloquaUtilClasses.UtilityClass;
import com.telnerex.eloqua.enums.EloquaOperator;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.eloqua.interfaces.ICallback;
import com.telnerex.eloqua.jsonClassTemplateModels.ConfFileTemplate;
import com.telnerex.eloqua.jsonClassTemplateModels.ExportDefinition;
import com.telnerex.eloqua.jsonClassTemplateModels.ExportFilter;
import com.telnerex.eloqua.jsonClassTemplateModels.FieldExport;
import com.telnerex.eloqua.jsonClassTemplateModels.FieldInformation;
import com.telnerex.eloqua.jsonClassTemplateModels.TableDefinitions;
import com.telnerex.task.ITaskQueue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EloquaExecutor implements Runnable{

	private static Logger log = Logger.getLogger(EloquaExecutor.class);

	String userName;
	String password;
	String jobId; 	//id assigned to the job
	String tableName; 	//the table that need to be exported
	List<String> columns;
	List<ExportFilter> filter;
	ITaskQueue taskQueue;
	Boolean isIncremental;
	String lastRunDate;
	Integer limit;					//number of records to be returned in a page
	Integer parallelThreadCount;		//number of threads that would run
	ICallback callBack;
	/**
	 * True after login and after a finished export or stop, and false while bulk.tableExport runs.
	 * If the definition step or tableExport throws after the flag is cleared, it stays false and
	 * getStatus keeps delegating to the bulk client.
	 */
	volatile boolean isThisClassExecuting = false;
	ConfFileTemplate confFileTemplate;
	EloquaBulkApiClient bulk;
	/**
	 * Stays null when the login fails, because no thread is created.
	 */
	Thread t;
	volatile int errorCode;
	volatile String msg = "";
	volatile Status status;

	/**
	 * The login runs synchronously in the caller's thread; only the export work runs on the new
	 * thread.
	 */
	public EloquaExecutor(String jobId, Request req, ConfFileTemplate confFileTemplate){

		this.jobId = jobId;
		this.userName = req.userName;
		this.password = req.password;
		this.tableName = req.tableName;
		this.columns = req.columns;
		this.filter = req.filter;
		this.taskQueue = req.taskQueue;
		this.isIncremental = req.isIncremental;
		this.lastRunDate = req.lastRunDate;
		this.limit = req.limit;
		this.parallelThreadCount = req.parallelThreadCount;
		this.confFileTemplate = confFileTemplate;
		this.callBack = req.callBack;

		bulk = new EloquaBulkApiClient(req.companyName, req.userName, req.password, UtilityClass.getLoginUrl());

		try{
			log.debug("Login Check initiated");
			// 2.0 replaces the {version} placeholder in the bulk API URL that the login reply
			// provides.
			bulk.eloquaLogin("2.0");
			setStatus(Status.RUNNING, 0, "Login processed for username "+req.userName);
			// Set before the thread starts so getStatus reads this executor's RUNNING status from
			// the start.
			isThisClassExecuting = true;
			log.debug("Starting new thread");
			t = new Thread(this);
			t.start();
		} catch (StatusResponse e) {
			log.error(e.getMsg());
			setStatus(e.getStatus(), e.getErrorCode(),e.getMsg());
		}

	}

	/**
	 * Returns null when there are no definitions or no table name. The table match ignores case,
	 * field keys are lowercased into allFields, and only tables listed in activities produce a
	 * definition; any other table throws code 333.
	 */
	private ExportDefinition createExportFromConfFile(List<TableDefinitions> tableDefinitions, String tableName, List<String> columns,
			List<ExportFilter> filter, boolean isIncremental, String lastRunDate, EloquaBulkApiClient bulk) throws StatusResponse {

		if(tableDefinitions == null || tableDefinitions.isEmpty() || tableName == null || tableName.isEmpty()){
			return null;
		}

		ExportDefinition expDef = new ExportDefinition();

		TableDefinitions temp = null;
		for(TableDefinitions table: tableDefinitions){
			if(table.tableName.equalsIgnoreCase(tableName)){
				temp = table;
				break;
			}
		}


		if(temp == null){
			log.debug("Table does not exist in config file");
			throw new StatusResponse(Status.FAILED, 333, "Table not listed in conf file");
		}


		Map<String, String> allFields = new HashMap<String, String>();
		for(String field: temp.fields.keySet()){
			allFields.put(field.toLowerCase(), temp.fields.get(field));
		}

		log.debug("creating export field and filter");
		expDef.fields = createFields(columns, allFields);
		expDef.filter = createFilter(filter, allFields);

		// For table T with no user filter the result is '{{Activity.Type}}'='T'; with a user
		// filter the type condition is appended after AND. T uses the casing from the config
		// entry, not from the request.
		if(confFileTemplate.activities.contains(tableName.toLowerCase())){
			//applying filter to fetch specific table
			log.debug("applying filter to fetch specific activity");
			if(expDef.filter == null){
				expDef.filter = "'{{Activity.Type}}'='"+temp.tableName+"'";
			}else{
				expDef.filter = expDef.filter + " AND " + "'{{Activity.Type}}'='"+temp.tableName+"'";
			}
			//check incremental flag
			if(isIncremental){
				log.debug("isincremental flag is enabled, attaching incremental filter in export definition");
				//check dateformat
				if(!UtilityClass.isValidDateFormat(lastRunDate, "yyyy-MM-dd HH:mm:ss")){
					log.debug("lastRunDate is not in valid format");
					throw new StatusResponse(Status.FAILED, 88,"EloquaExecutor - createExportFromConfFile() - Invalid Date time");
				}
				expDef.filter = expDef.filter+" AND " + "'{{Activity.CreatedAt}}'"+" > '"+ lastRunDate+"'";
			}
			expDef.name = "SampleExport";
			return expDef;
		}
		throw new StatusResponse(Status.FAILED, 333,"EloquaExecutor - createExportFromConfFile() - Unable to create Export Defintion filter, Specified table doesn't exist in conf file");

	}


	/**
	 * Lowercases the first character, so Contacts becomes contacts, and then GETs <table>/fields.
	 * Each cleaned field name maps to its statement in a LinkedHashMap, which keeps the service's
	 * order for the all-fields case. Returns null for an empty table name.
	 */
	public ExportDefinition createExportFromEndPoint(String tableName, List<String> columns,
			List<ExportFilter> filter, boolean isIncremental, String lastRunDate, EloquaBulkApiClient bulk) throws StatusResponse {

		ExportDefinition expDef = null;
		if(tableName!=null && !tableName.isEmpty())
		{
			tableName = (tableName.substring(0, 1).toLowerCase() + tableName
					.substring(1));
			expDef = new ExportDefinition();
			FieldExport fieldExport;
			log.debug("Requesting fields from endpoints");
			EloquaHttpResponse response = bulk.EloquaHttpGetRequest(tableName + "/fields");
			fieldExport = bulk.getGsonInstance().fromJson(response.body, FieldExport.class);
			log.debug("Loading fields into internal data structures");

			Map<String, String> allFields = new LinkedHashMap<String, String>();
			for (FieldInformation tuples : fieldExport.items) {

				allFields.put(UtilityClass.getCleanFieldName(tuples.name), tuples.statement);
			}


			log.debug("Adding the id field");
			String tableIdKey = UtilityClass.getTableIdDisplayName(tableName);
			String tableIdValue = UtilityClass.getTableIdInternalName(tableName);
			// The id field is added only if the service's list lacks it, so an existing entry is
			// never overwritten.
			if (!allFields.containsKey(tableIdKey)) {
				allFields.put(tableIdKey, tableIdValue);
			}

			log.debug("creating export field and filter");
			expDef.fields = createFields(columns, allFields);
			expDef.filter = createFilter(filter, allFields);

			//check incremental flag
			if(isIncremental){
				log.debug("isincremental flag is enabled, attaching incremental filter in export definition");
				//check dateformat
				if(!UtilityClass.isValidDateFormat(lastRunDate, "yyyy-MM-dd HH:mm:ss")){
					log.debug("lastRunDate is not in valid format");
					throw new StatusResponse(Status.FAILED, 88,"EloquaExecutor - createExportFromEndPoint() - Invalid Date time");
				}
				// Only accounts and contacts get the DateModified filter, with or without a user
				// filter. Other tables export without an incremental condition.
				if(expDef.filter == null || expDef.filter.isEmpty()){
					if(tableName.equalsIgnoreCase("accounts") || tableName.equalsIgnoreCase("contacts")){
						expDef.filter = "'" + allFields.get(UtilityClass.getCleanFieldName("DateModified")) + "'" +" > '"+ lastRunDate+"'";
					}
				}else if(tableName.equalsIgnoreCase("accounts") || tableName.equalsIgnoreCase("contacts")){
					expDef.filter = expDef.filter+" AND " +"'"+allFields.get(UtilityClass.getCleanFieldName("DateModified"))+"'"+" > '"+ lastRunDate+"'";
				}
			}
			expDef.name = "SampleExport";
		}
		return expDef;
	}




	/**
	 * Fewer than 100 fields are allowed: 99 passes and 100 throws 335. Requested columns are
	 * cleaned and kept in request order, duplicates collapse to one key, and an unknown column
	 * throws 332. Without columns, the allFields map itself is returned.
	 */
	private Map<String, String> createFields(List<String> columns,
			Map<String, String> allFields) throws StatusResponse {
		Map<String, String> fields;
		if (columns != null && !columns.isEmpty()){
			if(columns.size() >= 100){
				throw new StatusResponse(Status.FAILED, 335, "Too many fields - the number of fields should be less than 100");
			}
			 fields = new LinkedHashMap<String,String>();
			for(String column : columns)
			{
				column = UtilityClass.getCleanFieldName(column);
				if(allFields.containsKey(column)){
					fields.put(column, allFields.get(column));
				}
				else{
					throw new StatusResponse(Status.FAILED, 332, "EloquaExecutor - createFields() - Invalid Column Name ( "+column+" )");
				}
			}
		}
		else{
			if(allFields.size() >= 100){
				throw new StatusResponse(Status.FAILED, 335, "Too many fields - the number of fields should be less than 100");
			}
			fields = allFields;
		}
		return fields;
	}




	/**
	 * Each entry becomes 'statement' op 'value' joined by AND; for example, two entries give 'a' =
	 * '1' AND 'b' > '2' once the trailing AND is cut. The loop rewrites fieldName in the caller's
	 * list to the cleaned name. An empty or null list yields null.
	 */
	private String createFilter(List<ExportFilter> filter,
			Map<String, String> allFields) throws StatusResponse {
		String stringFilter;
		if (filter != null && !filter.isEmpty()) {
			stringFilter = "";
			for(ExportFilter temp : filter)
			{
				temp.fieldName = UtilityClass.getCleanFieldName(temp.fieldName);
				if(allFields.containsKey(temp.fieldName))
				{
					//for field name
					stringFilter = stringFilter+ "'" + allFields.get(temp.fieldName) + "'";
					//added operator
					String s = operatorConvert(temp.operator);
					// Null covers both a missing operator and an unlisted one, and both fail the
					// job with code 5.
					if(s == null){
						throw new StatusResponse(Status.FAILED, 5, "EloquaExecutor - createFilter() - invalid Operator");
					}
					stringFilter = stringFilter +" " + s + " ";
					stringFilter = stringFilter+"'"+temp.value+"'"+" AND ";

				}else{
					throw new StatusResponse(Status.FAILED, 332,"EloquaExecutor - createFilter() - Invalid Column Exception");
				}
			}
			stringFilter = (stringFilter.length()>0) ? stringFilter
					.substring(0, (stringFilter.length() - " AND ".length()))
					: "";
		}else{
			stringFilter = null;
		}
		return stringFilter;
	}
	/**
	 * While the bulk client is running the export, its stage status is more current than this
	 * executor's, so the call is delegated to it.
	 */
	public StatusResponse getStatus(){
		if(isThisClassExecuting){
			return new StatusResponse(this.status, this.errorCode, this.msg);
		}else{
			return bulk.getStatus();
		}
	}
	private String operatorConvert(EloquaOperator operator) {
		if(operator == null){
			return null;
		}else if(operator == EloquaOperator.EQUAL){
			return "=";
		}else if(operator == EloquaOperator.GREATER){
			return ">";
		}else if(operator == EloquaOperator.LESS){
			return "<";
		}else if(operator == EloquaOperator.GREATEREQUALS){
			return ">=";
		}else if(operator == EloquaOperator.LESSEQUALS){
			return "<=";
		}else if(operator == EloquaOperator.NOTEQUAL){
			return "!=";
		}
		return null;
	}

	/**
	 * Resets the status to RUNNING, then start leaves the final status for the callback; start
	 * catches its own exceptions, so the callback is still reached when the job fails.
	 */
	@Override
	public void run() {
		status = Status.RUNNING;
		errorCode = 0;
		msg = "Job is Running";
		start();
		if(callBack != null){
			callBack.methodToCallBack(jobId, status);
		}
	}

	private void setStatus(Status status, int errorCode, String msg){
		this.status = status;
		this.errorCode = errorCode;
		this.msg = msg;
	}
	/**
	 * allTables decides whether the job may run at all (code 333), and tablesFromEndPoints then
	 * picks between the field list from the service and the conf file definition.
	 */
	public void start(){
		// With no table name the job fails with code 13, which the callback reports.
		if(tableName == null || tableName.isEmpty()){
			setStatus(Status.FAILED, 13, "Table Name Not Specified");
			return;
		}
		try{
			if(!confFileTemplate.allTables.contains(tableName.toLowerCase())){
				log.warn("Table doesn't exist. Value : "+tableName);
				throw new StatusResponse(Status.FAILED, 333, "Table doesn't exist");
			}
			ExportDefinition expDef = null;

			if(confFileTemplate.tablesFromEndPoints.contains(tableName.toLowerCase())){
				//create export from end points
				log.info("creating export from end points");
				expDef = this.createExportFromEndPoint(tableName, columns, filter, isIncremental, lastRunDate, bulk);
			}else{
				//create export definition from config file
				log.info("creating export from config file");
				expDef = createExportFromConfFile(confFileTemplate.tableDefinitions, tableName, columns, filter, isIncremental, lastRunDate, bulk);
			}

			// Cleared before the export so status queries report the bulk client's stages as they
			// happen.
			this.isThisClassExecuting = false;
			//entry of activity as tablename
			if(confFileTemplate.activities.contains(this.tableName.toLowerCase())){
				log.info("the specified table name is an activity table");
				this.tableName = "activities";
			}

			//polls the end points
			log.info("starting export");
			bulk.tableExport(expDef, this.tableName, this.limit, this.taskQueue, this.parallelThreadCount);
			// Restored only after a successful export, so the SUCCESS status below is what
			// getStatus returns.
			this.isThisClassExecuting = true;
			setStatus(Status.SUCCESS, 0, "Job Completed Successfully");
		}catch(StatusResponse e){
			log.error(e.getMessage());
			setStatus(e.getStatus(), e.getErrorCode(), e.getMsg());
		}catch(Exception e){
			// Any other exception is turned into FAILED with code 1 so the job still ends with a
			// status for the callback.
			log.error("Job crashed because of unknown exception. Exception details: "+e.getMessage());
			 setStatus(Status.FAILED, 1, "Job crashed because of unknown exception. Exception details: "+e.getMessage());
		}
	}	//end of start method


	/**
	 * Marks the job STOPPED and routes getStatus back to this executor. An executor whose login
	 * failed has no thread to stop.
	 */
	public void stop(){
		if(t != null)
			t.stop();
		setStatus(Status.STOPPED,0, "Job Stopped");
		this.isThisClassExecuting = true;
	}
} //end class
