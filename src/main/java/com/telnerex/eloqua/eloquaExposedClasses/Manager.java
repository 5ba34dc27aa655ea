package com.telnerex.eloqua.eloquaExposedClasses;

import com.telnerex.eloqua.eloquaClients.EloquaBulkApiClient;
import com.telnerex.eloqua.eloquaClients.EloquaExecutor;
import com.telnerex.eloqua.eloquaHttpOperations.EloquaHttpResponse;
import com.telnerex.eloqua.eloquaLoginInfo.EloquaLoginResponse;
import com.telnerex.eloqua.eloquaUtilClasses.UtilityClass;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.eloqua.jsonClassTemplateModels.ConfFileTemplate;
import com.telnerex.eloqua.jsonClassTemplateModels.FieldExport;
import com.telnerex.eloqua.jsonClassTemplateModels.FieldInformation;
import com.telnerex.eloqua.jsonClassTemplateModels.TableDefinitions;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manager Class is the facade class of the SDK.
 * 
 * It has APIs create(), stopJob(), removeJob(), getStatus(), getPrimaryKey(),
 * getTables(), getTableFields(), validateLogIn()
 */
public class Manager {

	static String confFilePath = "/com/telnerex/eloqua/conf/";
	static String confFileName = confFilePath + "EloquaSDK.conf";
	/**
	 * The config is loaded on first use by whichever API runs first. Failed loading leaves this
	 * false, so the next call tries again.
	 */
	static boolean hasManagerInitialized = false;
	/**
	 * A plain map keyed by jobID. Entries stay after a job ends and are only dropped by removeJob
	 * or by a later create with the same jobID.
	 */
	static Map<String, EloquaExecutor> threadManager = new HashMap<String, EloquaExecutor>();
	static ConfFileTemplate confFileTemplate;
	private static Logger log = Logger.getLogger(Manager.class);

	static {
		hasManagerInitialized = false;
	}

	/**
	 * Create method when called, creates an object of EloquaExecutor, and
	 * places the executor Object in a Map, with jobID as the Key.
	 * 
	 * @param jobID
	 *            a unique STring, which is assigned to every job.
	 * @param req
	 *            Request object, which will be used for creating executor
	 *            object.
	 * @return Execution Status
	 * 
	 *         All exceptions are converted to status code, and exposed to the
	 *         interface.
	 */
	public static StatusResponse create(String jobID, Request req) {
		try {
			// Checked here because validateRequest reads req fields without a null check.
			if (req == null) {
				log.info("Request object not created");
				return new StatusResponse(Status.FAILED, 7, "Request Object Not Created");
			}
			log.debug("Validating the request object");
			// Full validation also fills defaults on the caller's object. Because of this,
			// forceRestart is never null below and unboxing it is fine.
			req = validateRequest(req);
			if (threadManager.containsKey(jobID)) {

				// An existing job is only replaced when forced or when it already ended with
				// SUCCESS or FAILED. Any other state returns code 231 and keeps the old executor.
				if (req.forceRestart || (getStatus(jobID).getStatus() == Status.SUCCESS
						|| getStatus(jobID).getStatus() == Status.FAILED)) {
					log.info("Job Restarted");
					// The old executor is stopped before it is dropped, so it cannot run on beside
					// the new job.
					threadManager.get(jobID).stop();
					threadManager.remove(jobID);
				} else {
					log.info("Job Already Running");
					return new StatusResponse(Status.NOTSTARTED, 231, "Job Alredy Running");
				}
			}

			// The executor takes confFileTemplate, so the config must be loaded before it is
			// built.
			if (!hasManagerInitialized) {
				log.info("Initializing Manager");
				initializeManager();
			}

			log.debug("Creating executor object");
			EloquaExecutor executor = new EloquaExecutor(jobID, req, confFileTemplate);
			log.debug("Saving job id");
			threadManager.put(jobID, executor);
			log.info("create job completed");
			return new StatusResponse(Status.STARTED, 0, "Job Started");
		} catch (StatusResponse e) {
			log.error("Failed in Manager : Create() - " + e.getMessage());
			return new StatusResponse(Status.FAILED, e.getErrorCode(), "Failed in Manager : Create() - " + e.getMessage());
		} catch (Exception e) {
			log.error(
					"Manager Initialization failed due to unknown Exception in Manager : Create() - " + e.getMessage());
			return new StatusResponse(Status.FAILED, 1,
					"Manager Initialization failed due to unknown Exception in Manager : Create() - " + e.getMessage());
		}
	}

	/**
	 * getPrimaryKey() method when called. It takes an request object which has
	 * the table name and gets the primary key.
	 * 
	 * @param req
	 *            Request Object
	 * @return PrimaryKeyResponse is an object, which says success or failure.
	 * 
	 *         All exceptions are converted to status code, and exposed to the
	 *         interface.
	 */
	public static PrimaryKeyResponse getPrimaryKey(Request req) {
		try {
			// basicOnly skips the tableName check. A null tableName fails at toLowerCase and is
			// returned as code 1.
			req = validateRequest(req, true);
			StatusResponse loginResp = validateLogIn(req);
			if (loginResp != null && loginResp.getStatus() != Status.SUCCESS)
				return new PrimaryKeyResponse(null, loginResp);

			if (!hasManagerInitialized) {
				initializeManager();
			}

			// Keys are looked up lowercased, so primaryKeys in the config file must be stored in
			// lowercase to be found.
			if (!confFileTemplate.primaryKeys.containsKey(req.tableName.toLowerCase()))
				return new PrimaryKeyResponse(null, new StatusResponse(Status.FAILED, 333, "Table doesn't exist"));
			String primaryKey = confFileTemplate.primaryKeys.get(req.tableName.toLowerCase());
			return new PrimaryKeyResponse(primaryKey, new StatusResponse(Status.SUCCESS, 0, "Success"));
		} catch (StatusResponse e) {
			log.error(e);
			return new PrimaryKeyResponse(null, e);
		} catch (Exception e) {
			log.error("Failed in Manager : getPrimaryKey() : " + e.getMessage());
			return new PrimaryKeyResponse(null,
					new StatusResponse(Status.FAILED, 1, "Failed in Manager : getPrimaryKey() : " + e.getMessage()));
		}
	}

	/**
	 * getStatus() method, when called, retrieves the status of the job, which
	 * is stored against the jobID in thread manager. JobID is used as the key
	 * to retrieve the status.
	 * 
	 * @param jobID
	 *            a unique string passed by the caller to identify the job
	 * @return Execution Status
	 * 
	 */
	public static StatusResponse getStatus(String jobID) {
		// Unknown jobs give FAILED with code 234. create only calls this for jobIDs already in the
		// map.
		if (!threadManager.containsKey(jobID)) {

			return new StatusResponse(Status.FAILED, 234, "JobID Doesn't Exist");
		}
		EloquaExecutor executor = threadManager.get(jobID);
		return executor.getStatus();
	}

	/**
	 * getTableFields() method, retrieves the fields of the table/object sent by
	 * the user. If the object is listed as fetched from endpoints, the fields
	 * are retrieved using the Eloqua endpoints; otherwise they are retrieved
	 * from the config file.
	 * 
	 * The output will be a Map, with clean field names as key and the field
	 * data types as values. In case null is returned, errorMessage will
	 * contain the reason for failure.
	 * 
	 * @return FieldResponse object, with the above mentioned map as one of its
	 *         member variables.
	 * 
	 *         No Exceptions are left unhandled. All the exceptions are
	 *         converted to proper status codes and exposed to the interface.
	 * 
	 */
	public static FieldResponse getTableFields(Request req) {
		try {

			req = validateRequest(req, true);
			StatusResponse loginResp = validateLogIn(req);
			if (loginResp != null && loginResp.getStatus() != Status.SUCCESS) {
				return new FieldResponse(null, loginResp);
			}

			if (!hasManagerInitialized) {
				log.info("Initializing Manager");
				initializeManager();
			}
			// allTables is matched against the lowercased name, so config entries must be
			// lowercase.
			if (!confFileTemplate.allTables.contains(req.tableName.toLowerCase())) {
				log.info("Table doesn't exist");
				return new FieldResponse(null, new StatusResponse(Status.FAILED, 333, "Table doesn't exist"));
			}
			// Lowercases only the first letter, e.g. "ActivityEmail" becomes "activityEmail". This
			// changes the caller's Request, and the result is used in the endpoint path.
			req.tableName = req.tableName.substring(0, 1).toLowerCase() + req.tableName.substring(1);
			if (confFileTemplate.tablesFromEndPoints.contains(req.tableName.toLowerCase())) {

				log.debug("The requested table fileds can be fetched from endpoints");
				EloquaBulkApiClient eloquaBulkApiClient = new EloquaBulkApiClient(req.companyName, req.userName,
						req.password, UtilityClass.getLoginUrl());
				eloquaBulkApiClient.eloquaLogin("2.0");
				EloquaHttpResponse response = eloquaBulkApiClient
						.EloquaHttpGetRequest(req.tableName + "/fields");

				FieldExport fieldExport = eloquaBulkApiClient.getGsonInstance().fromJson(response.body,
						FieldExport.class);

				// An empty or unparsable body gives a null export or item list, reported as code
				// 1.
				if (fieldExport == null || fieldExport.items == null) {
					return new FieldResponse(null, new StatusResponse(Status.FAILED, 1,
							"Server Error while parsing in Manager : getTableFields()"));
				} else {
					FieldResponse fieldResponse = new FieldResponse();
					for (FieldInformation f : fieldExport.items) {
						// Keys are cleaned names. Two raw names that clean to the same key
						// collapse into one entry, and the later one wins.
						fieldResponse.fields.put(UtilityClass.getCleanFieldName(f.name), f.dataType);
					}
					// Added after the fetched fields, so it overrides a field with the same
					// display name. Its value is an internal name, not a data type.
					fieldResponse.fields.put(UtilityClass.getTableIdDisplayName(req.tableName),
							UtilityClass.getTableIdInternalName(req.tableName));
					log.info("Fields fetched successfully");
					return fieldResponse;
				}
			} else {
				log.debug("The requested fields can be fetched from config file");
				TableDefinitions temp = null;
				for (TableDefinitions table : confFileTemplate.tableDefinitions) {

					// Case-insensitive match; the first matching definition wins.
					if (table.tableName.equalsIgnoreCase(req.tableName)) {
						temp = table;
						break;
					}
				}
				if (temp == null)
					return new FieldResponse(null, new StatusResponse(Status.FAILED, 333,
							"Table doesnot Exist in Manager : getTableFields()"));

				FieldResponse fieldResponse = new FieldResponse();

				// This changes the shared config entry. Tables without fieldTypes report every
				// field as "String".
				if (temp.fieldTypes == null)
					temp.fieldTypes = new HashMap<String, String>();

				// Only the keys of fields are used; their values are ignored here.
				for (String s : temp.fields.keySet()) {
					fieldResponse.fields.put(UtilityClass.getCleanFieldName(s),
							temp.fieldTypes.containsKey(s) ? temp.fieldTypes.get(s) : "String");
				}

				log.info("Fields fetched successfully");
				return fieldResponse;
			}
		} catch (StatusResponse e) {
			log.error(e);
			return new FieldResponse(null, e);
		} catch (Exception e) {
			log.error("Exception in Manager: getTableFields()- " + e.getMessage());
			return new FieldResponse(null,
					new StatusResponse(Status.FAILED, 1, "Exception in Manager: getTableFields()- " + e.getMessage()));
		}
	}

	/**
	 * getTables() method retrieves all the object names from the loaded
	 * configuration template.
	 * 
	 * The output will be a List of objects supported by the SDK. It will be
	 * null if an error occurs. The reason for failure can be retrieved from
	 * the status member variable of the object.
	 * 
	 */
	public static TableResponse getTables(Request req) {
		try {
			req = validateRequest(req, true);
			StatusResponse loginResp = validateLogIn(req);
			if (loginResp != null && loginResp.getStatus() != Status.SUCCESS)
				return new TableResponse(null, loginResp);

			if (!hasManagerInitialized) {
				log.info("Initializing Manager");
				initializeManager();
			}
			// The config's own list is handed out, so changes by the caller reach the shared
			// config.
			return new TableResponse(confFileTemplate.allTables, new StatusResponse(Status.SUCCESS, 0, "Success"));
		} catch (StatusResponse e) {
			log.error(e);
			return new TableResponse(null, e);
		} catch (Exception e) {
			log.error("Failed in Manager : getTables() : " + e.getMessage());
			return new TableResponse(null,
					new StatusResponse(Status.FAILED, 1, "Failed in Manager : getTables() : " + e.getMessage()));
		}
	}

	/**
	 * initializeManager() method will be called internally, to read the
	 * configuration file and parse it into the configuration template.
	 * 
	 */
	private static void initializeManager() throws StatusResponse {
		try {
			log.info("initializing manager");
			// The leading "/" makes the path absolute from the classpath root, not relative to
			// this package.
			InputStream is = Manager.class.getResourceAsStream(confFileName);

			String confString = UtilityClass.getStringFromInputStream(is);

			// Parse the ConfFileTemplate Data
			confFileTemplate = new Gson().fromJson(confString, ConfFileTemplate.class);
			// Gson returns null for empty input, so an empty config file fails here.
			if (confFileTemplate == null)
				throw new StatusResponse(Status.FAILED, 1,
						"Unable to parse the Configuration file in Manager : initializeManager()");

			log.debug("Read the conf file and stored in the internal data structures");
			hasManagerInitialized = true;
			log.info("Manager initialized successfully");
		} catch (StatusResponse e) {
			// Reset so the next API call retries loading instead of using a half-set template.
			hasManagerInitialized = false;
			log.error("Failed in Manager : initializeManager() " + e.getMessage());
			throw e;
		} catch (Exception e) {
			hasManagerInitialized = false;
			log.error("Manager Initialization failed due to unknown Exception in Manager : initializeManager() - "
					+ e.getMessage());
			throw new StatusResponse(Status.FAILED, 1,
					"Manager Initialization failed due to unknown Exception in Manager : initializeManager()- "
							+ e.getMessage());
		}
	}

	/**
	 * removeJob() API, removes the executor object from the map, based on the
	 * jobID passed on by the caller.
	 * 
	 * @param jobId
	 *            a unique string passed by the caller to identify the job
	 * @return Execution Status
	 * 
	 */
	public static StatusResponse removeJob(String jobId) {
		if (threadManager.containsKey(jobId)) {
			// Only drops the map entry; the executor is not stopped here.
			threadManager.remove(jobId);
			return new StatusResponse(Status.SUCCESS, 0, "Job Removed Successfully");
		} else
			return new StatusResponse(Status.FAILED, 234, "Job Doesn't Exist");
	}

	/**
	 * stopJob() API, stops the job, based on the jobID passed on by the caller.
	 * This method does not delete the executor object from the map.
	 * 
	 * @param jobId
	 *            a unique string passed by the caller to identify the job
	 * @return StatusResponse object
	 * 
	 */
	public static StatusResponse stopJob(String jobId) {
		if (!threadManager.containsKey(jobId)) {
			return new StatusResponse(Status.FAILED, 234, "Job Doesnot Exist");
		}
		EloquaExecutor executor = threadManager.get(jobId);
		executor.stop();
		// Returns STOPPING at once while the job stays in the map. create will not replace it
		// without forceRestart until its status is SUCCESS or FAILED.
		return new StatusResponse(Status.STOPPING, 0, "Job Stopped");
	}

	/**
	 * validateLogIn() checks whether the credentials in the request can log in
	 * to Eloqua.
	 * 
	 * @param req
	 *            a Request object sent by the caller
	 * @return StatusResponse object - with a status (Success or failure) and a
	 *         message for the reason of failure
	 * 
	 *         All exceptions are converted to status code, and exposed to the
	 *         interface.
	 * 
	 */
	public static StatusResponse validateLogIn(Request req) {
		// Public entry point, so it checks null itself; the other APIs reach it after
		// validateRequest.
		if (req == null) {
			log.info("Request object not created");
			return new StatusResponse(Status.FAILED, 7, "Request Object Not Created");
		}

		try {
			if (!hasManagerInitialized) {
				log.info("Initializing Manager");
				initializeManager();
			}
			EloquaBulkApiClient eloquaBulkApiClient = new EloquaBulkApiClient(req.companyName, req.userName,
					req.password, UtilityClass.getLoginUrl());
			log.info("Login Check initiated");
			EloquaLoginResponse login = eloquaBulkApiClient.eloquaLogin("2.0");
			if (login == null) {
				// Thrown inside the try and returned as-is by the first catch, so code 331 reaches
				// the caller unchanged.
				throw new StatusResponse(Status.FAILED, 331, "Login Failed in Manager: Verify()");
			}
			log.info("login verified");
			return new StatusResponse(Status.SUCCESS, 0, "Login Validated");
		} catch (StatusResponse e) {
			log.error(e.toString());
			return e;
		} catch (Exception e) {
			log.error("Exception in Manager : Validate() " + e.getMessage());
			return new StatusResponse(Status.FAILED, 1, "Exception in Manager : Validate() " + e.getMessage());
		}
	}

	/**
	 * validateRequest() method validates the request sent by the called for
	 * mandatory fields.
	 * 
	 * if the provided request does not confirm to the a particular request, an
	 * exception will be thrown with the propoer status code and message.
	 * 
	 * @param req
	 *            request Object
	 * @return Request object, after setting the defaults
	 * @throws StatusResponse
	 *             when the request is not valid.
	 */
	private static Request validateRequest(Request req) throws StatusResponse {
		return validateRequest(req, false);
	}

	/**
	 * req must be non-null. With basicOnly, only the three credentials are checked and no defaults
	 * are set.
	 */
	private static Request validateRequest(Request req, boolean basicOnly) throws StatusResponse {

		if (req.companyName == null || req.companyName.isEmpty())
			throw new StatusResponse(Status.FAILED, 13, "CompanyName not specified");
		if (req.userName == null || req.userName.isEmpty())
			throw new StatusResponse(Status.FAILED, 13, "username not specified");
		if (req.password == null || req.password.isEmpty())
			throw new StatusResponse(Status.FAILED, 13, "Password Not Specidied");
		if (!basicOnly) {
			if (req.tableName == null || req.tableName.isEmpty())
				throw new StatusResponse(Status.FAILED, 13, "Table Name Not Specidied");
			if (req.taskQueue == null)
				throw new StatusResponse(Status.FAILED, 13, "Target Not Specified");
			if (req.forceRestart == null)
				req.forceRestart = false;
			if (req.isIncremental == null) {
				log.info("isIncremental Flag not set to true. Default Action Full Load");
				req.isIncremental = false;
			}
			// Zero counts as unset: limit 0 becomes 1000. Other values, including negatives, are
			// kept.
			if (req.limit == null || req.limit == 0) {
				log.info("request limit not set. Using default limit: 1000");
				req.limit = 1000;
			}
			// Zero counts as unset: 0 threads becomes 2.
			if (req.parallelThreadCount == null || req.parallelThreadCount == 0) {
				log.info("parallel thread count not set. Using default parallelThreadCount: 2");
				req.parallelThreadCount = 2;
			}
			// isIncremental is never null here after the default above. Only incremental loads
			// need lastRunDate.
			if (req.isIncremental != null && req.isIncremental) {
				if (req.lastRunDate == null) {
					throw new StatusResponse(Status.FAILED, 13, "isIncremental flag is true and lastRunDate is not specified");
				} else if (!UtilityClass.isValidDateFormat(req.lastRunDate, "yyyy-MM-dd HH:mm:ss")) {
					throw new StatusResponse(Status.FAILED, 88, "lastRunDate not in yyyy-MM-dd HH:mm:ss format");
				}
			}
		}
		return req;

	}
}
