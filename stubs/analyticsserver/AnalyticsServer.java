/*
 * Stand-in for the analytics servers (TTAnalytics collect, DeltaDNA collect and engage), which
 * cannot be had here. It listens on a loopback port, prints each event it receives, and answers an
 * engagement with its decision point and no parameters, as a server with no campaigns does.
 * Start it with: mvn -q compile exec:java -Dexec.mainClass=analyticsserver.AnalyticsServer -Dexec.classpathScope=compile -Dexec.args=18765
 */
package analyticsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer {
	private final HttpServer mServer;
	private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

	public AnalyticsServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer = "{}";
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (path.endsWith("/engage")) {
				String decisionPoint = request.getString("decisionPoint");
				receive(path + " engagement " + decisionPoint + " " + request.opt("parameters"));
				answer = new JSONObject().put("decisionPoint", decisionPoint).put("parameters", new JSONObject()).toString();
			} else {
				JSONArray events = request.getJSONArray("events");
				for (int i = 0; i < events.length(); i++) {
					JSONObject event = events.getJSONObject(i);
					receive(path + " " + event.getString("name") + " " + event.opt("params") + " user " + event.opt("userId"));
				}
			}
		} catch (JSONException e) {
			status = 400;
			answer = "{\"error\":\"" + e.getMessage() + "\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void receive(String line) {
		System.out.println("[analytics server] " + line);
		mReceived.add(line);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * Each event and engagement received, as printed.
	 */
	public List<String> getReceived() {
		return mReceived;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		AnalyticsServer server = new AnalyticsServer(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
		System.out.println("[analytics server] listening on 127.0.0.1:" + server.getPort());
	}
}
