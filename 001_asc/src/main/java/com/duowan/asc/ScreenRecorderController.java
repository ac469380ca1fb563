/*
 * Controls who owns the recorder among binder callers. The state machine goes from IDLE to
 * PREPARED when setFrameBufferReceiver records the caller's pid, uid and time, then to STARTED
 * when the same caller calls start. It returns to IDLE on a successful stop, a failed start or the
 * death of the frame buffer receiver. A fresh PREPARED claim blocks other callers only for
 * preparedTimeoutMillis, after which another caller may take over. start, stop and exit are
 * carried out by the context when one is set, and otherwise by ScreenRecorder's statics. The lock
 * guards the state fields, while the remote and native calls are made outside it.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorderController extends ScreenRecorderControllerStub {
	
	public ScreenRecorderController() {
	}
	
	/**
	 * A prepared claim times out after this many ms. For example, a claim made at uptime 5000
	 * refuses other callers until 6000, and from 6000 on it can be replaced.
	 */
	private static long preparedTimeoutMillis = 1000;

	static int IDLE = 0;
	private static int STATE_PREPARED = 1;
	static int STATE_STARTED = 2;

	IFrameBufferReceiver frameBufferReceiver = null;
	IScreenRecorderContext context = null;

	private int versionCode = 0; /* Screen Recorder Version */
	/**
	 * Guards state, ownerPid, ownerUid and prepareTime across binder threads.
	 */
	Object lock = new Object(); 
	
	int state = IDLE;
	int ownerPid = -1;
	int ownerUid = -1;
	long prepareTime = 0;

	/**
	 * Linked to the current receiver's binder. If that process dies, any running recording is
	 * stopped and ownership is released back to IDLE.
	 */
	static class FrameBufferReceiverDeathRecipient implements IBinder.DeathRecipient {
		private ScreenRecorderController controller;

		FrameBufferReceiverDeathRecipient(ScreenRecorderController controller) {
			this.controller = controller;
		}

		@Override
		public void binderDied() {
			Log.e("Video Recorder - Screen Recorder Controller", "Frame Buffer Receiver (uid: " + controller.ownerUid + ", pid: " + controller.ownerPid + ") is dead");
			synchronized(controller.lock) {
				if(controller.state == ScreenRecorderController.STATE_STARTED) {
					if(controller.context != null)
						controller.context.stop();
					else
						ScreenRecorder.stop();
				}
				controller.state = ScreenRecorderController.IDLE;
				controller.ownerPid = -1;
				controller.ownerUid = -1;
				controller.prepareTime = 0;
				controller.frameBufferReceiver = null;
			}
		}
	}

	private FrameBufferReceiverDeathRecipient deathRecipient = new FrameBufferReceiverDeathRecipient(this);

	public IFrameBufferReceiver getFrameBufferReceiver() {
		return frameBufferReceiver;
	}

	@Override
	public int exit(int exitCode) {
		synchronized(lock) {
			// Uptime never goes backwards, so the timeout comparison cannot be thrown off by
			// wall-clock changes.
			long currentTimeMillis = SystemClock.uptimeMillis();
			if(state == STATE_STARTED) {
				Log.i("Video Recorder - Screen Recorder Controller", "Faied to exit Screen Recorder, which is started by user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
			// Exit is refused while recording or while a prepare claim is still fresh; a stale
			// PREPARED state does not block it.
			if(state == STATE_PREPARED && currentTimeMillis < prepareTime + preparedTimeoutMillis) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to exit Screen Recorder, which is prepared by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
		}
		if(context != null)
		{
			context.exit(exitCode);
			return 0;
		} else
		{
			ScreenRecorder.exit(exitCode);
			return 0;
		}
	}

	@Override
	public int getVersion() {
		return versionCode;
	}

	public void setContext(IScreenRecorderContext context) {
		this.context = context;
	}

	@Override
	public int setFrameBufferReceiver(IFrameBufferReceiver frameBufferReceiver) {
		synchronized(lock) {
			long currentTimeMillis = SystemClock.uptimeMillis();
			if(state == STATE_STARTED) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to set Frame Buffer Receiver, Screen Recorder is occupied by user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
			if(state == STATE_PREPARED && currentTimeMillis < prepareTime + preparedTimeoutMillis) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to set Frame Buffer Receiver, Screen Recorder is prepared by user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
			prepareTime = currentTimeMillis;
			ownerPid = Binder.getCallingPid();
			ownerUid = Binder.getCallingUid();
			state = STATE_PREPARED;
		}
		// The old receiver's death link is removed so that its later death cannot reset the new
		// owner's state; failures here are ignored.
		if(this.frameBufferReceiver != null)
		{
			try
			{
				this.frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
			}
			catch(Exception e) { }
		}
		this.frameBufferReceiver = frameBufferReceiver;
		try
		{
			this.frameBufferReceiver.asBinder().linkToDeath(deathRecipient, 0);
			// The receiver's shared memory and its size are handed to native code; a null
			// descriptor is only logged and 0 is still returned.
			FileDescriptor memoryFile = this.frameBufferReceiver.getMemoryFile();
			if(memoryFile != null)
				ScreenRecorder.setMemory(memoryFile, this.frameBufferReceiver.getMemorySize(), 3);
			else
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to get memory file");
		}
		catch(RemoteException e)
		{
			Log.e("Video Recorder - Screen Recorder Controller", "Exception occurs while getting memory file");
			// The claim made above stays in place after this failure, until it times out or is
			// replaced.
			return -1;
		}
		return 0;
	}

	public void setVersion(int versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public int start(int bitRate, String path) {
		synchronized(lock) {
			if(state == IDLE) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is not prepared");
				return -1;
			}
			if(state == STATE_STARTED) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is started by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
			final int callingPid = Binder.getCallingPid();
			final int callingUid = Binder.getCallingUid();
			if(callingPid != ownerPid || callingUid != ownerUid) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is prepared by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
			state = STATE_STARTED;
		}
		int result = -1;
		if(context != null)
		{
			result = context.start(bitRate, path);
		} else
		{
			result = ScreenRecorder.start(bitRate, path);
		}
		// A non-zero result from start releases ownership, so another caller can prepare right
		// away.
		if(result != 0) {
			synchronized(lock) {
				prepareTime = 0;
				ownerPid = -1;
				ownerUid = -1;
				state = IDLE;
			}
		}
		return result;
	}

	@Override
	public int stop() {
		synchronized(lock) {
			// Only the owner that started the recording may stop it.
			if(state == IDLE || state == STATE_PREPARED) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to stop Screen Recorder, which is not started");
				return -1;
			}
			final int callingPid = Binder.getCallingPid();
			final int callingUid = Binder.getCallingUid();
			if(callingPid != ownerPid || callingUid != ownerUid) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to stop Screen Recorder, which is started by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
		}
		int result = -1;
		if(context != null)
		{
			result = context.stop();
		} else
		{
			result = ScreenRecorder.stop();
		}
		// On success the state returns to IDLE and the death link is removed; the receiver
		// reference is kept. On failure the state stays STARTED.
		if(result == 0) {
			synchronized(lock) {
				state = IDLE;
				ownerPid = -1;
				ownerUid = -1;
				prepareTime = 0;
				if(frameBufferReceiver != null)
				{
					try
					{
						frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
					}
					catch(Exception e) { }
				}
			}
		}
		return result;
	}

}
