/*
 * Holds a sync action's destination, action and status as package-private strings.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

public class SyncActions
{
	String destination;
	String action;
	String status;

	public SyncActions()
	{
	}

	@Override
	public String toString()
	{
		return "Destination: " + destination + "  action: " + action + "  status: " + status; 
	}
}
