/*
 * Lets one binder caller at a time own the screen recorder, using three states: idle, prepared and
 * occupied. A caller reserves the recorder by registering a frame buffer receiver, which records
 * its pid and uid and passes the receiver's shared memory to the recorder. Only that owner may
 * then start and stop recording. Start, stop and exit go to the attached context if one is set,
 * otherwise to the static ScreenRecorder methods. If the receiver's process dies, a death
 * recipient stops any running recording and resets ownership. The state fields are changed under
 * one lock, but the recorder calls run outside it.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorderController extends ScreenRecorderControllerStub{
	/**
	 * How long a prepared reservation blocks other callers. Example: prepared at uptime 5000,
	 * another caller is refused at 5999 and accepted from 6000 on.
	 */
	private static long MAX_PREPARE_TIME_IN_MS = 1000;
	
	private static int IDLE = 0;
	private static int PREPARED = 1;
	private static int OCCUPIED = 2;
	
	/**
	 * Fires when the linked receiver's binder dies. It stops the recorder only if a recording is
	 * running, then always returns every ownership field to its idle value.
	 */
	private class FrameBufferReceiverDeathRecipient implements IBinder.DeathRecipient {
		@Override
		public void binderDied() {
			Log.e("Video Recorder - Screen Recorder Controller", "Frame Buffer Receiver (uid: " + ownerUid + ", pid: " + ownerPid + ") is dead");
			synchronized(lock) {
				if (state == OCCUPIED) {
					if (context != null) {
						context.stop();
					} else {
						ScreenRecorder.stop();
					}
				}
				state = IDLE;
				ownerPid = -1;
				ownerUid = -1;
				prepareTime = 0;
				frameBufferReceiver = null;
			}
		}
	}
	
	private FrameBufferReceiverDeathRecipient deathRecipient = new FrameBufferReceiverDeathRecipient();
	
	private IFrameBufferReceiver frameBufferReceiver = null;
	private IScreenRecorderContext context = null;
	private int versionCode = 0;
	/**
	 * Guards state, ownerPid, ownerUid and prepareTime; the start and stop checks and their state
	 * changes rely on holding it.
	 */
	private Object lock = new Object();
	private int state = IDLE;
	private int ownerPid = -1;
	private int ownerUid = -1;
	private long prepareTime = 0;
	
	@Override
	public int setFrameBufferReceiver(IFrameBufferReceiver receiver) {
		synchronized(lock) {
			long now = SystemClock.uptimeMillis();
			if (state == OCCUPIED) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to set Frame Buffer Receiver, Screen Recorder is occupied by user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			} else if (state == PREPARED && now < prepareTime + MAX_PREPARE_TIME_IN_MS) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to set Frame Buffer Receiver, Screen Recorder is prepared by user (uid: " + ownerUid + ", pid: " + ownerPid + ")"); 
				return -1;
			}
			
			prepareTime = now;
			ownerPid = Binder.getCallingPid();
			ownerUid = Binder.getCallingUid();
			state = PREPARED;
		}

		if (frameBufferReceiver != null) {
			try {
				// Unlinking the previous receiver means its later death can no longer reset the
				// new owner's reservation.
				frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
			} catch (Exception e) {
			}
		}
		frameBufferReceiver = receiver;
		try {
			frameBufferReceiver.asBinder().linkToDeath(deathRecipient, 0);
			FileDescriptor fd = frameBufferReceiver.getMemoryFile();
			// A null descriptor is only logged: the method still returns 0 and the caller keeps
			// its reservation.
			if (fd != null) {
				int size = frameBufferReceiver.getMemorySize();
				// protection flags: read | write
				ScreenRecorder.setMemory(fd, size, 3);
			} else {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to get memory file");
			}
		} catch (RemoteException e) {
			// After a remote failure the caller stays recorded as the PREPARED owner until the
			// reservation ages out.
			Log.e("Video Recorder - Screen Recorder Controller", "Exception occurs while getting memory file");
			return -1;
		}
		
		return 0;
	}
	
	public void setVersion(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public IFrameBufferReceiver getFrameBufferReceiver() {
		return frameBufferReceiver;
	}
	
	public void setContext(IScreenRecorderContext context) {
		this.context = context;
	}
	
	@Override
	public int exit(int exitCode) {
		synchronized(lock) {
			long now = SystemClock.uptimeMillis();
			if (state == OCCUPIED) {
				Log.i("Video Recorder - Screen Recorder Controller", "Faied to exit Screen Recorder, which is started by user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			} else if (state == PREPARED && now < prepareTime + MAX_PREPARE_TIME_IN_MS) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to exit Screen Recorder, which is prepared by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return -1;
			}
		}
		
		if (context != null) {
			context.exit(exitCode);
		} else {
			ScreenRecorder.exit(exitCode);
		}
		return 0;
	}

	@Override
	public int start(int bitRate, String path) {
		int ret = -1;
		synchronized(lock) {
			if (state == IDLE) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is not prepared");
				return ret;
			} else if (state == OCCUPIED) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is started by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
				return ret;
			} else {
				int callingPid = Binder.getCallingPid();
				int callingUid = Binder.getCallingUid();
				if (callingPid != ownerPid || callingUid != ownerUid) {
					Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is prepared by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
					return ret;
				}
				
				state = OCCUPIED;
			}
		}
		
		if (context != null) {
			ret = context.start(bitRate, path);
		} else {
			ret = ScreenRecorder.start(bitRate, path);
		}
		
		// A non-zero result releases ownership, so the caller must call setFrameBufferReceiver
		// again before retrying.
		if (ret != 0) {
			synchronized(lock) {
				prepareTime = 0;
				ownerPid = -1;
				ownerUid = -1;
				state = IDLE;
			}
		}
		
		return ret;
	}

	@Override
	public int stop() {
		int ret = -1;
		synchronized(lock) {
			if (state == IDLE || state == PREPARED) {
				Log.e("Video Recorder - Screen Recorder Controller", "Failed to stop Screen Recorder, which is not started");
				return ret;
			} else {
				int pid = Binder.getCallingPid();
				int uid = Binder.getCallingUid();
				if (pid != ownerPid || uid != ownerUid) {
					Log.e("Video Recorder - Screen Recorder Controller", "Failed to stop Screen Recorder, which is started by other user (uid: " + ownerUid + ", pid: " + ownerPid + ")");
					return ret;
				}
			}
		}
		
		if (context != null) {
			ret = context.stop();
		} else {
			ret = ScreenRecorder.stop();
		}	
		
		// On failure the state stays OCCUPIED with the same owner. On success the death link is
		// dropped, but the receiver reference is kept.
		if (ret == 0) {
			synchronized(lock) {
				state = IDLE;
				ownerPid = -1;
				ownerUid = -1;
				prepareTime = 0;
				
				if (frameBufferReceiver != null) {
					try {
						frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
					} catch (Exception e) {
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public int getVersion() {
		return versionCode;
	}
}
