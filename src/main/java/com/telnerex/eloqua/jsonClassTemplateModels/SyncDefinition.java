package com.telnerex.eloqua.jsonClassTemplateModels;

/**
 * Sync model: the export it syncs, its own uri and its status.
 */
public class SyncDefinition
{
	public String syncedInstanceUri;
	public String uri;
	public SyncStatusType status;

	public SyncDefinition()
	{
	}

	@Override
	public String toString()
	{
		return "syncedInstanceUri: " + syncedInstanceUri + "\n uri: " + uri + "\n status: " + status;
	}
}
