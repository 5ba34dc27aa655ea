package com.telnerex.eloqua.crawl;

import static com.telnerex.eloqua.TestHost.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlStatus.JobState;
import com.telnerex.eloqua.TestHost;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.schema.IndexSchema;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EloquaCrawlerControllerTest
{
	/**
	 * The states in which a job is still going; the crawl and stop waits keep sleeping while the
	 * status reports one of these.
	 */
	private static final Set<JobState> ACTIVE = EnumSet.of(JobState.STARTING, JobState.RUNNING, JobState.SYNCING, JobState.STOPPING);
	private static EloquaCrawlerController controller;
	private static CoreCollections coreCollections;
	private static EloquaDataSource contacts;
	private static CrawlId contactsJob;

	@BeforeAll
	static void startHost() throws Exception
	{
		coreCollections = TestHost.start();
		controller = TestHost.controller();
	}

	/**
	 * The datasource must be built by the factory and then passed to CustomModification with
	 * CREATE, which must return true. The next test shows that this step is what adds the
	 * datasource's columns to the core's schema.
	 */
	private static EloquaDataSource create(Map<String, Object> properties) throws Exception
	{
		EloquaDataSource ds = (EloquaDataSource) controller.getDataSourceFactory().create(properties, CORE);
		assertTrue(controller.CustomModification(ds, CORE, null, OperationType.CREATE));
		return ds;
	}

	/**
	 * Starts the job, then sleeps in 500 ms steps while the status reports an active state, giving
	 * up after 240 sleeps (about two minutes). The status is returned as it stands, so a timeout
	 * shows up as a non-FINISHED state in the caller's assert.
	 */
	private static CrawlStatus crawl(CrawlId id) throws Exception
	{
		controller.startJob(id);
		CrawlStatus status = controller.getJobState(id).getStatus();
		for (int i = 0; i < 240 && ACTIVE.contains(status.getState()); i++)
			Thread.sleep(500);
		return status;
	}

	/**
	 * Reads up to 100 matching documents, keyed by their id field. Collectors.toMap throws if two
	 * documents share an id.
	 */
	private static Map<String, SolrDocument> docs(String query) throws Exception
	{
		return new EmbeddedSolrServer(coreCollections.getCoreContainer(), CORE).query(new SolrQuery(query).setRows(100))
				.getResults().stream().collect(Collectors.toMap(d -> (String) d.getFieldValue("id"), d -> d));
	}

	/**
	 * Only the first error's code is returned, so each caller checks which check fails first. A
	 * valid datasource gives an empty list, and get(0) then throws.
	 */
	private static int validateCode(Map<String, Object> properties) throws Exception
	{
		return controller.Validate(CORE, properties).get(0).getErrorCode();
	}

	@Test
	@Order(1)
	void validatesGoodDatasource() throws Exception
	{
		assertTrue(controller.Validate(CORE, TestHost.datasource()).isEmpty());
	}

	@Test
	@Order(2)
	void createAddsColumnsToSchema() throws Exception
	{
		contacts = create(TestHost.datasource());
		IndexSchema schema = CoreCollections.getIndexSchema(coreCollections.getCoreContainer(), CORE);
		// Column types in the sample datasource must appear as schema fields of these Solr types,
		// under their cleaned names.
		assertEquals("pdate", schema.getField("datemodified").getType().getTypeName());
		assertEquals("pdouble", schema.getField("leadscore").getType().getTypeName());
		assertEquals("string", schema.getField("emailaddress").getType().getTypeName());
	}

	@Test
	@Order(3)
	void fullCrawlIndexesEveryRow() throws Exception
	{
		contactsJob = controller.defineJob(contacts);
		CrawlStatus status = crawl(contactsJob);
		assertEquals(JobState.FINISHED, status.getState());
		assertEquals(0, status.getErrorCode());
		// All five stub contacts count as both found and new on the first run.
		assertEquals(5, status.getCounter(CrawlStatus.Counter.New));
		assertEquals(5, status.getCounter(CrawlStatus.Counter.Found));
		// The first push tags its documents with sea_push_counter 1, so this query picks out just
		// that run's rows.
		Map<String, SolrDocument> docs = docs("sea_push_counter:1");
		assertEquals(Set.of("101", "102", "103", "104", "105"), docs.keySet());
		assertEquals("ada@example.com", docs.get("101").getFieldValue("emailaddress"));
		assertNotNull(contacts.getLastRunDate());
		// The controller gives the datasource to the CollectionManager, which TestHost stores in
		// kept under the core name; the very same instance must come back.
		assertSame(contacts, TestHost.kept.get(CORE));
	}

	@Test
	@Order(4)
	void incrementalCrawlExportsOnlyRowsModifiedSinceLastRun() throws Exception
	{
		// Rerunning the same job id is what makes this run incremental. Only two rows return, and
		// they carry push counter 2.
		CrawlStatus status = crawl(contactsJob);
		assertEquals(JobState.FINISHED, status.getState());
		assertEquals(2, status.getCounter(CrawlStatus.Counter.New));
		assertEquals(Set.of("104", "105"), docs("sea_push_counter:2").keySet());
	}

	@Test
	@Order(5)
	void activityCrawlIndexesItsOwnRows() throws Exception
	{
		// Later key, value pairs replace sample properties. The contacts rows have no activityid
		// field, so the query below matches only this table's three rows.
		EloquaDataSource opens = create(TestHost.datasource("name", "Opens", "tablename", "emailopen", "primary_key", "activityid", "columns",
				Map.of("activityid", "string", "activitytype", "string", "activitydate", "date", "subjectline", "text")));
		assertEquals(JobState.FINISHED, crawl(controller.defineJob(opens)).getState());
		assertEquals(Set.of("9001", "9002", "9003"), docs("activityid:*").keySet());
	}

	@Test
	@Order(6)
	void stopEndsRunningCrawl() throws Exception
	{
		// Stop is requested right after start. Up to 60 sleeps of 500 ms (about 30 s) are allowed
		// for the job to leave the active states, and it must end STOPPED with no error code.
		controller.startJob(contactsJob);
		controller.stopJob(contactsJob);
		CrawlStatus status = controller.getJobState(contactsJob).getStatus();
		for (int i = 0; i < 60 && ACTIVE.contains(status.getState()); i++)
			Thread.sleep(500);
		assertEquals(JobState.STOPPED, status.getState());
		assertEquals(0, status.getErrorCode());
	}

	@Test
	void validateReportsFirstFailure() throws Exception
	{
		// Each datasource breaks a single property: empty columns, a blank table name, a wrong
		// password, then a column name containing a space.
		assertEquals(332, validateCode(TestHost.datasource("columns", "{}")));
		assertEquals(333, validateCode(TestHost.datasource("tablename", " ")));
		assertEquals(331, validateCode(TestHost.datasource("password", "wrong")));
		assertEquals(60, validateCode(TestHost.datasource("columns", Map.of("first name", "text"))));
	}

	@Test
	void mapsManagerStatusToJobState()
	{
		// Any Status missing from this map makes expected.get return null, so a new Status value
		// fails here unless the controller maps it to null.
		Map<Status, JobState> expected = Map.ofEntries(Map.entry(Status.STARTED, JobState.RUNNING), Map.entry(Status.RUNNING, JobState.RUNNING),
				Map.entry(Status.EXPORT, JobState.RUNNING), Map.entry(Status.DATAEXPORT, JobState.RUNNING), Map.entry(Status.SYNC, JobState.SYNCING),
				Map.entry(Status.SYNCPOLL, JobState.SYNCING), Map.entry(Status.NOTSTARTED, JobState.EXCEPTION), Map.entry(Status.FAILED, JobState.EXCEPTION),
				Map.entry(Status.STOPPED, JobState.STOPPED), Map.entry(Status.SUCCESS, JobState.FINISHED), Map.entry(Status.STOPPING, JobState.STOPPING));
		for (Status status : Status.values())
			assertEquals(expected.get(status), EloquaCrawlerController.getStatusToJobStateMapping(status), status.name());
		// Only these four states need a stop check; every other JobState must give false.
		Set<JobState> stoppable = EnumSet.of(JobState.RUNNING, JobState.SYNCING, JobState.UNKNOWN, JobState.STARTING);
		for (JobState state : JobState.values())
			assertEquals(stoppable.contains(state), EloquaCrawlerController.isStopStateCheckNeeded(state), state.name());
	}

	@Test
	void taskQueueDropsBlanksAndCopiesKeyOnlyWhenBothNamesSet() throws Exception
	{
		EloquaSolrTaskQueue queue = new EloquaSolrTaskQueue(CORE, "test");
		queue.seaPushCounter = 7;
		queue.solrContentId = "id";
		queue.primaryKey = "contactid";
		// The row holds one real value plus a blank value, an empty key and a null value (added
		// below, since Map.of rejects nulls). Only contactid should survive, along with the
		// counter and the copied id.
		Map<String, String> row = new HashMap<String, String>(Map.of("contactid", "5", "lastname", " ", "", "x"));
		row.put("firstname", null);
		DataDefintion data = new DataDefintion();
		data.items = List.of(row);
		SolrInputDocument doc = queue.getDocuments(data).get(0);
		assertEquals(Set.of("sea_push_counter", "contactid", "id"), Set.copyOf(doc.getFieldNames()));
		// With both primaryKey and solrContentId set, the value of contactid (5) is copied into
		// the id field.
		assertEquals("5", doc.getFieldValue("id"));
		assertEquals(7, doc.getFieldValue("sea_push_counter"));
		// A blank primaryKey, or an empty solrContentId further down, stops the copy into id.
		queue.primaryKey = " ";
		assertFalse(queue.getDocuments(data).get(0).containsKey("id"));
		queue.primaryKey = "contactid";
		queue.solrContentId = "";
		assertFalse(queue.getDocuments(data).get(0).containsKey("id"));
	}

	@Test
	void jobNameKeyJoinsIdAndDisplayName()
	{
		EloquaDataSource ds = new EloquaDataSource("eloqua", CORE);
		ds.setProperty("name", "My Leads");
		// The key is "eloqua__", the datasource id, "_" and the display name with spaces turned
		// into hyphens ("My Leads" becomes "My-Leads"). A blank name leaves nothing after the last
		// underscore.
		assertEquals("eloqua__" + ds.getId() + "_My-Leads", ds.getJobNameKey());
		ds.setProperty("name", " ");
		assertEquals("eloqua__" + ds.getId() + "_", ds.getJobNameKey());
	}
}
