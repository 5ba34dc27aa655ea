package com.telnerex.eloqua;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.eloqua.crawl.EloquaCrawlerController;
import com.telnerex.eloqua.eloquaExposedClasses.Request;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.stubs.EloquaServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Guice;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Joins the tests to the Eloqua stand-in server and the embedded Solr of the stand-in host, once per run. */
public class TestHost
{
	public static final String CORE = "eloqua";
	public static final Map<String, DataSource> kept = new ConcurrentHashMap<String, DataSource>();
	private static CoreCollections coreCollections;

	public static synchronized CoreCollections start() throws Exception
	{
		if (coreCollections == null)
		{
			System.setProperty("eloqua.login.url", new EloquaServer(Paths.get("stubs", "eloqua-data.json")).start(0));
			coreCollections = new CoreCollections();
		}
		return coreCollections;
	}

	/** The controller as the host injects it. */
	public static EloquaCrawlerController controller() throws Exception
	{
		CoreCollections cc = start();
		CollectionManager cm = kept::put;
		return Guice.createInjector(binder -> {
			binder.bind(CoreCollections.class).toInstance(cc);
			binder.bind(CollectionManager.class).toInstance(cm);
		}).getInstance(EloquaCrawlerController.class);
	}

	/** The sample datasource's properties, with the given key, value pairs put over them. */
	public static Map<String, Object> datasource(Object... replaced) throws Exception
	{
		Map<String, Object> properties = new Gson().fromJson(Files.readString(Paths.get("example", "sample-datasource.json")),
				new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
		for (int i = 0; i < replaced.length; i += 2)
			properties.put((String) replaced[i], replaced[i + 1]);
		return properties;
	}

	/** A request with the sample data's login. */
	public static Request request(String tableName)
	{
		Request req = new Request();
		req.companyName = "DemoCompany";
		req.userName = "demo.user";
		req.password = "demo-pass";
		req.tableName = tableName;
		return req;
	}
}
