/*
 * Base Eloqua HTTP client that passes the credentials and endpoint to its parent and keeps one
 * Gson instance for subclasses to share.
 */
package com.telnerex.eloqua.eloquaClients;

import com.telnerex.eloqua.eloquaHttpOperations.EloquaHttpRequests;
import com.google.gson.Gson;

public class EloquaBaseClient extends EloquaHttpRequests
{
	private Gson gson;

	public Gson getGsonInstance()
	{
		return gson;
	}

	public EloquaBaseClient(String companyName, String userName, String password, String uri)
	{
		super(companyName, userName, password, uri);
		gson = new Gson();
	}
}
