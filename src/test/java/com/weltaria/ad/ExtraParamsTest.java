/*
 * Checks that getString gives "" on a fresh ExtraParams and for a missing key, and the value's
 * text otherwise.
 */
package com.weltaria.ad;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import org.junit.Test;

public class ExtraParamsTest {
	@Test
	public void getStringGivesValueTextOrEmpty() {
		ExtraParams p = new ExtraParams();
		assertEquals("", p.getString("k"));
		p.params = new HashMap<>();
		p.params.put("k", 5);
		assertEquals("5", p.getString("k"));
		assertEquals("", p.getString("x"));
	}
}
