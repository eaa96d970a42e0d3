/*
 * Stand-in for the app's web API (save_data.php, get_locations.php) and its crash-log upload.php
 * servers, which can't be reached from here. A small HTTP server on 127.0.0.1 that answers by path
 * whatever host the URL names: the app reaches it through the JVM's http.proxyHost/http.proxyPort.
 * Run on its own: java -cp target/classes webapi.WebApiServer [port]
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebApiServer
{
	private static final double EARTH_RADIUS_MILES = 3958.8;
	private static final long HOUR = 3600 * 1000L;

	private static class Cement
	{
		int id;
		long posted;
		double lat;
		double lng;
		String notes;
	}

	private final HttpServer server;
	private final List<Cement> cements = new ArrayList<Cement>();
	/** The crash reports posted to upload.php, each as its form fields. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public WebApiServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		WebApiServer api = new WebApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Web API stand-in at 127.0.0.1:" + api.getPort()
				+ " (set http.proxyHost=127.0.0.1 http.proxyPort=" + api.getPort() + ")");
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer;
		int status = 200;
		if (path.endsWith("/save_data.php"))
		{
			answer = save(form);
		}
		else if (path.endsWith("/get_locations.php"))
		{
			answer = locations(form);
		}
		else if (path.endsWith("upload.php"))
		{
			reports.add(form);
			System.out.println("Crash report " + form.get("filename") + ":\n" + form.get("stacktrace"));
			answer = "OK";
		}
		else
		{
			status = 404;
			answer = "Not found";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseForm(String body)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private synchronized String save(Map<String, String> form)
	{
		Cement c = new Cement();
		c.id = cements.size() + 1;
		c.posted = System.currentTimeMillis();
		c.lat = Double.parseDouble(form.get("lat"));
		c.lng = Double.parseDouble(form.get("long"));
		c.notes = form.containsKey("notes") ? form.get("notes") : "";
		cements.add(c);
		return "{\"id\":\"" + c.id + "\"}";
	}

	private synchronized String locations(Map<String, String> form)
	{
		long wetFor = Long.parseLong(form.get("time")) * HOUR;
		double lat = Double.parseDouble(form.get("lat"));
		double lng = Double.parseDouble(form.get("long"));
		String radius = form.get("radius");
		String lastId = form.get("last_id");
		long now = System.currentTimeMillis();

		Map<Cement, Double> distance = new HashMap<Cement, Double>();
		List<Cement> found = new ArrayList<Cement>();
		for (Cement c : cements)
		{
			distance.put(c, miles(lat, lng, c.lat, c.lng));
			if (c.posted + wetFor > now
					&& (lastId == null || lastId.isEmpty() || c.id > Integer.parseInt(lastId))
					&& (radius == null || radius.isEmpty() || distance.get(c) <= Double.parseDouble(radius)))
			{
				found.add(c);
			}
		}
		found.sort("1".equals(form.get("order"))
				? Comparator.comparingDouble((Cement c) -> distance.get(c))
				: Comparator.comparingInt((Cement c) -> -c.id));

		SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
		StringBuilder json = new StringBuilder("{\"data\":[");
		for (Cement c : found)
		{
			if (json.charAt(json.length() - 1) == '}')
			{
				json.append(',');
			}
			json.append("{\"id\":\"").append(c.id)
				.append("\",\"device_id\":\"\",\"notes\":").append(quote(c.notes))
				.append(",\"name\":\"\",\"address\":\"\",\"lat\":\"").append(c.lat)
				.append("\",\"long\":\"").append(c.lng)
				.append("\",\"picture_url\":\"\",\"DriesIn\":\"").append(clock.format(new Date(c.posted + wetFor)))
				.append("\",\"Distance\":\"").append(String.format(Locale.US, "%.2f", distance.get(c)))
				.append("\"}");
		}
		return json.append("]}").toString();
	}

	private static double miles(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static String quote(String s)
	{
		StringBuilder q = new StringBuilder("\"");
		for (char ch : s.toCharArray())
		{
			if (ch == '"' || ch == '\\')
			{
				q.append('\\').append(ch);
			}
			else if (ch < 0x20)
			{
				q.append(String.format("\\u%04x", (int) ch));
			}
			else
			{
				q.append(ch);
			}
		}
		return q.append('"').toString();
	}
}
