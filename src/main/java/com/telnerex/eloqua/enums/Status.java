/*
 * Lists job states, including the export, sync, poll and data-export stages.
 */
package com.telnerex.eloqua.enums;

public enum Status
{
	STARTED,
	STOPPED,
	FAILED,
	RUNNING,
	NOTSTARTED,
	EXPORT,
	SYNC,
	SYNCPOLL,
	DATAEXPORT,
	SUCCESS,
	STOPPING;
}
