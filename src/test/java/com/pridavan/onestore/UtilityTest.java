/*
 * Checks that setting the same key twice keeps one row holding the last value, and that an unknown
 * key reads as null.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilityTest extends SdkTestCase {

	@Test
	public void settingsStoreInsertsThenUpdates() {
		Utility util = Utility.getInstance(game);
		util.setConfig("userId", "first");
		util.setConfig("userId", "second");
		assertEquals("second", util.getConfig("userId"));
		assertEquals(1, util.getConfigs("userId").size());
		assertNull(util.getConfig("missing"));
	}
}
