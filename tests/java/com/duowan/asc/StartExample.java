/*
 * Prints what a host would receive after starting the library, for runs by hand rather than
 * assertions.
 */
package com.duowan.asc;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The host's part, as an app does it: starts ScreenRecorder.main in this app's process with the
 * three arguments of -Dasc.args (initialize action, request action, version; comma-separated),
 * listens on the first action and prints what arrived. Run by name only (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		// The default needs no property; because the values are split on commas, an action name
		// cannot contain a comma.
		String[] args = System.getProperty("asc.args", "example.INITIALIZE,example.REQUEST,1").split(",");
		List<Intent> received = TestApp.listen(args[0]);
		ScreenRecorder.main(args);
		// main's broadcast is queued on the main looper, and idling delivers it to the listener
		// before the loop reads the list.
		ShadowLooper.idleMainLooper();
		for (Intent intent : received) {
			IBinder controller = TestApp.controller(intent);
			System.out.println("INITIALIZING=" + intent.getBooleanExtra("com.duowan.asc.INITIALIZING", false)
					+ " UID=" + intent.getIntExtra("com.duowan.asc.UID", -1)
					+ " PID=" + intent.getIntExtra("com.duowan.asc.PID", -1)
					+ " version=" + TestApp.call(controller, 5));
		}
	}
}
