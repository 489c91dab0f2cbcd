/*
 * Checks SettingUtils string lists. An unset key reads as an empty list, and a list whose items
 * hold JSON text reads back unchanged. A plain non-JSON string written under the same key also
 * reads as an empty list, without throwing.
 */
package com.lantatra.f4.bbm.an.util;

import static org.junit.Assert.assertEquals;

import com.lantatra.f4.bbm.an.contants.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingUtilsTest {
	@Test
	public void stringListsRoundTripAndBadJsonReadsEmpty() {
		SettingUtils settings = new SettingUtils(RuntimeEnvironment.getApplication());
		Settings key = Settings.BOUGHT_BUT_NOT_NOTIFY_LIST;
		assertEquals(List.of(), settings.getStringList(key));
		settings.setStringList(key, List.of("{\"orderId\":\"o1\"}", "b"));
		assertEquals(List.of("{\"orderId\":\"o1\"}", "b"), settings.getStringList(key));
		settings.setString(key, "not json");
		assertEquals(List.of(), settings.getStringList(key));
	}
}
