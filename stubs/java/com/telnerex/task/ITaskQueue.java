/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.task;

import java.util.Set;

/** A queue that takes pages of records and indexes them. */
public interface ITaskQueue
{
	void CustomInitialize(Set<String> fields);

	void EnqueueTask(Object task);

	int getErrorCode();

	String getErrorMessage();

	void Dispose() throws Exception;
}
