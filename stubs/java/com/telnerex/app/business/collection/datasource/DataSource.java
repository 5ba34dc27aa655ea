/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.collection.datasource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** A datasource as the host stores it: a property map, its id and collection. */
public class DataSource implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final AtomicLong nextId = new AtomicLong();
	private static final String PUSH_COUNTER = "sea_push_counter";

	public enum Type
	{
		eloqua
	}

	private final DataSourceId id = new DataSourceId(nextId.incrementAndGet());
	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());
	private String collection;

	protected DataSource()
	{
	}

	public DataSource(String type, String crawlerType, String collection)
	{
		this.collection = collection;
	}

	public DataSourceId getId()
	{
		return id;
	}

	public String getCollection()
	{
		return collection;
	}

	public String getDisplayName()
	{
		return getString("name");
	}

	public String getLookupParamString()
	{
		return getString("lookupparams");
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	public String getString(String key)
	{
		Object value = properties.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/** A Boolean, or the text "true"; absent is false. */
	public boolean getBoolean(String key)
	{
		Object value = properties.get(key);
		return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
	}

	/** A Map as it is, or a JSON object held as text. */
	public Map<?, ?> getHashMap(String key)
	{
		Object value = properties.get(key);
		if (value == null || value instanceof Map)
			return (Map<?, ?>) value;
		return new Gson().fromJson(value.toString(), new TypeToken<LinkedHashMap<String, String>>() {}.getType());
	}

	public int getSeaPushCounter()
	{
		return ((Number) properties.get(PUSH_COUNTER)).intValue();
	}

	public int getPrevSeaPushCounter()
	{
		return getSeaPushCounter() - 1;
	}

	public void incrSeaPushCounter()
	{
		setProperty(PUSH_COUNTER, getSeaPushCounter() + 1);
	}
}
