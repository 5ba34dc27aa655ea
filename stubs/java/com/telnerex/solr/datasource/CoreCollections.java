/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.solr.datasource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.IndexSchema;

/**
 * The host's embedded Solr: a copy of the Solr home in stubs/solr, made under target/ so that runs
 * never change tracked files.
 */
public class CoreCollections
{
	private static volatile CoreContainer shared;
	private final CoreContainer coreContainer;

	public CoreCollections() throws IOException
	{
		Path source = Paths.get("stubs", "solr");
		Path home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "solr-home");
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path file : (Iterable<Path>) files::iterator)
				if (!file.equals(source))
					Files.copy(file, home.resolve(source.relativize(file).toString()));
		}
		coreContainer = CoreContainer.createAndLoad(home.toAbsolutePath());
		shared = coreContainer;
	}

	public CoreContainer getCoreContainer()
	{
		return coreContainer;
	}

	/** The container the last CoreCollections loaded, for the host's task queues and counts. */
	public static CoreContainer getSharedContainer()
	{
		return shared;
	}

	public static IndexSchema getIndexSchema(CoreContainer container, String coreName)
	{
		try (SolrCore core = container.getCore(coreName))
		{
			return core.getLatestSchema();
		}
	}
}
