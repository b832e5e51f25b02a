package com.velvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvalio.app.Velvalio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: does the host's part that Android does and no more. The stand-in plugin is installed
 * and the plugin-list server runs; then the launcher activity com.velvalio.app.Velvalio is built,
 * shown and given the window focus. The texts on the screen are printed and a screenshot is
 * written to target/velvalio.png.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		PluginInstaller.install();
		PluginListServer server = PluginListServer.standIn();
		System.setProperty("velvalio.pluginListUrl", server.url("plugin_list.xml"));
		try {
			ActivityController<Velvalio> launcher = Robolectric.buildActivity(Velvalio.class).setup();
			launcher.windowFocusChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(Screen.texts(launcher.get()));
			File png = new File(System.getProperty("screenshot.dir", "target"), "velvalio.png");
			Screen.png(launcher.get(), png);
			System.out.println("Screenshot: " + png);
		} finally {
			server.stop();
		}
	}
}
