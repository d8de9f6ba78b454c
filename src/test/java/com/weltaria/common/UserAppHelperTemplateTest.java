/*
 * getInstance yields an object of exactly the base class, and a second call returns the same
 * object.
 */
package com.weltaria.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class UserAppHelperTemplateTest {
	@Test
	public void absentUserAppHelperFallsBackToBase() {
		UserAppHelperTemplate h = UserAppHelperTemplate.getInstance();
		assertEquals(UserAppHelperTemplate.class, h.getClass());
		assertSame(h, UserAppHelperTemplate.getInstance());
	}
}
