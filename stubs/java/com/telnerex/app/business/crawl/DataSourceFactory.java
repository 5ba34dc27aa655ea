/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.exception.CvException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Builds the datasource class registered for a property map's type. */
public class DataSourceFactory implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected final Map<String, Class<? extends DataSource>> impls = new HashMap<String, Class<? extends DataSource>>();

	public DataSourceFactory(CrawlerController cc)
	{
	}

	public DataSource create(Map<String, Object> m, String collection) throws Exception
	{
		String type = String.valueOf(m.get("type"));
		Class<? extends DataSource> impl = impls.get(type);
		if (impl == null)
			throw new CvException(1, "Unknown datasource type " + type);
		DataSource ds = impl.getConstructor(String.class, String.class).newInstance(type, collection);
		m.forEach(ds::setProperty);
		return ds;
	}
}
