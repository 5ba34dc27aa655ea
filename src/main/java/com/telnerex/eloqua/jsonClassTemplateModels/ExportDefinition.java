/*
 * Holds an export's settings as public fields: a map of fields, a filter string, record limit,
 * retention and auto-delete durations, creation and update metadata, size used, sync actions and
 * its uri. Number types are mixed: autoDeleteDuration is an Integer and kbUsed a Long, while
 * maxRecords and dataRetentionDuration are strings.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

import java.util.List;
import java.util.Map;

public class ExportDefinition
{
	public Integer			autoDeleteDuration;
	public String			createdAt;
	public String			createdBy;
	public String			dataRetentionDuration;
	public Map<String,String>	fields;
	public String			filter;
	public Long			kbUsed;
	public String			maxRecords;
	public String			name;
	public List<SyncActions>	syncActions;
	public String			updatedAt;
	public String			updatedBy;
	public String			uri;

	public ExportDefinition()
	{
	}

	@Override
	public String toString()
	{
		return " autoDeleteDuration: " + autoDeleteDuration + "\n createdAt: " + createdAt + "\n createdBy" + createdBy + "\n dataRetentionDuration: " + dataRetentionDuration + "\n fields: " + fields + "\n filter: " + filter + "\n kbUsed: " + kbUsed + "\n maxRecords: " + maxRecords + "\n name : " + name + "\n syncActions:" + syncActions + "\n updatedAt: " + updatedAt + "\n updatedBy: " + updatedBy + "\n uri: " + uri + "\n\n"; 
		      
	}
}
