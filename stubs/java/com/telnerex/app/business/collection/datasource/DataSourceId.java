/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.collection.datasource;

/** A datasource's id; prints as its number. */
public record DataSourceId(long id)
{
	@Override
	public String toString()
	{
		return String.valueOf(id);
	}
}
