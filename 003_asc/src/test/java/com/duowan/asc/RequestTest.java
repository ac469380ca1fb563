/*
 * Checks how this module answers a connection request. The request names its reply action in the
 * ScreenRecorder.REQUEST extra. The answer echoes IGNORE_CONNECT_PEER, is addressed to this app's
 * package, and carries the same controller, marked as not initializing, with this process's UID
 * and PID.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	@Test
	public void aRequestIsAnsweredOnItsActionAndSetsTheVersion() throws Exception {
		IBinder controller = TestApp.controller(TestApp.start(7));
		List<Intent> answers = TestApp.listen(TestApp.CONNECTION);
		Intent request = new Intent(TestApp.REQUEST);
		// The reply action comes from the REQUEST extra here, not from the CONNECTION_BROADCAST
		// extra that the 002 receiver reads.
		request.putExtra(ScreenRecorder.REQUEST, TestApp.CONNECTION);
		request.putExtra(ScreenRecorder.IGNORE_CONNECT_PEER, true);

		TestApp.broadcast(request);

		assertEquals(1, answers.size());
		Intent answer = answers.get(0);
		assertSame(controller, TestApp.controller(answer));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), answer.getPackage());
		assertTrue(answer.getBooleanExtra(ScreenRecorder.IGNORE_CONNECT_PEER, false));
		assertFalse(answer.getBooleanExtra(ScreenRecorder.INITIALIZING, true));
		assertEquals(Process.myUid(), answer.getIntExtra(ScreenRecorder.UID, -1));
		assertEquals(Process.myPid(), answer.getIntExtra(ScreenRecorder.PID, -1));
		// Code 5 is getVersion: start passed 7, yet after the request the controller must report
		// 1.
		assertEquals(1, TestApp.call(controller, 5));
	}
}
