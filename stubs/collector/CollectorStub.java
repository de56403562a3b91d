/*
 * Stand-in for the analytics collector server, which can't be had here. It is not the real
 * server: it takes the form POST that AnalyticsBase.postReport sends (p, g1, g2, t, s), decodes s
 * (AES with the key derived from t, then Base64; plain JSON in test mode), answers 200 with a JSON
 * object for a whole report and 400 otherwise, and prints each report it took.
 *
 * Run on its own (as root, for port 80): see the README. Tests and the example start it in-process.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectorStub {
	private final HttpServer server;
	private final List<JSONObject> reports = new ArrayList<>();

	private CollectorStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdk/data.json", this::handle);
		server.start();
	}

	public static CollectorStub start(int port) throws IOException {
		return new CollectorStub(port);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The reports taken so far: each the decoded {"h": header, "b": body}, with the "ua" it came
	 * with and whether s was "encrypted".
	 */
	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 400;
		String answer;
		try {
			Map<String, String> form = parseForm(exchange.getRequestBody());
			for (String field : new String[] { "p", "g1", "g2", "t", "s" }) {
				if (form.get(field) == null || form.get(field).isEmpty())
					throw new IllegalArgumentException("missing field " + field);
			}
			String s = form.get("s");
			JSONObject report = new JSONObject(s.startsWith("{") ? s : decrypt(form.get("t"), s));
			JSONArray actions = report.getJSONObject("b").getJSONArray("a");
			report.getJSONObject("h").getJSONObject("i");
			report.put("ua", exchange.getRequestHeaders().getFirst("User-Agent")).put("encrypted", !s.startsWith("{"));
			synchronized (this) {
				reports.add(report);
			}
			show(report, actions);
			status = 200;
			answer = new JSONObject().put("result", "ok").put("actions", actions.length()).toString();
		} catch (Exception e) {
			System.out.println("collector: refused a report: " + e);
			answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> form = new HashMap<>();
		for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The key is the 16 characters from index 8 of the MD5 hex of t. */
	private static String decrypt(String t, String s) throws Exception {
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(t.getBytes(StandardCharsets.UTF_8)))
			md5.append(String.format("%02x", b & 0xff));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(md5.substring(8, 24).getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
	}

	private static void show(JSONObject report, JSONArray actions) throws Exception {
		StringBuilder sb = new StringBuilder("collector: report from ").append(report.opt("ua"))
				.append("\n  header ").append(report.getJSONObject("h").getJSONObject("i"));
		for (int i = 0; i < actions.length(); i++)
			sb.append("\n  action ").append(actions.get(i));
		System.out.println(sb);
	}

	public static void main(String[] args) throws Exception {
		start(80);
		System.out.println("collector: listening on 127.0.0.1:80");
	}
}
