/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.interfaces;

import com.telnerex.app.business.collection.datasource.DataSource;

/** Where the host keeps a collection's datasources. */
public interface CollectionManager
{
	void updateDataSource(String collection, DataSource ds);
}
