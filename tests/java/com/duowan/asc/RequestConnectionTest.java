/*
 * Covers the dispatcher and broadcast paths of the request receiver. A request from this process
 * that carries a dispatcher gets the controller through one binder call and no broadcast. A
 * request without a dispatcher gets a broadcast. A request naming another UID or PID gets neither.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The request receiver of 001, 002 and 004; 003 answers requests its own way (its RequestTest). */
@RunWith(RobolectricTestRunner.class)
public class RequestConnectionTest {
	@Test
	public void aRequestWithADispatcherGetsTheControllerThroughIt() throws Exception {
		IBinder controller = TestApp.controller(TestApp.start(7));
		TestApp.Dispatcher dispatcher = new TestApp.Dispatcher();
		Intent request = ConnectionTest.request();
		// The dispatcher is a local binder wrapped as an extra; the receiver wraps it in
		// ScreenRecorderDispatcherProxy and transacts with it.
		request.putExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER", new BinderObjectParcelable(dispatcher));
		List<Intent> broadcasts = TestApp.listen(TestApp.CONNECTION);

		TestApp.broadcast(request);

		// The dispatcher stores the binder and the Bundle it decoded from the transaction.
		assertSame(controller, dispatcher.controller);
		assertFalse(dispatcher.bundle.getBoolean("com.duowan.asc.INITIALIZING", true));
		assertEquals(Process.myUid(), dispatcher.bundle.getInt("com.duowan.asc.UID", -1));
		assertEquals(Process.myPid(), dispatcher.bundle.getInt("com.duowan.asc.PID", -1));
		// When a dispatcher is given, no CONNECTION broadcast is sent.
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void aRequestWithoutADispatcherGetsTheControllerBroadcast() throws Exception {
		IBinder controller = TestApp.controller(TestApp.start(7));
		List<Intent> broadcasts = TestApp.listen(TestApp.CONNECTION);

		TestApp.broadcast(ConnectionTest.request());

		assertEquals(1, broadcasts.size());
		Intent answer = broadcasts.get(0);
		// Without a dispatcher the answer arrives on the action named in the CONNECTION_BROADCAST
		// extra.
		assertSame(controller, TestApp.controller(answer));
		assertFalse(answer.getBooleanExtra("com.duowan.asc.INITIALIZING", true));
		assertEquals(Process.myUid(), answer.getIntExtra("com.duowan.asc.UID", -1));
		assertEquals(Process.myPid(), answer.getIntExtra("com.duowan.asc.PID", -1));
	}

	@Test
	public void aRequestFromAnotherProcessIsIgnored() throws Exception {
		TestApp.start(7);
		TestApp.Dispatcher dispatcher = new TestApp.Dispatcher();
		List<Intent> broadcasts = TestApp.listen(TestApp.CONNECTION);
		// putExtra overwrites the UID that request() set, so only the UID differs. The second
		// intent changes only the PID and adds a dispatcher, showing that the dispatcher path is
		// also gated.
		Intent fromOtherUid = ConnectionTest.request().putExtra("com.duowan.asc.UID", Process.myUid() + 1);
		Intent fromOtherPid = ConnectionTest.request().putExtra("com.duowan.asc.PID", Process.myPid() + 1)
				.putExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER", new BinderObjectParcelable(dispatcher));

		TestApp.broadcast(fromOtherUid);
		TestApp.broadcast(fromOtherPid);

		assertTrue(broadcasts.isEmpty());
		// The dispatcher was never called.
		assertNull(dispatcher.controller);
	}
}
