/*
 * Holds site, user and URL details, printing each section on its own line.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class EloquaLoginResponse
{
	public Site site;
	public User user;
	public Urls urls;

	@Override
	public String toString()
	{
		return "Site:" + site + "\nUser:" + user + "\nUrls:" + urls + "\n";
	}
}
