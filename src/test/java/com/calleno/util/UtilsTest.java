package com.calleno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void numbersPhonesNamesAndEncoding() {
		assertEquals("28.00", Utils.formatTwoFractionDigits(28f));
		assertEquals("2.4", Utils.formatFractionDigits(2.35, 1));
		assertEquals("120", Utils.formatFractionDigits(120.0, 1));

		assertEquals("138****1234", Utils.formatSafetyPhone("13800001234"));
		assertEquals("", Utils.formatSafetyPhone(null));

		assertTrue(Utils.checkUsername("a_1b"));
		assertFalse(Utils.checkUsername("1abc"));
		assertFalse(Utils.checkUsername("ab-c"));

		assertEquals("%E5%8D%97+%26", Utils.encode("南 &"));
		assertEquals("", Utils.encode(null));

		assertEquals("http://www.app.example/img/a.png", UiHelper.addServerRoot("/img/a.png"));
		assertEquals("http://x/b.png", UiHelper.addServerRoot("http://x/b.png"));
	}
}
