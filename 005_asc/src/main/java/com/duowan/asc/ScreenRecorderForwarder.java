/*
 * Exposes ScreenRecorder's static frame-buffer and exit methods as an IScreenRecorder binder. Each
 * call that IScreenRecorder.Stub decodes from a transaction is passed straight to the matching
 * static method, and that method's return value becomes the reply.
 */
package com.duowan.asc;

import android.os.IBinder;

class ScreenRecorderForwarder extends IScreenRecorder.Stub {
	@Override
	public int cancelBuffer(int width, int height, int format, int bufferId) {
		return ScreenRecorder.cancelBuffer(width, height, format, bufferId);
	}

	@Override
	public int dequeueBuffer(int width, int height, int format) {
		return ScreenRecorder.dequeueBuffer(width, height, format);
	}

	@Override
	public void exit(int exitCode) {
		ScreenRecorder.exit(exitCode);
	}

	@Override
	public IBinder getFrameBufferReceiver() {
		return ScreenRecorder.getFrameBufferReceiver();
	}

	@Override
	public void notifyError(int error) {
		ScreenRecorder.notifyError(error);
	}

	@Override
	public int queueBuffer(int width, int height, int format, int bufferId) {
		return ScreenRecorder.queueBuffer(width, height, format, bufferId);
	}
}
