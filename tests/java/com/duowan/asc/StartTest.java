/*
 * Checks what ScreenRecorder.main does at start. It registers a receiver for the request action
 * and broadcasts the controller to this app's package, flagged as initializing, with this
 * process's UID and PID.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void mainRegistersTheRequestReceiverAndBroadcastsTheController() throws Exception {
		Intent intent = TestApp.start(7);

		ShadowApplication application = Shadow.extract(RuntimeEnvironment.getApplication());
		assertTrue(application.hasReceiverForIntent(new Intent(TestApp.REQUEST)));
		assertTrue(intent.getBooleanExtra("com.duowan.asc.INITIALIZING", false));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), intent.getPackage());
		assertEquals(Process.myUid(), intent.getIntExtra("com.duowan.asc.UID", -1));
		assertEquals(Process.myPid(), intent.getIntExtra("com.duowan.asc.PID", -1));
		// Code 5 is getVersion, which returns the 7 passed as main's third argument.
		assertEquals(7, TestApp.call(TestApp.controller(intent), 5));
	}
}
