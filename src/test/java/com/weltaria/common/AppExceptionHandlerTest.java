/*
 * Robolectric test of AppExceptionHandler: crash throws a throwable on a new daemon thread so the
 * default handler receives it, and Fire records what reaches FireCrashManager. raise throws any
 * Throwable unchecked through a generic cast. The test checks that the handler is installed as
 * default and that a SocketException shows the net_error toast and is not passed on. It also
 * checks that a RuntimeException is logged, passed to the previous handler and toasted.
 */
package com.weltaria.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.FireCrashManager;
import java.net.SocketException;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionHandlerTest {
	static final List<Throwable> logged = new ArrayList<>(), passed = new ArrayList<>();

	public static class Fire implements FireCrashManager {
		public void logException(Throwable ex) { logged.add(ex); }
	}

	static <E extends Throwable> void raise(Throwable e) throws E { throw (E) e; }

	static void crash(Throwable ex) throws Exception {
		Thread t = new Thread(() -> AppExceptionHandlerTest.<RuntimeException>raise(ex));
		t.setDaemon(true); // the toast thread it starts inherits this and never ends
		t.start();
		// Waits at most 5 seconds for the handler to finish on that thread.
		t.join(5000);
	}

	@After
	public void tearDown() { DBTClient.unregisterManager(FireCrashManager.class); }

	@Test
	public void uncaughtExceptionsToastAndTakeTheirPath() throws Exception {
		UserApp app = UserApp.curApp();
		AppExceptionHandler h = AppExceptionHandler.getInstance();
		assertSame(h, Thread.getDefaultUncaughtExceptionHandler());
		h.init(app); // a second start must not make it its own previous handler
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
		h.init(app); // takes the recorder as previous handler (none was there at the first start)
		DBTClient.unregisterManager(FireCrashManager.class);
		DBTClient.registerManager(FireCrashManager.class, Fire.class.getName());

		SocketException se = new SocketException("down");
		crash(se);
		// Runs the queued main-looper work so the toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("not been initialed")));
		// The SocketException reached the crash logger (checked below) but not the previous
		// handler.
		assertEquals(List.of(), passed);

		RuntimeException re = new RuntimeException("bad");
		crash(re);
		assertEquals(List.of(se, re), logged);
		assertEquals(List.of(re), passed);
		String s = app.getString(R.string.exception_exist);
		// The second toast arrives from another thread, so this polls up to 500 times at 10 ms
		// each.
		for (int i = 0; i < 500 && !s.equals(ShadowToast.getTextOfLatestToast()); i++) Thread.sleep(10);
		assertEquals(s, ShadowToast.getTextOfLatestToast());
	}
}
