/*
 * Runs Eloqua export jobs for collections: defineJob registers a crawl state, startJob builds a
 * Request from the data source's stored properties and passes it to Manager.create under the data
 * source's job name key, and stopJob asks Manager to stop that key. A daemon thread started by the
 * constructor polls Manager every five seconds for each job in RUNNING, STOPPING or SYNCING state,
 * maps the returned Status to a CrawlStatus.JobState, refreshes document counts, records the
 * success time and removes ended jobs from Manager. Validate checks credentials, table name and
 * column names, and CustomModification adds schema fields for new columns on create or modify. The
 * jobStateMgr and cm fields are used both by request threads and by the poller thread.
 */
package com.telnerex.eloqua.crawl;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.csv.CSVDataSourceValidator;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.app.utils.LogUtil;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.eloqua.eloquaExposedClasses.Manager;
import com.telnerex.eloqua.eloquaExposedClasses.Request;
import com.telnerex.eloqua.eloquaExposedClasses.StatusResponse;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SchemaFields;
import com.telnerex.solr.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.solr.schema.DateValueFieldType;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public class EloquaCrawlerController extends CrawlerController {
	
	final static Logger log = Logger.getLogger(EloquaCrawlerController.class.getName());
	/**
	 * Persists the data source after startJob increments the push counter and after the poller
	 * records a successful run; the poller reaches it through its controller reference.
	 */
	private CollectionManager cm;
	private CoreCollections coreCollection;
	private StatusPoller poller;
	private DataSourceFactory dsFactory;
	
	/**
	 * Background loop that reconciles each active crawl state with Manager's status for its job
	 * name key; it keeps only the controller reference, and the CoreCollections argument is not
	 * stored.
	 */
	private static class StatusPoller implements Runnable {


		private final EloquaCrawlerController cc;
		private StatusPoller(CoreCollections coreCollections,EloquaCrawlerController cc) {
            this.cc = cc;
        }

		/**
		 * Never returns: each pass sleeps 5 s and then walks all job states. An exception thrown
		 * for one job is logged and ends that pass, so jobs later in the list wait for the next
		 * pass.
		 */
		public void run() {
			String function = "Crawler4jStatusPoller";
			while (true) {
				try {
					// An interrupt only logs a warning and polling goes on, so interrupting this
					// thread does not end it.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.warn(function, e);
				}
				try {
					for (CrawlState job : cc.jobStateMgr.getJobStates()) {
						// Only jobs still in flight are polled; jobs in any other state are left
						// untouched by this loop.
						if (job.getStatus().getState() == CrawlStatus.JobState.RUNNING
								|| job.getStatus().getState() == CrawlStatus.JobState.STOPPING
								|| job.getStatus().getState() == CrawlStatus.JobState.SYNCING) {

							// The cast requires every data source held by this controller's job
							// states to be an EloquaDataSource.
							EloquaDataSource ds = (EloquaDataSource) job.getDataSource();
							StatusResponse resp = Manager.getStatus(ds.getJobNameKey());
							Status status = resp.getStatus();
							CrawlStatus.JobState jobState = getStatusToJobStateMapping(status);
							// Counts are refreshed only outside SYNCING. New counts this data
							// source's documents whose sea_push_counter matches
							// getPrevSeaPushCounter, e.g. 4 gives the filter
							// "(sea_push_counter:4)"; Found is the whole core's count.
							if(jobState != CrawlStatus.JobState.SYNCING)
							{
								String counterFQ = String.format("(%s:%d)", "sea_push_counter",ds.getPrevSeaPushCounter());
								long count = DSStatusResource.getDSCount(ds.getCollection(), ds.getId(), false,counterFQ);
								CrawlStatus crawlStatus = job.getStatus();
								crawlStatus.setCounter(CrawlStatus.Counter.New, count);
								crawlStatus.setCounter(CrawlStatus.Counter.Found, DSStatusResource.getCoreCount(ds.getCollection(), null));								
							}
							// Copies the start time recorded by startJob into the last-success
							// property and persists it, so the next getRequest sees a lastRunDate
							// and may ask for an incremental export.
							if (resp.getStatus() == Status.SUCCESS) {
								ds.updateSuccessTime();
								cc.cm.updateDataSource(ds.getCollection(), ds);
							}
							// Ended jobs: the code and message are recorded (STOPPED gets code 0
							// and fixed text instead of Manager's), statusPoll receives the final
							// state, and the job is removed from Manager under its key.
							if (jobState == CrawlStatus.JobState.STOPPED || jobState == CrawlStatus.JobState.FINISHED
									|| jobState == CrawlStatus.JobState.EXCEPTION) {
								if(jobState == CrawlStatus.JobState.STOPPED)
								{
									job.getStatus().setErrorCode(0);
									job.getStatus().setMessage("Stopping the job");
								}
								else {
									job.getStatus().setErrorCode(resp.getErrorCode());
									job.getStatus().setMessage(resp.getMessage());
								}
								job.getStatus().statusPoll(jobState,ds);
								log.info(String.format(" Job State - [%s], message [%s] ", jobState.toString(),resp.getMessage()));
								Manager.removeJob(ds.getJobNameKey());
								log.info("Removed crawler for datasourceId " + ds.getJobNameKey());

							} else {
								
								// Jobs still in progress get their state set explicitly, so the
								// filter above sees the new value next pass; an UNKNOWN mapping
								// drops the job out of polling from then on.
								if(jobState == CrawlStatus.JobState.STOPPING)
								{
									job.getStatus().setErrorCode(0);
									job.getStatus().setMessage("Stopping the job");
								}
								job.getStatus().setState(jobState);
								job.getStatus().statusPoll(jobState,ds);
								log.debug("Current status " + status.toString() + "; Job State :"
										+ jobState.toString() + " for dsId " + ds.getJobNameKey());
							}
						}
					}
				} catch (Exception e) {
					log.warn(function, e);
				}
			}
		}
	};
	
	/**
	 * Maps a Manager Status to a job state, e.g. DATAEXPORT gives RUNNING, SYNCPOLL gives SYNCING,
	 * SUCCESS gives FINISHED; any value not listed gives UNKNOWN. A null status makes the switch
	 * throw NullPointerException.
	 */
	public static CrawlStatus.JobState getStatusToJobStateMapping(Status status){
		CrawlStatus.JobState jobState = CrawlStatus.JobState.UNKNOWN;
		switch (status) {
		case STARTED:
		case RUNNING:
		case DATAEXPORT:
		case EXPORT:
			jobState = CrawlStatus.JobState.RUNNING;
			break;
		case SYNC:
		case SYNCPOLL:
			jobState = CrawlStatus.JobState.SYNCING;
			break;
		case NOTSTARTED:
			jobState = CrawlStatus.JobState.IDLE;
			// falls through, so NOTSTARTED ends up reported as EXCEPTION
		case FAILED:
			jobState = CrawlStatus.JobState.EXCEPTION;
			break;
		case STOPPED:
			jobState = CrawlStatus.JobState.STOPPED;
			break;
		case SUCCESS:
			jobState = CrawlStatus.JobState.FINISHED;
			break;
		case STOPPING:
			jobState = CrawlStatus.JobState.STOPPING;
			break;
		default:
			jobState = CrawlStatus.JobState.UNKNOWN;
		}
		return jobState;
	}
	
	/**
	 * stopJob calls Manager only when this returns true, that is for RUNNING, SYNCING, UNKNOWN or
	 * STARTING; a stop request in any other state returns without contacting Manager.
	 */
	public static boolean isStopStateCheckNeeded(CrawlStatus.JobState state)
	{
		if(state == CrawlStatus.JobState.RUNNING || state == CrawlStatus.JobState.SYNCING 
				|| state == CrawlStatus.JobState.UNKNOWN || state == CrawlStatus.JobState.STARTING)
			return true;	
		return false;
	}
	
	/**
	 * The factory and the poller receive this before construction finishes; each controller
	 * instance starts its own daemon polling thread, which does not keep the JVM alive.
	 */
	@Inject
	public EloquaCrawlerController(CoreCollections coreCollections, CollectionManager cm) {
		this.cm = cm;
		this.coreCollection = coreCollections;
		this.dsFactory = new EloquaDataSourceFactory(this);		
		this.poller = new StatusPoller(coreCollections,this);
		Thread pollerThread = new Thread(poller);
		pollerThread.setDaemon(true);
		pollerThread.start();
		
	}

	@Override
	public void abortJob(CrawlId paramCrawlId) throws Exception {
		// Abort is handled as a stop.
		stopJob(paramCrawlId);
	}

	/**
	 * Acts only on CREATE and MODIFY: each column in the data source's COLUMNS map that is not
	 * already a static schema field is converted by CSVDataSourceValidator, and all are added in
	 * one bulk schema call; an error code above 0 becomes a CvException. A null COLUMNS map throws
	 * NullPointerException at the loop. Returns true on every path that does not throw.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean CustomModification(DataSource ds, String coreName, CrawlerManager cm, OperationType operation) throws Exception{
		
		if(operation == OperationType.CREATE || operation == OperationType.MODIFY )
		{
			Map<String, String> columnNameTypeMap = (Map<String, String>) ds.getHashMap(EloquaDataSource.COLUMNS);		
			IndexSchema idxSch = CoreCollections.getIndexSchema(coreCollection.getCoreContainer(),coreName);
			String defaultField = SchemaConfBase.getDefaultFieldTypeName(idxSch);
			Map<String,String> customToSolrFieldMap =  CSVDataSourceValidator.getcustomToSolrFieldMap(idxSch);
			List<CvSchemaField> newFields = new ArrayList<CvSchemaField>();
			for(Map.Entry<String, String> entry : columnNameTypeMap.entrySet())
			{
				String fieldName=entry.getKey();
				String field = entry.getValue();
				// A column that matches only a dynamic field pattern still gets an explicit field.
				if(idxSch.getFieldOrNull(fieldName) != null && !idxSch.isDynamicField(fieldName))
					continue;							
				newFields.add(CSVDataSourceValidator.getSchemaField(fieldName,field,customToSolrFieldMap,defaultField));		
			}
			if (newFields.size() > 0) {
				SchemaFields sch = new SchemaFields(config, coreCollection.getCoreContainer(), coreName);
				ErrorObj err = sch.performSchemaFieldOperBulk(newFields);
				if (err != null && err.getErrorCode() > 0)
					throw new CvException(err.getErrorCode(), err.getErrorMessage());
			}
		}
		return true;
	}
	
	@Override
	public CrawlId defineJob(DataSource ds) throws Exception {
		assureNotClosing(ds.getCollection());
		EloquaCrawlState state = new EloquaCrawlState();
		state.init(ds,historyRecorder);
		jobStateMgr.add(state);
		return state.getId();
	}

	@Override
	public DataSourceFactory getDataSourceFactory() {
		return dsFactory;
	}
	
	/**
	 * With basicInfoOnly true the request holds only credentials and company name. The stored
	 * password is replaced by its decrypted form only when decryption yields non-blank text;
	 * otherwise it is sent as stored.
	 */
	private Request getRequest(boolean basicInfoOnly, EloquaDataSource eDS) throws Exception
	{
		Request eReq = new Request();
		eReq.userName = eDS.getString("username");
		eReq.password = eDS.getString("password");
		String decodePassword = CvSolrCommonUtils.CVDecrypt(eReq.password);
		if(!CvSolrCommonUtils.StringNullOrWhiteSpace(decodePassword))
			eReq.password = decodePassword;
		eReq.companyName = eDS.getString(EloquaDataSource.COMPANY_NAME);

		if (!basicInfoOnly) {
			@SuppressWarnings("unchecked")
			Map<String, String> columnNameTypeMap = (Map<String, String>) eDS.getHashMap(EloquaDataSource.COLUMNS);
			// If COLUMNS is missing, columns stays null and the date-field loop below throws
			// NullPointerException.
			eReq.columns = columnNameTypeMap != null ? new ArrayList<String>(columnNameTypeMap.keySet()) : null;
			eReq.tableName = eDS.getString(EloquaDataSource.TABLE_NAME);			
			IndexSchema iSchema = CoreCollections.getIndexSchema(coreCollection.getCoreContainer(),eDS.getCollection());
			SchemaField uqField = iSchema.getUniqueKeyField();

			EloquaSolrTaskQueue taskQueue = new EloquaSolrTaskQueue(eDS.getCollection(), eDS.getDisplayName());
			// The task queue carries the counter value read before startJob increments it.
			taskQueue.seaPushCounter = eDS.getSeaPushCounter();
			taskQueue.primaryKey = eDS.getString(EloquaDataSource.PRIMARY_KEY);
			if(CvSolrConstants.ENABLE_DEBUG)
				taskQueue.EnableMonitor(5);
			eReq.taskQueue = taskQueue;

			// Incremental export is requested only after a previous success, and then only when
			// always_incremental is set.
			eReq.lastRunDate = eDS.getLastRunDate();
			if (eReq.lastRunDate != null) 
			{
				eReq.isIncremental = eDS.getBoolean(EloquaDataSource.ALWAYS_INCREMENTAL);
			}
			
			if (uqField != null)
				taskQueue.solrContentId = uqField.getName();			
			// Default
			eReq.forceRestart = true;
			eReq.limit = 2000;	
			// Collects columns whose schema type is date-valued; getFieldTypeNoEx gives null for
			// unknown names, which are skipped.
			List<String> dateFields = new ArrayList<String>();
			for(final String fieldName: eReq.columns) {
				FieldType type = iSchema.getFieldTypeNoEx(fieldName);
				if (null != type)
				{
					if(type instanceof DateValueFieldType)
					{
						dateFields.add(fieldName);						
					}
				}
			}
			// Solr parameters sent with each push: the update chain, the data source id as fm.ds,
			// lookupparams when non-blank, and cv.strip.time as the comma-joined date columns,
			// e.g. "created,updated", only when that property is enabled and at least one date
			// column exists.
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("update.chain", "cv-update-chain");
			params.put("fm.ds", String.valueOf(eDS.getId()));			
			String jsonParam = eDS.getLookupParamString();
			if(!CvSolrCommonUtils.StringNullOrWhiteSpace(jsonParam))
				params.put("lookupparams",jsonParam);
			if(CvSolrConstants.GetBoolProperty("cv.strip.time",Boolean.FALSE) && ! dateFields.isEmpty())
			{
				params.put("cv.strip.time", StringUtils.join(dateFields, ","));	
			}
			taskQueue.addSolrParams(params);			
			
			log.info("Task Queue request : "+ LogUtil.getString(taskQueue));
			
		}
		return eReq;

	}

	@Override
	public void reset(String paramString, DataSourceId paramDataSourceId) throws Exception {
	}

	@Override
	public void resetAll(String paramString) throws Exception {
	}

	@Override
	public void startJob(CrawlId paramCrawlId) throws Exception {
		startJob(paramCrawlId,null);
	}

	/**
	 * Throws CvException 234 when no state exists for the id. Order: not-running and not-closing
	 * checks, refresh, report STARTING, build the request, record the start time, then
	 * Manager.create. The status is set to running in either case; if Manager does not return
	 * STARTED, its message and code are kept, EXCEPTION is reported and the push counter is left
	 * unchanged. Otherwise the counter is incremented and persisted.
	 */
	@Override
	public void startJob(CrawlId crawlId,RequestParams reqParams) throws Exception {
		EloquaCrawlState state = (EloquaCrawlState) jobStateMgr.get(crawlId);
		if (state == null) {
			log.error("No job have been defined for crawlId:" + crawlId);
			throw new CvException(234,"No job have been defined for crawlId:" + crawlId);
		}
		assureJobNotRunning(state);
		assureNotClosing(state.getDataSource().getCollection());
		refreshDatasource(state,cm);
		state.getStatus().starting();		
		EloquaDataSource eDS = (EloquaDataSource) state.getDataSource();
		state.getStatus().statusPoll(state.getStatus().getState(), eDS);
		Request eReq = getRequest(false,eDS);
		eDS.updateCurrentStartTime();
		StatusResponse resp = Manager.create(eDS.getJobNameKey(), eReq);		
		state.getStatus().running();
		if(resp.getStatus() != Status.STARTED)
		{
			state.getStatus().setMessage(resp.getMsg());
			state.getStatus().setErrorCode(resp.getErrorCode());
			log.info("CrawlStatus is not running. Returned info : "+ LogUtil.getString(resp));
			state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,eDS);
		}
		else {
			eDS.incrSeaPushCounter();				
			cm.updateDataSource(eDS.getCollection(), eDS);
			log.info("Updating datasource with incr pushcounter "+eDS.getSeaPushCounter());
		}
	}

	@Override
	public void stopJob(CrawlId crawlId) throws Exception {
		// Throws CvException 234 for an unknown id.
		log.info("Received Stop job request for crawlId "+ crawlId.toString());
		CrawlState state = jobStateMgr.get(crawlId);
		if(state == null)
		{
			
			throw new CvException(234,"Unknown job id: " + crawlId);
		}
		if(!isStopStateCheckNeeded(state.getStatus().getState())){
			log.info(String.format("Current state [%s] is not running for crawlId %s",state.getStatus().getState().toString(),crawlId.toString()));
			return;
		}			
		EloquaDataSource eDS = (EloquaDataSource) state.getDataSource();
		StatusResponse resp = Manager.stopJob(eDS.getJobNameKey());
		// The state comes from Manager's response, so a stop reported as STOPPING leaves the job
		// for the poller to finish.
		state.getStatus().setState(getStatusToJobStateMapping(resp.getStatus()));
		state.getStatus().setMessage(resp.getMsg());
		log.info("Stop job "+crawlId+" response "+resp.getMessage());
	}
	
	/**
	 * Never throws for validation failures: the first failure becomes a single ErrorObj, and an
	 * empty list means valid. Codes: 332 no columns, 333 blank table name, 331 login rejected
	 * (Manager's message), 60 bad column names, 1 any other exception. Checks run in that order,
	 * so a rejected login hides bad column names.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ErrorObj> Validate(String coreName,Map<String, Object> inputCollection) throws Exception {
		List<ErrorObj> errors = new ArrayList<ErrorObj>();
		
		
		try{
			
		Request eReq = new Request();
		eReq.userName = (String)inputCollection.get("username");
		eReq.password = (String)inputCollection.get("password");
		String decodePassword = CvSolrCommonUtils.CVDecrypt(eReq.password);
		if(!CvSolrCommonUtils.StringNullOrWhiteSpace(decodePassword))
			eReq.password = decodePassword;
		eReq.companyName = (String)inputCollection.get(EloquaDataSource.COMPANY_NAME);

			Map<String, String> columnNameTypeMap = null;			
			Object colObj = inputCollection.get(EloquaDataSource.COLUMNS);
			if(colObj != null)
			{
				if(colObj instanceof Map)	
					columnNameTypeMap = (Map<String, String>) colObj;
				else{
					// A JSON string such as {"Email":"string"} is parsed into a map and written
					// back into inputCollection, so the caller sees a Map afterwards.
					columnNameTypeMap = new Gson().fromJson((String)colObj, new TypeToken<HashMap<String, String>>() {}.getType());
				}	
				inputCollection.put(EloquaDataSource.COLUMNS, columnNameTypeMap);
			}
			ArrayList<String> columns = null;
			
			if (columnNameTypeMap == null || columnNameTypeMap.isEmpty()) {
				throw new CvException(332, "Column names not provided");
			}
			
			columns = new ArrayList<String>(columnNameTypeMap.keySet());
			eReq.columns = columns;
			
			eReq.tableName = (String)inputCollection.get(EloquaDataSource.TABLE_NAME);		
			if(CvSolrCommonUtils.StringNullOrWhiteSpace(eReq.tableName)){
				throw new CvException(333, "Table Name is not provided");
			}
			
			StatusResponse resp = Manager.validateLogIn(eReq);
			if(resp.getErrorCode() != 0)
			{
				throw new CvException(331,resp.getMsg());
			}
			
			// Every rejected name is appended followed by " , "; two rejected names X and Y give
			// the message "Fields X , Y , are not supported format...".
			StringBuilder invalidFields = new StringBuilder();
			for(int i=0;i< columns.size();i++)
			{
				String fieldName = columns.get(i);
				if(!SchemaConfBase.isValidFieldName(fieldName))
				{
					String msg = "Column at index [%d] with name [%s] is not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
					msg = String.format(msg, i,fieldName);
					log.info(msg);
					invalidFields.append(fieldName + " , ");
				}
			}	
			
			if(invalidFields.length() > 0)
			{
				String exception = "Fields " + invalidFields.toString() + "are not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
				log.warn(exception);
				throw new CvException(60, exception);
			}
		}
		catch(CvException e)
		{
			log.warn("CVException during validation of datasource.Message : " + StackTraceUtil.getBriefErrorDetail(e));
			errors.add(new ErrorObj(e.getErrorCode(), e.getErrorMessage()));							
		}

		catch(Exception e)
		{
			log.warn("Exception during validation of datasource. Exception : " + StackTraceUtil.getBriefErrorDetail(e));
			errors.add(new ErrorObj(1,StackTraceUtil.getErrorMessage(e)));
		}
		return errors;
	}
	
}
