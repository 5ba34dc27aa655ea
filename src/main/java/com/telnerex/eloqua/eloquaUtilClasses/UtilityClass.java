package com.telnerex.eloqua.eloquaUtilClasses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Helpers shared by the SDK: field name cleaning, table id columns, date checks and stream reading.
 */
public class UtilityClass
{
	/**
	 * Eloqua's login address: the system property eloqua.login.url, read on each use, else
	 * https://login.eloqua.com.
	 */
	public static String getLoginUrl()
	{
		return System.getProperty("eloqua.login.url", "https://login.eloqua.com");
	}

	/**
	 * Letters and digits only, lower-cased: "Date Modified" and "DateModified" both give
	 * "datemodified".
	 */
	public static String getCleanFieldName(String name)
	{
		if (name == null)
			return null;
		return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
	}

	/**
	 * "contacts" gives "contactid", "accounts" gives "accountid".
	 */
	public static String getTableIdDisplayName(String tableName)
	{
		return getCleanFieldName(getEntityName(tableName)) + "id";
	}

	/**
	 * "contacts" gives "{{Contact.Id}}", "accounts" gives "{{Account.Id}}".
	 */
	public static String getTableIdInternalName(String tableName)
	{
		String entity = getEntityName(tableName);
		return "{{" + entity.substring(0, 1).toUpperCase() + entity.substring(1) + ".Id}}";
	}

	/**
	 * The singular entity name of an endpoint table: "contacts" gives "contact".
	 */
	private static String getEntityName(String tableName)
	{
		return tableName.endsWith("s") ? tableName.substring(0, tableName.length() - 1) : tableName;
	}

	/**
	 * Strict parse of value against pattern; null or non-matching text gives false.
	 */
	public static boolean isValidDateFormat(String value, String pattern)
	{
		if (value == null)
			return false;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try
		{
			return format.format(format.parse(value)).equals(value);
		}
		catch (ParseException e)
		{
			return false;
		}
	}

	/**
	 * The whole stream as UTF-8 text.
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		is.close();
		return out.toString(StandardCharsets.UTF_8);
	}
}
