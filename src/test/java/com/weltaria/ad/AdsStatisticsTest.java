/*
 * Robolectric tests that replace the registered analytics manager with a recorder and check which
 * events AdsStatistics sends. setUp unregisters before it registers, so each test starts with the
 * recorder and an empty event list, and tearDown removes the recorder again.
 */
package com.weltaria.ad;

import static com.weltaria.ad.AdsManagerTemplate.ADSTYPE.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.weltaria.common.UserApp;
import com.weltaria.common.managers.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsStatisticsTest {
	static final List<String> events = new ArrayList<>();

	public static class Rec extends UmengAnalyticManagerTest {
		@Override public void onEvent(Context c, String id, String label) { events.add(id + " " + label); }
		@Override public void onEvent(Context c, String id, HashMap<String, Object> map) { events.add(id + " " + map); }
	}

	@Before
	public void setUp() {
		events.clear();
		DBTClient.unregisterManager(UmengAnalyticManager.class);
		DBTClient.registerManager(UmengAnalyticManager.class, Rec.class.getName());
	}

	@After
	public void tearDown() { DBTClient.unregisterManager(UmengAnalyticManager.class); }

	@Test
	public void bannerShowReachesAnalytics() {
		AdsStatistics.reportShow(UserApp.curApp(), BANNER, "a,b_olvn3");
		// For "a,b_olvn3" the first entry gives the plain event and the second is counted under
		// the first, while banner_show carries the second name as game_name.
		assertEquals(List.of("Bannerads a_show_olvn3", "Bannerads_a b_show_olvn3", "banner_show {game_name=b}"), events);
	}

	@Test
	public void laterEntriesCountUnderTheFirst() {
		// An empty entry list sends nothing; with "a,b,c", both b and c are counted under a.
		AdsStatistics.reportAll(UserApp.curApp(), INSERT, "");
		AdsStatistics.reportAll(UserApp.curApp(), INSERT, "a,b,c");
		assertEquals(List.of("Insertads a_all", "Insertads_a b_all", "Insertads_a c_all"), events);
	}
}
