/*
 * Checks how DBTClient resolves a manager interface. With nothing registered, getManager returns
 * an instance of the class named after the interface plus "Test". A registered name that cannot be
 * loaded falls back to that class. A loadable registered class comes back as a dynamic proxy that
 * passes results and exceptions through. tearDown unregisters PrivacyManager so that one test's
 * registration cannot leak into the next.
 */
package com.weltaria.common.managers;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBTClientTest {
	/**
	 * Both overrides give results the default class is checked not to give, a false answer and a
	 * thrown exception, so the proxy's target can be told apart.
	 */
	public static class Privacy extends PrivacyManagerTest {
		@Override public boolean isAgreePrivacy() { return false; }
		@Override public void enablePermissionAlert() { throw new IllegalStateException(); }
	}

	@After
	public void tearDown() { DBTClient.unregisterManager(PrivacyManager.class); }

	@Test
	public void managersAnswerThroughTestOrRegisteredClass() {
		for (Class<?> c : new Class<?>[] {PrivacyManager.class, UmengAnalyticManager.class, HongBaoManager.class, FireCrashManager.class}) {
			DBTClient.unregisterManager(c);
			assertEquals(c.getName() + "Test", DBTClient.getManager(c).getClass().getName());
		}
		int[] code = {0};
		// The default privacy manager reports code 1 to the callback, even with a null first
		// argument.
		DBTClient.getManager(PrivacyManager.class).showPrivacy(null, (c, m) -> code[0] = c);
		assertEquals(1, code[0]);

		DBTClient.unregisterManager(PrivacyManager.class);
		DBTClient.registerManager(PrivacyManager.class, "no.such.Manager");
		assertTrue(DBTClient.getManager(PrivacyManager.class) instanceof PrivacyManagerTest);
		DBTClient.unregisterManager(PrivacyManager.class);
		DBTClient.registerManager(PrivacyManager.class, Privacy.class.getName());
		PrivacyManager m = DBTClient.getManager(PrivacyManager.class);
		assertTrue(Proxy.isProxyClass(m.getClass()));
		assertFalse(m.isAgreePrivacy());
		assertThrows(IllegalStateException.class, m::enablePermissionAlert);
		// Asking for a concrete class instead of a manager interface is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DBTClient.getManager(PrivacyManagerTest.class));
	}
}
