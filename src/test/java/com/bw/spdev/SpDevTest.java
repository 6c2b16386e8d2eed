/*
 * Tests opening, refreshing and releasing the SP port. refreshOnMux overrides the port property
 * with a MUX device and makes the keyboard property true or false. It then checks that the current
 * device becomes 1 and that a rate broadcast is sent only when the keyboard is enabled. A last
 * test checks Tools.system on empty input.
 */
package com.bw.spdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpDevTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void openRefreshAndReleaseThePort()
	{
		SpDev spdev = SpDev.getInstance();
		spdev.SpDevSetAppContext(app);
		assertEquals(0, spdev.SpDevCreate());
		assertTrue(SpDev.isOpened);
		assertEquals(0, spdev.SpDevRefresh(230400));
		// On the default port the current device is 0.
		assertEquals(0, SysCmd.getInstance().SysGetCurrentDev());
		assertEquals(0, spdev.SpDevRelease());
		assertFalse(SpDev.isOpened);
	}

	/**
	 * The broadcast count is 1 when the keyboard property is "true" and 0 otherwise; a broadcast
	 * carries the refreshed rate in sp_rate.
	 */
	private void refreshOnMux(String keyboard, int broadcasts)
	{
		ShadowSystemProperties.override("ro.config.postty", "/dev/ttyMUX1");
		ShadowSystemProperties.override("ro.pos.keyboard.enable", keyboard);
		SpDev spdev = SpDev.getInstance();
		spdev.SpDevSetAppContext(app);
		assertEquals(0, spdev.SpDevCreate());
		assertEquals(0, spdev.SpDevRefresh(230400));
		assertEquals(1, SysCmd.getInstance().SysGetCurrentDev());
		spdev.SpDevRelease();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(broadcasts, sent.size());
		if (broadcasts > 0)
		{
			assertEquals("android.intent.action.sp_switch_rate", sent.get(0).getAction());
			assertEquals(230400, sent.get(0).getIntExtra("sp_rate", 0));
		}
	}

	@Test
	public void refreshOnMuxBroadcastsTheRateWhenTheKeyboardIsEnabled()
	{
		refreshOnMux("true", 1);
	}

	@Test
	public void refreshOnMuxWithoutKeyboardSwitchesThroughRootd()
	{
		refreshOnMux("false", 0);
	}

	@Test
	public void systemOfAnEmptyCommandFails()
	{
		// Both an empty and a null command return -1.
		assertEquals(-1, Tools.system(""));
		assertEquals(-1, Tools.system(null));
	}
}
