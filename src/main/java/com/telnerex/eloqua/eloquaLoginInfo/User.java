/*
 * Holds a user's id, login name, display name, first and last name and email address as strings;
 * toString prints each on its own tab-indented line.
 */
package com.telnerex.eloqua.eloquaLoginInfo;

public class User
{
	public String id;
	public String userName;
	public String displayName;
	public String firstName;
	public String lastName;
	public String emailAddress;

	@Override
	public String toString()
	{
		return "\n\t id=" + id + "\n\t userName=" + userName + "\n\t displayName=" + displayName + "\n\t firstName=" + firstName + "\n\t lastName=" + lastName + "\n\t emailAddress=" + emailAddress;
	}
}
