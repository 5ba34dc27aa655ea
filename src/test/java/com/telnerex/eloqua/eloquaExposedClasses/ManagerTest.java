/*
 * Drives the static Manager, which keeps running executors in threadManager under their job names.
 * All the tests share that map, so each test stops and removes the jobs it started. Checks cover
 * missing requests, blank company names, bad incremental dates, unknown job names, restarts with
 * and without forceRestart, and login refusal.
 */
package com.telnerex.eloqua.eloquaExposedClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnerex.eloqua.TestHost;
import com.telnerex.eloqua.crawl.EloquaSolrTaskQueue;
import com.telnerex.eloqua.eloquaClients.EloquaExecutor;
import com.telnerex.eloqua.enums.Status;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagerTest
{
	@BeforeAll
	static void startHost() throws Exception
	{
		TestHost.start();
	}

	@Test
	void checksRequests() throws Exception
	{
		// A null request gives 7 both to create and to validateLogIn.
		assertEquals(7, Manager.create("checks", null).getErrorCode());
		assertEquals(7, Manager.validateLogIn(null).getErrorCode());
		Request noCompany = TestHost.request("contacts");
		noCompany.companyName = "";
		assertEquals(13, Manager.getTables(noCompany).getStatus().getErrorCode());
		Request badDate = TestHost.request("contacts");
		badDate.taskQueue = new EloquaSolrTaskQueue(TestHost.CORE, "checks");
		badDate.isIncremental = true;
		// Month 13 fails the strict date check, so create reports FAILED with code 88 in its
		// message. After that the job name is as unknown as one never created.
		badDate.lastRunDate = "2024-13-01 00:00:00";
		StatusResponse resp = Manager.create("checks", badDate);
		assertEquals(Status.FAILED, resp.getStatus());
		assertTrue(resp.getMsg().contains("[Error Code]: 88"), resp.getMsg());
		assertEquals(234, Manager.getStatus("checks").getErrorCode());
	}

	@Test
	void unknownJobGives234()
	{
		assertEquals(234, Manager.getStatus("nosuchjob").getErrorCode());
		assertEquals(234, Manager.stopJob("nosuchjob").getErrorCode());
		assertEquals(234, Manager.removeJob("nosuchjob").getErrorCode());
	}

	@Test
	void runningJobIsNotReplacedWithoutForceRestart() throws Exception
	{
		Request req = TestHost.request("accounts");
		req.taskQueue = new EloquaSolrTaskQueue(TestHost.CORE, "accounts");
		assertEquals(Status.STARTED, Manager.create("running", req).getStatus());
		// Creating under a name whose job is still running gives 231 when forceRestart is unset.
		assertEquals(231, Manager.create("running", req).getErrorCode());
		// stopJob reports STOPPING. The status read afterwards must already be STOPPED.
		assertEquals(Status.STOPPING, Manager.stopJob("running").getStatus());
		assertEquals(Status.STOPPED, Manager.getStatus("running").getStatus());
		Manager.removeJob("running");
	}

	@Test
	void stopsJobThatFailedLoginAndJobReplacedByForcedRestart() throws Exception
	{
		Request bad = TestHost.request("accounts");
		bad.password = "wrong";
		bad.taskQueue = new EloquaSolrTaskQueue(TestHost.CORE, "badlogin");
		// A job whose login fails can still be stopped and removed.
		Manager.create("badlogin", bad);
		assertEquals(Status.STOPPING, Manager.stopJob("badlogin").getStatus());
		Manager.removeJob("badlogin");

		Request req = TestHost.request("accounts");
		req.taskQueue = new EloquaSolrTaskQueue(TestHost.CORE, "first");
		Manager.create("restart", req);
		// The first executor is taken from the map before the forced restart replaces it, so its
		// own status can be checked afterwards.
		EloquaExecutor first = Manager.threadManager.get("restart");
		req.taskQueue = new EloquaSolrTaskQueue(TestHost.CORE, "second");
		req.forceRestart = true;
		// With forceRestart the second create starts a new job, and the replaced executor must be
		// STOPPED.
		assertEquals(Status.STARTED, Manager.create("restart", req).getStatus());
		assertEquals(Status.STOPPED, first.getStatus().getStatus());
		Manager.stopJob("restart");
		Manager.removeJob("restart");
	}

	@Test
	void loginRefusedByNotAuthenticatedBody()
	{
		Request req = TestHost.request(null);
		req.password = "wrong";
		StatusResponse resp = Manager.validateLogIn(req);
		assertEquals(331, resp.getErrorCode());
		// The refusal message includes the server's response body.
		assertTrue(resp.getMsg().contains("\"Not authenticated.\""), resp.getMsg());
	}
}
