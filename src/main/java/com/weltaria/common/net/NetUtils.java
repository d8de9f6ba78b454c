/*
 * Sends GET or form-encoded POST requests through HttpURLConnection and returns the body as UTF-8
 * text, or parses it as JSON with an optional cache. getUrlData puts the app's server URL before
 * relative URLs and records each URL in a bounded log. It also registers the connection in
 * activeConns until the request ends, so shutdown can disconnect requests still open and clear the
 * log. getUrlJsonData sits on top of it: for a GET with a positive expiry it looks in the app's
 * cache table first, and it stores only answers that parsed as JSON.
 */
package com.weltaria.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP requests of the app (HttpURLConnection). Requests to the app's own server (NetUserApp.isCtReqUrl)
 * carry the session that NetUserApp keeps. Failures and non-2xx answers throw a RuntimeException
 * with a readable message.
 */
public class NetUtils {
	public static final String URL_CACHE_TABLE = "ct_url_cache";
	/**
	 * Cap on requestLogs; at the cap the oldest URL is dropped before the new one is added, so the
	 * list never exceeds 100 entries.
	 */
	private static final int MAX_LOGS = 100;

	//最近请求过的url
	private static final List<String> requestLogs = new ArrayList<String>();
	//正在进行的连接, shutdown时断开
	private static final Set<HttpURLConnection> activeConns = new HashSet<HttpURLConnection>();

	public static void resetLogs() {
		synchronized (requestLogs) {
			requestLogs.clear();
		}
	}

	/**
	 * Disconnects each connection registered by a running getUrlData and empties the set, then
	 * clears the URL log.
	 */
	public static void shutdown() {
		synchronized (activeConns) {
			for (HttpURLConnection conn : activeConns)
				conn.disconnect();
			activeConns.clear();
		}
		resetLogs();
	}

	/**
	 * A null string becomes ""; UTF-8 is a charset every Java platform must support, so the catch
	 * is not expected to run.
	 */
	public static String urlEncode(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	//wifi, 手机网络时为接入点名称(如cmnet), 无网络时为""
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "";
		String apn = info.getExtraInfo();
		// A mobile connection reports its APN when there is one, e.g. CMNET gives cmnet; otherwise
		// the type name is used, e.g. WIFI gives wifi.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && apn != null && apn.length() > 0)
			return apn.toLowerCase();
		return info.getTypeName().toLowerCase();
	}

	public static String getUrlData(String url, Map<String, Object> map, NetUserApp app) {
		// Any URL without an http or https scheme is taken as a path on the app's server, e.g.
		// "/api/x" becomes getCtServerUrl() + "/api/x".
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = app.getCtServerUrl() + url;
		synchronized (requestLogs) {
			if (requestLogs.size() >= MAX_LOGS)
				requestLogs.remove(0);
			requestLogs.add(url);
		}
		UserApp.LogD("NetUtils", (map == null ? "GET " : "POST ") + url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			synchronized (activeConns) {
				activeConns.add(conn);
			}
			conn.setConnectTimeout(NetUserApp.timeoutConnection);
			conn.setReadTimeout(NetUserApp.timeoutSocket);
			// Session cookies are sent only to URLs that isCtReqUrl accepts; the login cookie is
			// appended only when it is non-empty.
			if (NetUserApp.isCtReqUrl(url))
				conn.setRequestProperty("Cookie", "JSESSIONID=" + app.sessionId + "; USESSIONID=" + app.usessionId
						+ (app.loginMXCookie != null && app.loginMXCookie.length() > 0 ? "; " + app.loginMXCookie : ""));
			// A null map means GET; any non-null map, even an empty one, means POST, sent with an
			// empty body when the map is empty.
			if (map != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if (form.length() > 0)
						form.append('&');
					// A null value becomes an empty value through toStr, e.g. {a=null, b="1 2"}
					// gives a=&b=1+2 (the order follows the map's iteration).
					form.append(urlEncode(entry.getKey())).append('=').append(urlEncode(StringUtils.toStr(entry.getValue())));
				}
				byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Only 2xx counts as success; e.g. 304 or 404 throws here, so callers never get an
			// error body as data.
			if (code < 200 || code > 299)
				throw new RuntimeException("Server answered HTTP " + code + " for " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Network error for " + url + ": " + e, e);
		} finally {
			// Runs on success and on failure, so activeConns holds only requests still in
			// progress.
			if (conn != null) {
				synchronized (activeConns) {
					activeConns.remove(conn);
				}
				conn.disconnect();
			}
		}
	}

	//expiredTm>0时, GET的应答在app的url缓存(ct_url_cache, key为url)中保存expiredTm毫秒
	public static JSONObject getUrlJsonData(String url, Map<String, Object> map, NetUserApp app, long expiredTm) {
		// Only GETs with a positive expiry use the cache; POSTs and calls with expiredTm 0 always
		// go to the network.
		boolean useCache = map == null && expiredTm > 0;
		String data = useCache ? (String) app.getFromCache(URL_CACHE_TABLE, url) : null;
		boolean cached = data != null;
		if (!cached)
			data = getUrlData(url, map, app);
		JSONObject json;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			throw new RuntimeException("Not a JSON answer from " + url + ": " + e.getMessage(), e);
		}
		// The answer is stored only after it parsed, so a non-JSON answer is never cached, and a
		// cache hit is not written again.
		if (useCache && !cached)
			app.putToCache(URL_CACHE_TABLE, url, url, data, expiredTm);
		return json;
	}
}
