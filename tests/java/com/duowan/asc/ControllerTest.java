/*
 * Checks who may drive the controller. Setting a receiver claims the controller for the calling
 * UID and PID. Other callers are refused while the claim holds. The claim is freed by stop, by a
 * failed start, or by the death of the receiver's binder. When a context is set, start, stop and
 * exit go to it.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;

import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	private IBinder controller;
	private TestApp.FrameBufferReceiver receiver = new TestApp.FrameBufferReceiver();

	@Before
	public void start() {
		// Each test gets a fresh controller with version 3, because TestApp.start replaces
		// ScreenRecorder.controller.
		controller = TestApp.controller(TestApp.start(3));
	}

	private static void callAs(int uid, int pid) {
		// These ShadowBinder values are what the controller sees as its caller, so switching them
		// changes who is calling.
		ShadowBinder.setCallingUid(uid);
		ShadowBinder.setCallingPid(pid);
	}

	@Test
	public void theOwnerPreparesStartsAndStops() throws Exception {
		callAs(10100, 1);
		// Code 1 is setFrameBufferReceiver, during which the receiver logs codes 1 and 2, the
		// memory file and size reads.
		assertEquals(0, TestApp.call(controller, 1, receiver));
		assertEquals(Arrays.asList("1", "2"), receiver.calls);
		// Code 3 is start with a bit rate and a path; code 4 is stop.
		assertEquals(0, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		assertEquals(0, TestApp.call(controller, 4));

		callAs(10200, 2);
		// Once stop has run, a different UID and PID can claim the controller.
		assertEquals(0, TestApp.call(controller, 1, new TestApp.FrameBufferReceiver()));
	}

	@Test
	public void othersAreRefusedWhileItIsOwned() throws Exception {
		callAs(10100, 1);
		// A start with no receiver set is refused.
		assertEquals(-1, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		assertEquals(0, TestApp.call(controller, 1, receiver));
		// Another UID with the same PID is refused, and so below is the same UID with another PID,
		// for start, set receiver and exit alike.
		callAs(10200, 1);
		assertEquals(-1, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		callAs(10100, 2);
		assertEquals(-1, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		assertEquals(-1, TestApp.call(controller, 1, new TestApp.FrameBufferReceiver()));
		assertEquals(-1, TestApp.call(controller, 2, 0));

		// One second later, 10100/2 setting the same receiver object is accepted, and that caller
		// may then start.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertEquals(0, TestApp.call(controller, 1, receiver));
		assertEquals(0, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		// Exit is refused while recording.
		assertEquals(-1, TestApp.call(controller, 2, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// Even a second later a new receiver is refused while recording, and so is stop from the
		// earlier caller 10100/1.
		assertEquals(-1, TestApp.call(controller, 1, new TestApp.FrameBufferReceiver()));
		callAs(10100, 1);
		assertEquals(-1, TestApp.call(controller, 4));
	}

	@Test
	public void aContextTakesStartStopAndExit() throws Exception {
		TestApp.RecorderContext context = new TestApp.RecorderContext();
		// With a context set, the calls below land in context.calls in order.
		ScreenRecorder.setContext(context);
		TestApp.call(controller, 1, receiver);

		assertEquals(0, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		assertEquals(0, TestApp.call(controller, 4));
		// The arguments 2 and 5 mean exit(5), which is recorded as "exit 5" and answers 0 after
		// the stop.
		assertEquals(0, TestApp.call(controller, 2, 5));

		assertEquals(Arrays.asList("start 4000000 /sdcard/a.mp4", "stop", "exit 5"), context.calls);
	}

	@Test
	public void aFailedStartFreesTheController() throws Exception {
		TestApp.RecorderContext context = new TestApp.RecorderContext();
		context.startAnswer = -1;
		ScreenRecorder.setContext(context);
		callAs(10100, 1);
		TestApp.call(controller, 1, receiver);

		// The context's -1 is passed back and the claim is released, so 10200/2 can then set a
		// receiver.
		assertEquals(-1, TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4"));
		callAs(10200, 2);
		assertEquals(0, TestApp.call(controller, 1, new TestApp.FrameBufferReceiver()));
	}

	@Test
	public void theReceiverDyingStopsTheRecordingAndFreesTheController() throws Exception {
		TestApp.RecorderContext context = new TestApp.RecorderContext();
		ScreenRecorder.setContext(context);
		callAs(10100, 1);
		TestApp.call(controller, 1, receiver);
		TestApp.call(controller, 3, 4000000, "/sdcard/a.mp4");

		// Fires the recipient that the controller linked on the receiver, as if the app's process
		// had died. This stops the recording and frees the claim.
		receiver.deathRecipient.binderDied();

		assertEquals(Arrays.asList("start 4000000 /sdcard/a.mp4", "stop"), context.calls);
		callAs(10200, 2);
		assertEquals(0, TestApp.call(controller, 1, new TestApp.FrameBufferReceiver()));
	}
}
