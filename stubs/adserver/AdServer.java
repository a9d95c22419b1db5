/*
 * Stand-in for the ad network's API server (Utility's API_URL), which no
 * machine here can reach. A small HTTP server on 127.0.0.1 at a free port: it
 * reads the form fields that Utility.requestServer posts, keeps them in order
 * for a run to read, and answers by mode. Point the SDK at url() with the
 * system property pridavan.api before the SDK's classes load.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdServer {

	// ad pages that a join answers with
	public String front;
	public String close;

	// each request's form fields, in the order they came
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final HttpServer server;

	public AdServer(String front, String close) throws IOException {
		this.front = front;
		this.close = close;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		requests.add(fields);

		JSONObject json = new JSONObject();
		try {
			String mode = String.valueOf(fields.get("mode"));
			if (mode.equals("join")) {
				json.put("front", front);
				json.put("close", close);
			} else if (mode.equals("packageAdded")) {
				json.put("packageName", fields.get("packageName"));
				json.put("pridaVanKey", fields.get("pridaVanKey"));
			} else {
				json.put("result", "ok");
			}
		} catch (Exception e) {
			throw new IOException(e);
		}

		byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
