package com.velvalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.stubs.Screen;
import com.velvalio.ucl.host.RemoteControl;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest extends AppTest {
	@Test
	public void scratch() throws Exception {
		Velvalio launcher = launch().get();
		addControlSet(launcher, "Living room");
		launcher.onWindowFocusChanged(true);
		idle();
		Screen.png(launcher, new File("target/scratch1.png"));
		ListView list = launcher.findViewById(R.id.controlset_list);
		shadowOf(list).performItemClick(0);
		waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent i = nextStarted(launcher);
		System.out.println("STARTED " + i);
		RemoteControl rc = start(RemoteControl.class, i).get();
		System.out.println(Screen.texts(rc));
		Screen.png(rc, new File("target/scratch2.png"));
		android.view.View play = rc.getWindow().getDecorView().findViewWithTag("play_pause");
		System.out.println("play " + play);
		((com.velvalio.ucl.widget.Key) play).onClick();
		Thread.sleep(300);
		System.out.println("LAST " + MediaPlayerDevice.get().getLastCommand());
	}
}
