/*
 * Sends JSON requests over HttpURLConnection to paths joined onto a base URI, with a Basic
 * authorization header built once from company, user and password. The DELETE, GET, POST and PUT
 * helpers prefix the base URI and hand off to execute. execute writes the body for POST and PUT,
 * reads the reply into an EloquaHttpResponse and records failures there instead of throwing. On a
 * socket timeout, or a failure whose status is 200, 500 or 503, it sleeps and calls itself again
 * while the instance's retryLimitCounter is above zero.
 */
package com.telnerex.eloqua.eloquaHttpOperations;

import com.telnerex.eloqua.enums.HttpRequestType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class EloquaHttpRequests
{
	private static Logger	 log	             = Logger.getLogger(EloquaHttpRequests.class);
	protected String	 baseUri;
	private String		 authToken;
	private int		 timeOut;
	private int		 retryLimit;
	private int		 retryAfter;
	private boolean		 isRetryOptionEnabled;
	private int		 retryLimitCounter;

	public EloquaHttpRequests(String companyName, String userName, String password, String uri)
	{
		this.baseUri = uri;
		// The credential string is company, one backslash, user, colon, password: company Acme,
		// user bob and password pw give the Base64 input Acme\bob:pw.
		this.authToken = "Basic " + DatatypeConverter.printBase64Binary((companyName + "\\" + userName + ":" + password).getBytes());
		// Values are milliseconds: 60000 is one minute for connecting and for reading, and
		// retryAfter pauses 5 seconds.
		this.timeOut = 60000;
		this.retryLimit = 5;
		this.retryAfter = 5000;
		// Each call has its own retries: the counter is restored when a request ends.
		this.retryLimitCounter = retryLimit;
		this.isRetryOptionEnabled = true;
	}

	/**
	 * The response is dropped, so callers cannot see a failed DELETE's status.
	 */
	public void EloquaHttpDeleteRequest(String uri)
	{
		execute(baseUri + uri, HttpRequestType.DELETE, null);
	}

	public EloquaHttpResponse EloquaHttpGetRequest(String uri)
	{
		return execute(baseUri + uri, HttpRequestType.GET, null);
	}

	public EloquaHttpResponse EloquaHttpPostRequest(String uri, String body)
	{
		return execute(baseUri + uri, HttpRequestType.POST, body);
	}

	public EloquaHttpResponse EloquaHttpPutRequest(String uri, String body)
	{
		return execute(baseUri + uri, HttpRequestType.PUT, body);
	}

	/**
	 * Takes a complete URI, unlike the helpers. Status stays 0 if no connection was opened and
	 * becomes -1 if it cannot be read.
	 */
	public EloquaHttpResponse execute(String uri, HttpRequestType method, String body)
	{
		EloquaHttpResponse response = new EloquaHttpResponse();

		URL url = null;
		HttpURLConnection conn = null;
		try
		{
			log.debug("excuting http request: URI: " + uri + " Request type: " + method + " body :" + body);
			url = new URL(uri);

			conn = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so a 3xx status comes back to the caller.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.setRequestMethod(method.toString());

			log.debug("setting request headers");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", authToken);

			// body must be non-null here; a null body throws NullPointerException, which the catch
			// below records.
			if (method == HttpRequestType.POST || method == HttpRequestType.PUT)
			{
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes());
				os.flush();
				os.close();
			}

			log.debug("Reading response from the stream");
			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;

			// readLine drops line breaks, so multi-line replies are joined without separators.
			while ((line = rd.readLine()) != null)
			{
				response.body += line;
			}
			rd.close();

			// For 4xx and 5xx replies getInputStream has already thrown IOException, so those
			// codes are picked up in the catch block.
			response.statusCode = conn.getResponseCode();

			if (response.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR ||  response.statusCode==HttpURLConnection.HTTP_UNAVAILABLE)
			{
				throw new Exception("HTTP 500 or 503 error");
			}
		}
		catch (Exception e)
		{
			try
			{
				if (conn != null)
					response.statusCode = conn.getResponseCode();
			}
			catch (IOException e1)
			{
				response.statusCode = -1;
				log.error("Status could not be determined" + e1.getMessage());
			}
			response.exception = e.getMessage();
			log.error("Http Connection failed " + e.getMessage());

			// Retry on timeouts and server errors while retries remain
			if (isRetryOptionEnabled && ((e instanceof SocketTimeoutException) || response.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR  || response.statusCode==HttpURLConnection.HTTP_UNAVAILABLE || response.statusCode == HttpURLConnection.HTTP_OK))
			{
				try
				{
					// The pause comes before the counter check, so the attempt that exhausts
					// retries still waits retryAfter first.
					Thread.sleep(retryAfter);
				}
				catch (InterruptedException e1)
				{
					log.error("Thread.sleep inturrupted");
					response.exception = "Thread.sleep inturrupted";
					// Restoring the interrupt flag lets the caller still see the interruption.
					Thread.currentThread().interrupt();
					return response;
				}
				if (retryLimitCounter > 0)
				{
					log.error("Retrying...");
					retryLimitCounter--;
					return execute(uri, method, body);
				}
				else
				{
					response.exception = "Failed after " + retryLimit + " retries : " + e.getMessage();
				}
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
			retryLimitCounter = retryLimit;
		}
		return response;
	}
}
