package com.velvalio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.stubs.PluginInstaller;
import com.velvalio.stubs.PluginListServer;
import com.velvalio.ucl.host.PluginManager;
import com.velvalio.ucl.host.RemoteControl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user does: the stand-in plugin installed, the plugin-list server running, the
 * launcher started as Android starts it; helpers wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PluginListServer server;

	@Before
	public void setUpApp() throws Exception {
		// Each test is a new start of the app's process, with a new plugin list.
		setStatic(PluginManager.class, "plugins", null);
		setStatic(PluginManager.class, "appVersion", -1);
		MediaPlayerDevice.reset();
		if (withPlugin()) {
			PluginInstaller.install();
		}
		server = PluginListServer.standIn();
		System.setProperty("velvalio.pluginListUrl", server.url("plugin_list.xml"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected boolean withPlugin() {
		return true;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	static ActivityController<Velvalio> launch() {
		ActivityController<Velvalio> launcher = Robolectric.buildActivity(Velvalio.class).setup();
		launcher.windowFocusChanged(true);
		idle();
		return launcher;
	}

	static <A extends Activity> ActivityController<A> start(Class<A> type, Intent intent) {
		ActivityController<A> activity = Robolectric.buildActivity(type, intent).setup();
		activity.windowFocusChanged(true);
		idle();
		return activity;
	}

	static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The latest dialog's texts, one after another. */
	static String dialogText() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** The texts of all the dialogs that are showing. */
	static String shownDialogs() {
		StringBuilder out = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) out.append(texts(dialog.getWindow().getDecorView()));
		}
		return out.toString();
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The views of the type in the tree, depth first. */
	static <T extends View> List<T> all(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				found.addAll(all(((android.view.ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	static <T extends View> T find(View view, Class<T> type) {
		return all(view, type).get(0);
	}

	/** Clicks the first view under root that shows the text. */
	static void click(View root, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(text, !found.isEmpty());
		found.get(0).performClick();
		idle();
	}

	static void press(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the launcher's first control set and shows the Remote Control that it starts. */
	static ActivityController<RemoteControl> openRemoteControl(Velvalio launcher) throws Exception {
		shadowOf((ListView) launcher.findViewById(R.id.controlset_list)).performItemClick(0);
		waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		ActivityController<RemoteControl> remote = start(RemoteControl.class, nextStarted(launcher));
		waitUntil(() -> remote.get().getWindow().getDecorView().findViewWithTag("play_pause") != null);
		return remote;
	}

	/** A launcher with the control set "Living room" for the stand-in media player. */
	static Velvalio launchWithControlSet() throws Exception {
		Velvalio launcher = launch().get();
		addControlSet(launcher, "Living room");
		launcher.onWindowFocusChanged(true);
		idle();
		return launcher;
	}

	/** A file of the player's storage, of the given length in bytes. */
	static File media(String path, int length) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[length]);
		out.close();
		return file;
	}

	/** Adds a control set with the launcher's menu, named name, for the first profile offered. */
	static void addControlSet(Velvalio launcher, String name) throws Exception {
		shadowOf(launcher).clickMenuItem(0);
		final AlertDialog form = (AlertDialog) dialog();
		waitUntil(() -> form.findViewById(android.R.id.custom).findViewWithTag("Player name") != null);
		((EditText) form.findViewById(android.R.id.custom).findViewWithTag("Control Set name")).setText(name);
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "The Control Set has been saved succesfully".equals(toast()));
	}
}
