/*
 * Tests NetUserApp through the shared curApp instance. It covers the server address taken from the
 * first servers_list entry, and which saved login state onCreate restores. It covers reading and
 * posting CV data against the local cvData.do server, which keeps posted fields for the rest of
 * the JVM. It also covers cache tables with per-entry lifetimes, and the common cache that
 * outlives doAppExit.
 */
package com.weltaria.common.net;

import static org.junit.Assert.*;

import com.weltaria.common.R;
import com.weltaria.stubs.AppServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUserAppTest {
	private final NetUserApp app = NetUserApp.curApp();

	@Test
	public void startTakesServerAndKeepsOnlySavedLoggedInUser() {
		assertEquals(app.getResources().getStringArray(R.array.servers_list)[0], NetUserApp.getServerAddr());
		assertEquals("https://" + NetUserApp.getServerAddr() + "/", app.getCtServerUrl());

		app.userProps.put("USERNAME", "alice");
		app.userProps.put("SAVEPWD", "1");
		app.saveUserInfo();
		// SAVEPWD alone is not enough: with the logged-in flag unset, onCreate does not restore
		// the saved name, and the user falls back to guest.
		app.onCreate();
		assertEquals("guest", app.getUserName());

		app.userProps.put("USERNAME", "alice");
		app.userProps.put("SAVEPWD", "1");
		app.setIsLoggedIn(true);
		app.setLoginMXCookie("MX=7");
		app.setLoginSessionId("S1");
		// With the logged-in flag and MX cookie also set, onCreate keeps the name, the flag and
		// the cookie.
		app.onCreate();
		assertEquals("alice", app.getUserName());
		assertTrue(app.isLoggedIn());
		assertEquals("MX=7", app.loginMXCookie);

		app.restoreUserInfo();
		assertEquals("S1", app.sessionId);
		app.setUSessionId("U1");
		// Both session ids are emptied, and the restore after it brings nothing back, so the saved
		// copies are cleared as well.
		app.clearSaveAppInfo();
		assertEquals("", app.sessionId);
		assertEquals("", app.usessionId);
		app.restoreUserInfo();
		assertEquals("", app.sessionId);
		assertEquals("", app.usessionId);
	}

	@Test
	public void cvDataComesFromServerAndPostsChangeIt() throws Exception {
		AppServer.startDefault();
		String url = app.getSystemUrl("CV") + "&cvId=1";
		JSONObject data = app.getCvData(1, null);
		assertEquals("1", data.getString("cvId"));
		assertEquals(2, data.getJSONArray("ORDERS").length());

		// The server keeps posted fields across tests, so a nanoTime suffix makes this run's value
		// distinct from any earlier post.
		String name = "n" + System.nanoTime();
		// Encoding keeps the & and = inside the value; the server URL-decodes it back into
		// CUSTNAME.
		app.getCvData(1, "CUSTNAME=" + NetUtils.urlEncode(name + " & ="));
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("PHONE", "139 & 中");
		assertEquals("139 & 中", app.getUrlJsonData(url, form, 0).getJSONObject("MAIN").getString("PHONE"));
		// the next read is the cached answer until the key is removed, as a forced reload does
		assertEquals(data.toString(), app.getCvData(1, null).toString());
		app.removeFromCache("ct_url_cache", url, null);
		JSONObject main = app.getCvData(1, "").getJSONObject("MAIN");
		assertEquals(name + " & =", main.getString("CUSTNAME"));
		assertEquals("139 & 中", main.getString("PHONE"));

		try {
			// No data set exists for cvId 999, so the server answers 404, and getCvData surfaces
			// that as a RuntimeException naming the status.
			app.getCvData(999, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void cacheAnswersUntilExpiredCommonCacheKeeps() throws Exception {
		assertFalse(app.isCacheTableInited("t_test"));
		assertNull(app.getFromCache("t_test", "k"));
		app.putToCache("t_test", null, "k", "v", 60000);
		// The 1 ms lifetime has passed after the 5 ms sleep, while the 60000 ms entry still
		// answers.
		app.putToCache("t_test", null, "short", 5, 1);
		app.putCommonCache("c", "x");
		assertTrue(app.isCacheTableInited("t_test"));
		assertEquals("v", app.getFromCache("t_test", "k"));
		Thread.sleep(5);
		assertNull(app.getFromCache("t_test", "short"));
		app.removeFromCache("t_test", "k", null);
		assertNull(app.getFromCache("t_test", "k"));
		app.doAppExit();
		assertEquals("x", app.getCommonCache("c"));
	}
}
