/*
 * Checks that ScreenRecorder's static buffer calls and the IScreenRecorder binder both reach
 * whatever receiver was set through the controller, and what those calls answer when no receiver
 * is set. The expected numbers come from TestApp.FrameBufferReceiver, which answers code × 100
 * plus the sum of the arguments.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameBufferTest {
	private IBinder controller;
	private TestApp.FrameBufferReceiver receiver = new TestApp.FrameBufferReceiver();

	@Before
	public void start() {
		controller = TestApp.controller(TestApp.start(3));
	}

	@Test
	public void theStaticBufferMethodsReachTheReceiver() throws Exception {
		TestApp.call(controller, 1, receiver);

		// 606 is code 6 × 100 plus 1+2+3. 710 and 810 follow the same way from codes 7 and 8 plus
		// 1+2+3+4.
		assertEquals(606, ScreenRecorder.dequeueBuffer(1, 2, 3));
		assertEquals(710, ScreenRecorder.queueBuffer(1, 2, 3, 4));
		assertEquals(810, ScreenRecorder.cancelBuffer(1, 2, 3, 4));
		// Width, height and frame rate are codes 3, 4 and 5 with no arguments, hence 300, 400 and
		// 500.
		assertEquals(300, ScreenRecorder.getFrameBufferWidth());
		assertEquals(400, ScreenRecorder.getFrameBufferHeight());
		assertEquals(500, ScreenRecorder.getFrameRate());
		// notifyError is code 9, which writes no int into its reply.
		ScreenRecorder.notifyError(5);
		assertSame(receiver, ScreenRecorder.getFrameBufferReceiver());
		// "1" and "2" come from setting the receiver; the rest follow in call order.
		assertEquals(Arrays.asList("1", "2", "6 1 2 3", "7 1 2 3 4", "8 1 2 3 4", "3", "4", "5", "9 5"), receiver.calls);
	}

	@Test
	public void theScreenRecorderBinderReachesTheReceiverAndExits() throws Exception {
		TestApp.call(controller, 1, receiver);
		// Recorder codes differ from the receiver's codes: recorder code 1 is cancelBuffer, which
		// the receiver sees as code 8, so it answers 810.
		IBinder recorder = ScreenRecorder.getScreenRecorder().asBinder();
		String descriptor = "com.duowan.asc.IScreenRecorder";

		assertEquals(810, TestApp.transact(recorder, descriptor, 1, 1, 2, 3, 4).readInt());
		assertEquals(606, TestApp.transact(recorder, descriptor, 2, 1, 2, 3).readInt());
		assertSame(receiver, TestApp.transact(recorder, descriptor, 4).readStrongBinder());
		// Recorder code 5 is notifyError; its reply holds no int, so nothing is read.
		TestApp.transact(recorder, descriptor, 5, 7);
		assertEquals(710, TestApp.transact(recorder, descriptor, 6, 1, 2, 3, 4).readInt());
		assertEquals(Arrays.asList("1", "2", "8 1 2 3 4", "6 1 2 3", "9 7", "7 1 2 3 4"), receiver.calls);

		// Recorder code 3 is exit, after which no receiver is left for the request action.
		TestApp.transact(recorder, descriptor, 3, 0);
		ShadowApplication application = Shadow.extract(RuntimeEnvironment.getApplication());
		assertFalse(application.hasReceiverForIntent(new Intent(TestApp.REQUEST)));
	}

	@Test
	public void withoutAReceiverTheyAnswerMinusOneOrZero() {
		// With no receiver set, buffer calls give -1, geometry and frame rate give 0, and the
		// receiver is null.
		assertEquals(-1, ScreenRecorder.dequeueBuffer(1, 2, 3));
		assertEquals(-1, ScreenRecorder.queueBuffer(1, 2, 3, 4));
		assertEquals(-1, ScreenRecorder.cancelBuffer(1, 2, 3, 4));
		assertEquals(0, ScreenRecorder.getFrameBufferWidth());
		assertEquals(0, ScreenRecorder.getFrameBufferHeight());
		assertEquals(0, ScreenRecorder.getFrameRate());
		assertNull(ScreenRecorder.getFrameBufferReceiver());
	}
}
