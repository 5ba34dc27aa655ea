/*
 * Runs a bulk data export against a remote REST service and reports its progress. eloquaLogin
 * checks the credentials with GET /id and then resets the inherited baseUri to the bulk API
 * address, so it has to run before tableExport. tableExport works through four stages in order: it
 * POSTs an export definition, POSTs a sync that points at that definition, polls the sync until it
 * finishes, and then pages through the synced data, handing each page to an ITaskQueue. At every
 * stage setStatus updates the shared volatile status/errorCode/msg triple, and getStatus reads it
 * from other threads. Every failure records FAILED with a stage code (331 login, 103 export/data,
 * 334 sync, 1 input/JSON) before it throws StatusResponse.
 */
package com.telnerex.eloqua.eloquaClients;

import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.eloqua.eloquaExposedClasses.StatusResponse;
import com.telnerex.eloqua.eloquaHttpOperations.EloquaHttpResponse;
import com.telnerex.eloqua.eloquaLoginInfo.EloquaLoginResponse;
import com.telnerex.eloqua.eloquaUtilClasses.UtilityClass;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;
import com.telnerex.eloqua.jsonClassTemplateModels.ExportDefinition;
import com.telnerex.eloqua.jsonClassTemplateModels.SyncDefinition;
import com.telnerex.eloqua.jsonClassTemplateModels.SyncStatusType;
import com.telnerex.task.ITaskQueue;

import java.util.Set;

import org.apache.log4j.Logger;

public class EloquaBulkApiClient extends EloquaBaseClient {

	private static Logger log = Logger.getLogger(EloquaBulkApiClient.class);

	/**
	 * Written only through setStatus and read through getStatus; volatile so a thread watching the
	 * job sees the latest stage without locking.
	 */
	volatile Status status;
	volatile int errorCode;
	volatile String msg;
	/**
	 * Cleared only after tableExport has fetched every page.
	 */
	boolean isThisClass = true;

	public EloquaBulkApiClient(String companyName, String userName,
			String password, String uri) {
		super(companyName, userName, password, uri);
	}

	/**
	 * Each of the three failure paths records FAILED before it throws, so getStatus reports the
	 * same failure that the exception carries.
	 */
	public EloquaLoginResponse eloquaLogin(String bulkApiVersion) throws StatusResponse {
		log.debug("Hitting the endpoint to verify login");


		EloquaHttpResponse response = this.EloquaHttpGetRequest("/id");
		if (response.exception != null) {
			log.info("Failed in EloquaBulkApiClient:eloquaLogin() " +
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);

			setStatus(Status.FAILED, 331, "Failed in EloquaBulkApiClient:eloquaLogin() " +
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			throw new StatusResponse(this.status,this.errorCode,this.msg);
		}

		// A reply that arrives without a transport exception can still be a rejection, so the body
		// is normalised with getCleanFieldName and then compared to notauthenticated.
		if("notauthenticated".equalsIgnoreCase(UtilityClass.getCleanFieldName(response.body)))
		{
			log.info("Failed in EloquaBulkApiClient:eloquaLogin() " +
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);

			setStatus(Status.FAILED, 331, "Failed in EloquaBulkApiClient:eloquaLogin() " +
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			throw new StatusResponse(this.status, this.errorCode, this.msg);
		}

		EloquaLoginResponse login = null;

		try{
			login = getGsonInstance().fromJson(response.body, EloquaLoginResponse.class);
		}catch(Exception e){
			log.info("Invalid Json. Failed in EloquaBulkApiClient:eloquaLogin()");
			setStatus(Status.FAILED, 1,
					("Invalid Json. Failed in EloquaBulkApiClient:eloquaLogin(),  " + e.getMessage()));
			throw new StatusResponse(this.status,this.errorCode,this.msg);
		}
		log.debug("replacing with bulk api version");
		// For example, a bulk URL ending in /api/bulk/{version} with version 2.0 becomes
		// /api/bulk/2.0, and later relative paths such as syncs are requested against it.
		baseUri = replaceVersionParameter(login.urls.apis.rest.bulk, bulkApiVersion);
		return login;
	}

	/**
	 * Builds the page URL from the synced instance, e.g. offset 2000 and limit 1000 give
	 * <syncedInstanceUri>/Data?offset=2000&limit=1000. Only transport exceptions are checked, and
	 * the body is parsed as it comes.
	 */
	private DataDefintion getData(SyncDefinition syncResponse,int limit,
			long offset) throws StatusResponse {
		log.debug("In getData");
		EloquaHttpResponse response = this.EloquaHttpGetRequest(
				syncResponse.syncedInstanceUri + "/Data" + "?" + "offset="
						+ offset + "&" + "limit=" + limit);

		if(response.exception!=null){
			log.info("Failed in EloquaBulkApiClient:getData()"+
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			setStatus(Status.FAILED, 103, "Failed in EloquaBulkApiClient:getData()"+
					"| Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			throw new StatusResponse(this.status,this.errorCode,this.msg);
		}
		return getGsonInstance().fromJson(response.body, DataDefintion.class);
	}
	/**
	 * Returns a new StatusResponse built from the current triple on each call.
	 */
	public StatusResponse getStatus(){
		return new StatusResponse(this.status, this.errorCode, this.msg);
	}

	/**
	 * Fetches <uri>/logs for diagnosis only; its own exceptions are logged and swallowed so the
	 * caller can still throw the sync error.
	 */
	private void printSyncLogs(String uri){
		try {
			EloquaHttpResponse errorLogs = this.EloquaHttpGetRequest(uri
					+ "/logs");
			log.info("Sync error logs : " + errorLogs);
		} catch (Exception e2) {
			log.error("Sync error", e2);
		}
	}

	/**
	 * Substitutes every literal {version} placeholder; a URL without the placeholder comes back
	 * unchanged.
	 */
	private String replaceVersionParameter(String restBulkUri, String bulkApiVersion){
		return restBulkUri.replace("{version}", bulkApiVersion);
	}

	private void setStatus(Status status, int errorCode, String msg){
		this.status = status;
		this.errorCode = errorCode;
		this.msg = msg;
	}


	/**
	 * Waits 30 seconds before each GET, so even a sync that has already finished takes at least 30
	 * seconds. success and warning leave the loop through break, error ends it through the while
	 * condition, and any other status repeats the wait and the request.
	 */
	private SyncDefinition syncPoll(SyncDefinition syncResponse) throws StatusResponse{
		log.info("SyncPoll started");
		EloquaHttpResponse response;
		do {
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends polling as a sync failure with code 334.
				setStatus(Status.FAILED, 334, e.getMessage());
				throw new StatusResponse(this.status,this.errorCode, e.getMessage());
			}

			// Each pass replaces syncResponse with the newly parsed reply, so the next request
			// uses the uri from the latest response.
			response = this.EloquaHttpGetRequest(syncResponse.uri);

			if(response.exception!=null){
				log.info("Failed in EloquaBulkApiClient:tableExportSync()"+
						"Http StatusCode: "+response.statusCode +
						"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
				setStatus(Status.FAILED, 334, "Failed in EloquaBulkApiClient:tableExportSync()"+
						"Http StatusCode: "+response.statusCode +
						"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
				throw new StatusResponse(this.status,this.errorCode,this.msg);
			}

			log.debug("Sync -->" + response);
			syncResponse = getGsonInstance().fromJson(response.body,SyncDefinition.class);
			setStatus(Status.SYNCPOLL, 0, "Sync Poll: "+syncResponse.status);

			if (syncResponse.status == SyncStatusType.success
					|| syncResponse.status == SyncStatusType.warning) {
				log.info("Sync Completed");
				setStatus(Status.SYNCPOLL, 0, "Sync Poll: "+syncResponse.status);
				break;
			}

		} while (syncResponse.status != SyncStatusType.error);

		// Only error reaches here with a failure; success and warning skip this block and return
		// the final sync state.
		if (syncResponse.status == SyncStatusType.error) {
			log.warn("Sync Error occured. Request:[" + syncResponse.uri + "]."
					+ "Response : " + response);
			setStatus(Status.FAILED, 334, "Sync Poll: "+syncResponse.status);
			printSyncLogs(syncResponse.uri);
			throw new StatusResponse(this.status, this.errorCode, this.msg);
		}
		return syncResponse;
	}


	/**
	 * Defaults apply when values are null or 0: limit becomes 1000 and parallelThreadCount becomes
	 * 2. The queue is disposed in finally whether the export succeeds or fails.
	 */
	public void tableExport(ExportDefinition export, String tableName, Integer limit,
			ITaskQueue taskQueue, Integer parallelThreadCount) throws StatusResponse {
		try{
			log.info("In table Export - intiitalizing parallelThreadCount, limit if not already set");
			if(parallelThreadCount == null || parallelThreadCount == 0){
				parallelThreadCount = 2;	//default thread count is 2
			}
			// Checked before any network call so a job without a target makes no request to the
			// service.
			if(taskQueue == null){
				setStatus(Status.FAILED, 1, "Target not defined");
				throw new StatusResponse(Status.FAILED, 1,"Target not defined");
			}
			if(limit == null || limit == 0){
				limit = 1000;
			}

			setStatus(Status.EXPORT, 0, "Sending Export Definition to Eloqua");
			log.debug("sending the export definition to end point");
			ExportDefinition expDef = tableExportDefinition(export, tableName);


			setStatus(Status.EXPORT, 0, "Export Definition in Eloqua Created");

			setStatus(Status.SYNC,0,"Creating Sync Request");
			log.debug("creating sync definition");
			SyncDefinition sync = new SyncDefinition();
			// The sync points at the uri the service returned for the new export definition, which
			// ties the sync to that export.
			sync.syncedInstanceUri = expDef.uri;

			log.debug("sending sync definition to end point");
			SyncDefinition syncResponse = tableExportSync(sync);
			setStatus(Status.SYNC,0,"Sync Request Created");

			setStatus(Status.SYNCPOLL, 0, "Starting Sync Poll");
			syncResponse = syncPoll(syncResponse);
			setStatus(Status.SYNCPOLL, 0, "Sync Poll Completed");

			long offset = 0;
			setStatus(Status.DATAEXPORT, 0, "Data Export Started");
			log.info("starting data export");
			DataDefintion data;

			Set<String> fields = export.fields.keySet();
			// The queue receives the export's field names before the first page arrives.
			taskQueue.CustomInitialize(fields);
			do {
				setStatus(Status.DATAEXPORT, 0, "Fetching Data");
				data = getData(syncResponse, limit, offset);
				//check if there was an error in previous enqueue
				if(taskQueue.getErrorCode() != 0){
					//Throw exception
					setStatus(Status.FAILED, 103, taskQueue.getErrorMessage());
					throw new StatusResponse(Status.FAILED, 103, taskQueue.getErrorMessage());
				}
				taskQueue.EnqueueTask(data);
				if(offset == 0){
					log.info("Total hits "+ data.totalResults + " for table "+tableName+" and with filter "+export.filter);
				}
				// The offset advances by the page size, not by the row count returned, e.g. with
				// limit 1000 the offsets run 0, 1000, 2000.
				offset+=limit;
				// With limit 1000, offset 3000 logs at debug and 10000 at info; 30000 matches both
				// checks, and the first branch wins, so it logs at debug.
				if(offset % 3000 == 0){
					log.debug("data.offset="+data.offset+ "; offset="+offset +";hasmore="+data.hasMore + ";Total Count"+data.totalResults);
				}else if(offset % 10000 == 0){
					log.info("data.offset="+data.offset+ "; offset="+offset +";hasmore="+data.hasMore + ";Total Count"+data.totalResults);
				}
			} while (data.hasMore);
			setStatus(Status.DATAEXPORT, 0, "Data Fetch Complete");
			this.isThisClass = false;

		}catch(StatusResponse e){
			throw e;
		}
		finally {
			// Disposal errors are logged, not thrown, so they cannot replace a StatusResponse that
			// is already propagating.
			try{
				if(taskQueue != null){
					taskQueue.Dispose();
				}
			}catch(Exception ex){
				log.error(StackTraceUtil.getBriefErrorDetail(ex, 5));
			}
		}

	}

	/**
	 * POSTs the definition as JSON to <tableName>/exports; the uri in the parsed reply is what the
	 * sync links to.
	 */
	private ExportDefinition tableExportDefinition(ExportDefinition export,
			String tableName) throws StatusResponse {

		log.debug("In tableExportDefintion");

		log.info("Export definition request : "
				+ getGsonInstance().toJson(export));
		EloquaHttpResponse response = this.EloquaHttpPostRequest(tableName
				+ "/exports", getGsonInstance().toJson(export));

		if(response.exception!=null){
			log.info("Failed in EloquaBulkApiClient:tableExportDefinition() "+
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			setStatus(Status.FAILED, 103, "Failed in EloquaBulkApiClient:tableExportDefinition() "+
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			throw new StatusResponse(this.status,this.errorCode,this.msg);
		}

		log.info("Export definition response :" + response);

		return getGsonInstance().fromJson(response.body, ExportDefinition.class);		//converts http response into class of type ExportDefinition
	}

	/**
	 * The parsed reply carries the uri that syncPoll keeps requesting.
	 */
	private SyncDefinition tableExportSync(SyncDefinition sync) throws StatusResponse {
		log.debug("In tableExportSync");

		log.info("Sync Export request : " + getGsonInstance().toJson(sync));
		EloquaHttpResponse response = this.EloquaHttpPostRequest("syncs",
				getGsonInstance().toJson(sync));

		if(response.exception!=null){
			log.info("Failed in EloquaBulkApiClient:tableExportSync()"+
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			setStatus(Status.FAILED, 334, "Failed in EloquaBulkApiClient:tableExportSync()"+
					"Http StatusCode: "+response.statusCode +
					"| Http Exception body:"+response.exception +"| Http response body: " + response.body);
			throw new StatusResponse(this.status,this.errorCode,this.msg);
		}

		log.info("Sync response : " + response);
		return getGsonInstance().fromJson(response.body, SyncDefinition.class);		//converts http response into class of type SyncDefinition
	}
}
