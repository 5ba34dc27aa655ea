/*
 * Checks that EloquaHttpRequests retries a 503 per call and does not share one retry budget across
 * calls. A local HttpServer fails every odd-numbered request, so each of six calls needs exactly
 * one retry.
 */
package com.telnerex.eloqua.eloquaHttpOperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class EloquaHttpRequestsTest
{
	@Test
	void everyCallGetsItsOwnRetries() throws Exception
	{
		// Every other request answers 503, so each call needs one retry.
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Odd-numbered requests (1, 3, 5...) get 503, and even-numbered ones get 200. A length
			// of -1 sends no body.
			ex.sendResponseHeaders(requests.incrementAndGet() % 2 == 1 ? 503 : 200, -1);
			ex.close();
		});
		server.start();
		try
		{
			// Company, user, password and the local server's base address.
			EloquaHttpRequests http = new EloquaHttpRequests("co", "me", "pw", "http://127.0.0.1:" + server.getAddress().getPort());
			for (int call = 1; call <= 6; call++)
			{
				EloquaHttpResponse response = http.EloquaHttpGetRequest("/id");
				assertNull(response.exception, "call " + call);
				assertEquals(200, response.statusCode);
			}
		}
		finally
		{
			server.stop(0);
		}
	}
}
