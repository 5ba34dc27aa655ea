/* Stand-in for Eloqua: its login endpoint and the bulk API 2.0 exports, worked out on a JSON data file; not Eloqua. */
package com.telnerex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the requests the SDK sends: GET /id, then under /api/bulk/{version}/ the entity fields,
 * export definitions, syncs with their status and logs, and pages of the synced rows.
 */
public class EloquaServer
{
	private static final Pattern CONDITION = Pattern.compile("\\s*'([^']*)'\\s*(!=|>=|<=|=|>|<)\\s*'([^']*)'\\s*");
	private static final Gson gson = new Gson();

	/** The data file: the one valid login and the entities by name. */
	static class Data
	{
		String company;
		String user;
		String password;
		Map<String, Entity> tables;
	}

	static class Entity
	{
		List<Map<String, String>> fields;
		List<Map<String, String>> rows;

		boolean holds(String statement)
		{
			return (fields != null && fields.stream().anyMatch(f -> statement.equals(f.get("statement"))))
					|| rows.stream().anyMatch(r -> r.containsKey(statement));
		}
	}

	static class Export
	{
		transient String entity;
		String name;
		Map<String, String> fields;
		String filter;
		String uri;
		transient List<Map<String, String>> staged = new ArrayList<Map<String, String>>();
	}

	static class Sync
	{
		String syncedInstanceUri;
		String status;
		String uri;
		transient List<String> logs = new ArrayList<String>();
	}

	private final Data data;
	private final String expectedAuth;
	private final List<Export> exports = new ArrayList<Export>();
	private final List<Sync> syncs = new ArrayList<Sync>();
	private String bulkBase;

	public EloquaServer(Path dataFile) throws IOException
	{
		data = gson.fromJson(Files.readString(dataFile), Data.class);
		expectedAuth = "Basic " + Base64.getEncoder().encodeToString((data.company + "\\" + data.user + ":" + data.password).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts on 127.0.0.1 (port 0 takes a free one) and gives the address for eloqua.login.url. */
	public String start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		bulkBase = base + "/api/bulk/{version}/";
		return base;
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println(new EloquaServer(Paths.get(args[1])).start(Integer.parseInt(args[0])));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String[] path = ex.getRequestURI().getPath().toLowerCase().replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
			boolean authorized = expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"));
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.length == 1 && path[0].equals("id"))
				reply(ex, 200, authorized ? login() : "\"Not authenticated.\"");
			else if (path.length < 4 || !path[0].equals("api") || !path[1].equals("bulk"))
				reply(ex, 404, "");
			else if (!authorized)
				reply(ex, 401, "\"Not authenticated.\"");
			else
				bulk(ex, java.util.Arrays.copyOfRange(path, 3, path.length), body);
		}
		catch (Exception e)
		{
			reply(ex, 400, gson.toJson(Map.of("failures", List.of(String.valueOf(e.getMessage())))));
		}
	}

	private String login()
	{
		JsonObject json = new JsonObject();
		json.add("site", gson.toJsonTree(Map.of("id", "1", "name", data.company)));
		json.add("user", gson.toJsonTree(Map.of("id", "1", "userName", data.user)));
		Map<String, Object> rest = Map.of("standard", bulkBase.replace("/bulk/", "/rest/"), "bulk", bulkBase);
		json.add("urls", gson.toJsonTree(Map.of("base", bulkBase.replace("/api/bulk/{version}/", ""), "apis", Map.of("rest", rest))));
		return json.toString();
	}

	private synchronized void bulk(HttpExchange ex, String[] p, String body) throws IOException
	{
		String method = ex.getRequestMethod();
		if (p[0].equals("syncs"))
		{
			if (p.length == 1 && method.equals("POST"))
				reply(ex, 201, gson.toJson(sync(gson.fromJson(body, Sync.class).syncedInstanceUri)));
			else if (p.length >= 2 && Integer.parseInt(p[1]) <= syncs.size())
			{
				Sync sync = syncs.get(Integer.parseInt(p[1]) - 1);
				// Each log item here is a bare message string, whereas Eloqua returns each item as
				// an object with fields such as its severity and message.
				reply(ex, 200, p.length == 2 ? gson.toJson(sync) : gson.toJson(Map.of("items", sync.logs)));
			}
			else
				reply(ex, 404, "");
			return;
		}
		Entity entity = data.tables.get(p[0]);
		if (entity == null)
			reply(ex, 404, "");
		else if (p.length == 2 && p[1].equals("fields") && entity.fields != null)
			reply(ex, 200, gson.toJson(Map.of("items", entity.fields)));
		else if (p.length == 2 && p[1].equals("exports") && method.equals("POST"))
		{
			Export export = gson.fromJson(body, Export.class);
			for (String statement : export.fields.values())
				if (!entity.holds(statement))
				{
					reply(ex, 400, gson.toJson(Map.of("failures", List.of("Unknown field statement " + statement))));
					return;
				}
			export.entity = p[0];
			export.uri = "/" + p[0] + "/exports/" + (exports.size() + 1);
			exports.add(export);
			reply(ex, 201, gson.toJson(export));
		}
		else if (p.length == 4 && p[1].equals("exports") && p[3].equals("data") && Integer.parseInt(p[2]) <= exports.size())
			reply(ex, 200, gson.toJson(page(exports.get(Integer.parseInt(p[2]) - 1).staged, ex.getRequestURI().getQuery())));
		else
			reply(ex, 404, "");
	}

	/** Stages the export's rows that pass its filter, each reduced to the export's fields. */
	private Sync sync(String syncedInstanceUri)
	{
		Sync sync = new Sync();
		sync.syncedInstanceUri = syncedInstanceUri;
		sync.uri = "/syncs/" + (syncs.size() + 1);
		syncs.add(sync);
		Export export = exports.stream().filter(e -> e.uri.equalsIgnoreCase(syncedInstanceUri)).findFirst().orElse(null);
		try
		{
			if (export == null)
				throw new IllegalArgumentException("No export at " + syncedInstanceUri);
			Entity entity = data.tables.get(export.entity);
			List<Map<String, String>> staged = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : entity.rows)
				if (matches(entity, row, export.filter))
				{
					Map<String, String> item = new LinkedHashMap<String, String>();
					export.fields.forEach((name, statement) -> item.put(name, row.get(statement)));
					staged.add(item);
				}
			export.staged = staged;
			sync.status = "success";
			sync.logs.add("Successfully exported " + staged.size() + " records");
		}
		catch (IllegalArgumentException e)
		{
			sync.status = "error";
			sync.logs.add(e.getMessage());
		}
		// Eloqua runs a sync in the background and reports it as pending until it ends. This stub
		// has already finished the work above, so only this reply says pending, and a later GET of
		// the sync at once gives success or error.
		Sync answer = new Sync();
		answer.syncedInstanceUri = sync.syncedInstanceUri;
		answer.uri = sync.uri;
		answer.status = "pending";
		return answer;
	}

	/** Conditions joined by " AND ", each 'statement' op 'value'; numbers compare as numbers. */
	private static boolean matches(Entity entity, Map<String, String> row, String filter)
	{
		if (filter == null || filter.isBlank())
			return true;
		// Only conditions joined by AND are read. Eloqua's export filters also take OR and NOT;
		// here such a filter fails the pattern, so the sync ends in error.
		for (String condition : filter.split(" AND "))
		{
			Matcher m = CONDITION.matcher(condition);
			if (!m.matches() || !entity.holds(m.group(1)))
				throw new IllegalArgumentException("Invalid filter condition: " + condition);
			String value = row.getOrDefault(m.group(1), "");
			int c;
			try
			{
				c = Double.compare(Double.parseDouble(value), Double.parseDouble(m.group(3)));
			}
			catch (NumberFormatException e)
			{
				c = value.compareTo(m.group(3));
			}
			boolean pass = switch (m.group(2))
			{
				case "=" -> c == 0;
				case "!=" -> c != 0;
				case ">" -> c > 0;
				case "<" -> c < 0;
				case ">=" -> c >= 0;
				default -> c <= 0;
			};
			if (!pass)
				return false;
		}
		return true;
	}

	private static Map<String, Object> page(List<Map<String, String>> rows, String query)
	{
		int offset = 0, limit = 1000;
		for (String param : query == null ? new String[0] : query.split("&"))
		{
			String[] kv = param.split("=", 2);
			if (kv[0].equalsIgnoreCase("offset"))
				offset = Integer.parseInt(kv[1]);
			else if (kv[0].equalsIgnoreCase("limit"))
				limit = Integer.parseInt(kv[1]);
		}
		// Eloqua caps limit at 50000 rows a page, but this stub takes any limit given.
		List<Map<String, String>> items = rows.subList(Math.min(offset, rows.size()), Math.min(offset + limit, rows.size()));
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put("totalResults", rows.size());
		page.put("limit", limit);
		page.put("offset", offset);
		page.put("count", items.size());
		page.put("hasMore", offset + items.size() < rows.size());
		page.put("items", items);
		return page;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}
}
