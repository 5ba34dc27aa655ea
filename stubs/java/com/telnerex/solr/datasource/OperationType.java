/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.solr.datasource;

/** What the host is doing to a datasource. */
public enum OperationType
{
	CREATE, MODIFY
}
