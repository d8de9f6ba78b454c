/*
 * Stand-in for the app's own server (the address in R.array.servers_list): replaces its cvData.do
 * endpoint, which answers the data set of a CV screen. It listens on https://127.0.0.1:18765 with the key
 * that the build makes in target/appserver.p12 (the tests trust it as their trust store) and holds the data
 * sets of stubs/data/cv/<cvId>.json (read at start, path relative to the project root); the fields a
 * request posts are stored into that data set's MAIN before the answer, so a post changes later reads.
 * Standalone, from the project root:
 *   mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=com.weltaria.stubs.AppServer -Dexec.classpathScope=test
 * Tests that need it call AppServer.startDefault().
 */
package com.weltaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	public static final int PORT = 18765;
	public static final String DATA_DIR = "stubs/data/cv";
	public static final String KEY_STORE = "target/appserver.p12";
	private static final char[] KEY_STORE_PASSWORD = "appserver".toCharArray();
	// the client's parameters of NetUserApp.getCtServerCvUrl and the request keys: not posted fields
	private static final Set<String> REQUEST_PARAMS = Set.of("isWM", "dataver", "clientver", "clientid", "clienttype",
			"clientmac", "clientcpu", "clientimei", "clientimsi", "cvId", "itemId");
	// the running default server; a system property so that it is one per JVM, also across Robolectric sandboxes
	private static final String RUNNING_KEY = AppServer.class.getName() + ".running";

	private final Map<String, JSONObject> dataSets = new HashMap<>();
	private final HttpServer server;

	public AppServer(File dataDir, int port) throws IOException, JSONException, GeneralSecurityException {
		File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null)
			throw new IOException("no data set folder " + dataDir.getAbsolutePath());
		for (File f : files)
			dataSets.put(f.getName().substring(0, f.getName().length() - 5),
					new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_STORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		server = https;
		server.createContext("/cvData.do", this::cvData);
		server.start();
	}

	public static void startDefault() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(RUNNING_KEY) != null)
				return;
			try {
				System.getProperties().put(RUNNING_KEY, new AppServer(new File(DATA_DIR), PORT).server);
			} catch (IOException | JSONException | GeneralSecurityException e) {
				throw new IllegalStateException("AppServer could not start on port " + PORT + ": " + e, e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		startDefault();
		System.out.println("AppServer (cvData.do) listening on https://127.0.0.1:" + PORT + "/, data sets from " + DATA_DIR);
	}

	private void cvData(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		int code = 200;
		String answer;
		synchronized (dataSets) {
			JSONObject dataSet = dataSets.get(params.get("cvId"));
			if (dataSet == null) {
				code = 404;
				answer = "unknown cvId " + params.get("cvId");
			} else {
				try {
					JSONObject main = dataSet.optJSONObject("MAIN");
					if (main == null)
						dataSet.put("MAIN", main = new JSONObject());
					for (Map.Entry<String, String> p : params.entrySet())
						if (!REQUEST_PARAMS.contains(p.getKey()))
							main.put(p.getKey(), p.getValue());
					JSONObject out = new JSONObject(dataSet.toString());
					out.put("cvId", params.get("cvId"));
					out.put("itemId", params.containsKey("itemId") ? params.get("itemId") : "");
					answer = out.toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (code == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (!key.isEmpty())
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
