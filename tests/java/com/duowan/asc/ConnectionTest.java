/*
 * Drives ScreenRecorder's connection handling as another app would. A reload must broadcast the
 * same controller again, now marked as not initializing. An exit through the controller while no
 * caller holds it must stop any further requests from being answered.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/** A request that every part answers on CONNECTION: 003 by its REQUEST extra, the others by theirs. */
	static Intent request() {
		Intent request = new Intent(TestApp.REQUEST);
		request.putExtra("com.duowan.asc.REQUEST", TestApp.CONNECTION);
		request.putExtra("com.duowan.asc.action.CONNECTION_BROADCAST", TestApp.CONNECTION);
		// Both UID and PID must match this process, or the request receiver ignores the request.
		request.putExtra("com.duowan.asc.UID", Process.myUid());
		request.putExtra("com.duowan.asc.PID", Process.myPid());
		return request;
	}

	@Test
	public void reloadBroadcastsTheControllerAgain() throws Exception {
		IBinder controller = TestApp.controller(TestApp.start(7));
		List<Intent> reloaded = TestApp.listen(TestApp.INITIALIZE);

		// These are the same three arguments that main takes: the initialize action, the request
		// action and the version.
		ScreenRecorder.reload(new String[] {TestApp.INITIALIZE, TestApp.REQUEST, "7"});
		// Broadcasts are delivered on the main looper, so the looper has to run before the list is
		// checked.
		ShadowLooper.idleMainLooper();

		assertEquals(1, reloaded.size());
		assertFalse(reloaded.get(0).getBooleanExtra("com.duowan.asc.INITIALIZING", true));
		assertSame(controller, TestApp.controller(reloaded.get(0)));
	}

	@Test
	public void exitWhileFreeUnregistersTheRequestReceiver() throws Exception {
		IBinder controller = TestApp.controller(TestApp.start(7));
		List<Intent> answers = TestApp.listen(TestApp.CONNECTION);
		TestApp.broadcast(request());
		assertEquals(1, answers.size());

		// Code 2 is exit with exit code 0; it answers 0 because no caller has claimed the
		// controller.
		assertEquals(0, TestApp.call(controller, 2, 0));
		TestApp.broadcast(request());

		// The count is still one, because the second request found no registered receiver.
		assertEquals(1, answers.size());
	}
}
