/*
 * With no plugin installed, the first launch starts the plugin manager instead, and that manager
 * opens with its welcome dialog.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velvalio.ucl.host.PluginManager;

import org.junit.Test;

public class NoPluginTest extends AppTest {
	@Override
	protected boolean withPlugin() {
		return false;
	}

	@Test
	public void firstRunWithNoPluginOpensThePluginManagersWelcome() {
		Intent manager = nextStarted(launch().get());
		assertEquals(PluginManager.class.getName(), manager.getComponent().getClassName());
		// Robolectric only records the start, so the intent is passed to a real PluginManager
		// activity.
		start(PluginManager.class, manager);
		assertTrue(shownDialogs().contains("WELCOME !"));
	}
}
