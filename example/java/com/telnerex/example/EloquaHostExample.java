/*
 * Example: plays the host platform's part for the Eloqua plug-in and runs each of its jobs from
 * typed commands. It builds the plug-in's classes as the host would and prints what they return.
 */
package com.telnerex.example;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.eloqua.crawl.EloquaCrawlerController;
import com.telnerex.eloqua.crawl.EloquaMetaInfo;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Guice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocumentList;

/**
 * Plays the host: reads datasource properties from the JSON file named in args[0], builds the
 * controller through Guice, then runs one typed command per input line.
 */
public class EloquaHostExample
{
	/**
	 * Used as the collection name in every controller call and as the Solr core that is queried.
	 */
	private static final String CORE = "eloqua";
	/**
	 * The job states that count as still going; "wait" keeps polling while the job is in one of
	 * them.
	 */
	private static final EnumSet<CrawlStatus.JobState> ACTIVE = EnumSet.of(CrawlStatus.JobState.STARTING,
			CrawlStatus.JobState.RUNNING, CrawlStatus.JobState.SYNCING, CrawlStatus.JobState.STOPPING);

	public static void main(String[] args) throws Exception
	{
		// A LinkedHashMap keeps the file's key order. Gson turns JSON numbers in an Object map
		// into Double.
		Map<String, Object> properties = new Gson().fromJson(Files.readString(Paths.get(args[0])),
				new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
		CoreCollections coreCollections = new CoreCollections();
		// Holds the last datasource handed to the collection manager for each collection.
		Map<String, DataSource> kept = new HashMap<String, DataSource>();
		// The host's collection manager, given as a lambda for updateDataSource, so every update
		// just lands in kept.
		CollectionManager cm = (collection, ds) -> kept.put(collection, ds);
		// The two instances are bound so that the controller receives the same core container and
		// collection manager used below.
		EloquaCrawlerController controller = Guice.createInjector(binder -> {
			binder.bind(CoreCollections.class).toInstance(coreCollections);
			binder.bind(CollectionManager.class).toInstance(cm);
		}).getInstance(EloquaCrawlerController.class);
		EloquaMetaInfo metaInfo = new EloquaMetaInfo();
		DataSource ds = null;
		CrawlId crawlId = null;

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("> ");
		for (String line; (line = in.readLine()) != null; System.out.print("> "))
		{
			// An empty line splits to a single empty word, which falls to the default case and
			// prints the command list.
			List<String> words = Arrays.asList(line.trim().split("\\s+"));
			try
			{
				switch (words.get(0))
				{
				case "tables":
				case "columns":
					GenericMetaInfo request = new GenericMetaInfo();
					request.username = (String) properties.get("username");
					request.password = (String) properties.get("password");
					request.companyName = (String) properties.get("companyname");
					// "tables" leaves schemaInfo null and asks for the table names only. "columns"
					// names the tables whose columns should be listed.
					if (words.get(0).equals("columns"))
					{
						request.schemaInfo = new GenericMetaInfo.SchemaInfo();
						request.schemaInfo.init();
						for (String table : words.subList(1, words.size()))
						{
							GenericMetaInfo.TableInfo tableInfo = new GenericMetaInfo.TableInfo();
							tableInfo.tableName = table;
							request.schemaInfo.tablesInfo.add(tableInfo);
						}
					}
					GenericMetaInfo info = metaInfo.getInfo(request);
					if (info.error != null)
						System.out.println("error " + info.error);
					else
						for (GenericMetaInfo.TableInfo table : info.schemaInfo.tablesInfo)
						{
							System.out.println(table.tableName);
							// Column lists appear only when tables were named, so a plain table
							// listing prints just the names.
							if (table.columnNames != null)
							{
								table.columnNames.forEach(c -> System.out.println("  " + c.columnName + ": " + c.dataType));
								System.out.println("  incremental: " + table.isIncremental + ", primary key: " + table.primaryKey);
							}
						}
					break;
				case "validate":
					List<ErrorObj> errors = controller.Validate(CORE, properties);
					System.out.println(errors.isEmpty() ? "valid" : "errors " + errors);
					break;
				case "create":
					// The factory builds the datasource, and CustomModification with CREATE adds
					// its columns to the core schema. The schema's fields are then printed to show
					// the result.
					ds = controller.getDataSourceFactory().create(properties, CORE);
					controller.CustomModification(ds, CORE, null, OperationType.CREATE);
					// Passes the datasource on as the host would after a create.
					cm.updateDataSource(CORE, ds);
					CoreCollections.getIndexSchema(coreCollections.getCoreContainer(), CORE).getFields()
							.forEach((name, field) -> System.out.println("  " + name + ": " + field.getType().getTypeName()));
					break;
				case "crawl":
					// The job is defined only once. Later "crawl" commands restart the same job
					// id, so the controller sees the same job again.
					if (crawlId == null)
						crawlId = controller.defineJob(ds);
					controller.startJob(crawlId);
					System.out.println("started job " + crawlId);
					break;
				case "wait":
					// Polls once a second, reading the state again each time, until the job leaves
					// the active states, then falls into "status".
					while (ACTIVE.contains(controller.getJobState(crawlId).getStatus().getState()))
						Thread.sleep(1000);
					// falls through to print the status
				case "status":
					CrawlStatus status = controller.getJobState(crawlId).getStatus();
					System.out.println("state " + status.getState() + ", new " + status.getCounter(CrawlStatus.Counter.New)
							+ ", found " + status.getCounter(CrawlStatus.Counter.Found) + ", code " + status.getErrorCode()
							+ ", message " + status.getMessage());
					break;
				case "stop":
					controller.stopJob(crawlId);
					System.out.println("stop requested");
					break;
				case "docs":
					// Opens the same core container that the controller writes to. numFound counts
					// every document, though at most five are printed.
					SolrDocumentList docs = new EmbeddedSolrServer(coreCollections.getCoreContainer(), CORE)
							.query(new SolrQuery("*:*").setRows(5)).getResults();
					System.out.println(docs.getNumFound() + " documents");
					docs.forEach(doc -> System.out.println("  " + doc));
					break;
				case "quit":
					// Exit never returns, so this case does not run into the default.
					System.exit(0);
				default:
					System.out.println("commands: tables, columns T..., validate, create, crawl, status, wait, stop, docs, quit");
				}
			}
			catch (Exception e)
			{
				// A failing command prints its exception, and the loop reads the next line.
				System.out.println("failed: " + e);
			}
		}
		// End of input ends the process with status 0.
		System.exit(0);
	}
}
