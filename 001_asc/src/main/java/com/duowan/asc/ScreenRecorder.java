/*
 * Runs as a screen-recorder process and publishes one shared ScreenRecorderController to the app
 * side. main sets up native state, stores the version, registers a receiver for connection
 * requests and then broadcasts the controller binder. Later requests are answered either by
 * handing the controller to a supplied dispatcher or by broadcasting it again. When running as uid
 * 0 it talks to the activity manager directly and reports pid 0; otherwise it goes through the
 * current Application. The static buffer and query methods all read the controller's current
 * IFrameBufferReceiver and fall back to -1 or 0 when none is set or the remote call fails.
 */
package com.duowan.asc;

import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorder {
	private static final String TAG = "Video Recorder - Screen Recorder";
	/**
	 * Single controller instance shared by every broadcast and dispatch; all buffer calls below
	 * read its receiver.
	 */
	static ScreenRecorderController controller = new ScreenRecorderController();
	/**
	 * Exposes the static methods below as an IScreenRecorder binder, returned by
	 * getScreenRecorder.
	 */
	private static IScreenRecorder forwarder = new ScreenRecorderForwarder();

	/**
	 * Only one of the two receivers is ever created, chosen by uid in registerRequestReceiver.
	 */
	private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
	private static RequestConnectionIntentReceiver intentReceiver = null;
	/**
	 * Set by main only when the uid is not 0; under uid 0 it stays null.
	 */
	private static Application application = null;

	/**
	 * Request handler for a non-root process, registered through the Application context.
	 */
	static class RequestConnectionBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
			int pid = intent.getIntExtra("com.duowan.asc.PID", 0);
			// Missing extras default to 0, and this receiver only runs when the uid is not 0, so
			// requests without a target are dropped along with those meant for another process.
			if(uid != Process.myUid() || pid != Process.myPid())
				return;
			IScreenRecorderDispatcher srd = null;
			BinderObjectParcelable bop = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
			if(bop != null)
				srd = ScreenRecorderDispatcherProxy.asInterface(bop.getBinder());
			// With a dispatcher binder the controller is handed over directly; without one it is
			// re-announced on the action the request names.
			if(srd != null)
			{
				Bundle bundle = new Bundle();
				bundle.putBoolean("com.duowan.asc.INITIALIZING", false);
				bundle.putInt("com.duowan.asc.UID", uid);
				bundle.putInt("com.duowan.asc.PID", pid);
				try
				{
					srd.dispatch(ScreenRecorder.controller, bundle);
				}
				catch(RemoteException e)
				{
					Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
				}
			} else
			{
				ScreenRecorder.sendBroadcast(intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST"), false, uid, pid);
			}
		}
	}

	/**
	 * Request handler for the uid 0 process; it is registered through the activity manager, so it
	 * must finish each broadcast itself.
	 */
	static class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {

		public void performReceive(Intent intent, int resultCode, String data,
				Bundle extras, boolean ordered, boolean sticky) {
			int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
			// 0 denotes this is Non-application screen recorder;
			int pid = intent.getIntExtra("com.duowan.asc.PID", 0);
			// uid 0 and pid 0 together address the non-application recorder, matching what main
			// and reload send under uid 0.
			if (uid == 0 && pid == 0) {
				IScreenRecorderDispatcher srd = null;
				BinderObjectParcelable bop = intent
						.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
				if (bop != null)
					srd = ScreenRecorderDispatcherProxy.asInterface(bop.getBinder());
				if (srd != null) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("com.duowan.asc.INITIALIZING", false);
					bundle.putInt("com.duowan.asc.UID", 0);
					bundle.putInt("com.duowan.asc.PID", 0);
					try {
						srd.dispatch(ScreenRecorder.controller, bundle);
					} catch (RemoteException e) {
						Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
					}
				} else {
					ScreenRecorder.sendBroadcast(intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST"), false, 0, 0);
				}
			}
			// Runs for every delivered intent, matched or not, so the activity manager can
			// complete delivery of the broadcast.
			try {
				ActivityManagerNative.getDefault().finishReceiver(this, resultCode, data, extras, false);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
			}
		}
	}

	/**
	 * Each method passes straight through to the static method of the same name.
	 */
	static class ScreenRecorderForwarder extends IScreenRecorder.Stub {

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

	/**
	 * Under uid 0 there is no Application, so registration goes through the activity manager with
	 * a null caller. Otherwise it needs the application that main looked up, and it only logs when
	 * that is missing.
	 */
	private static void registerRequestReceiver(String action) {
		if (0 == Process.myUid()) {
			if (intentReceiver == null) {
				intentReceiver = new RequestConnectionIntentReceiver();
			}
			IntentFilter intentFilter = new IntentFilter(action);
			try {
				ActivityManagerNative.getDefault().registerReceiver(null, null,
						intentReceiver, intentFilter, null);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to register intent receiver");
			}
		} else {
			if (broadcastReceiver == null) {
				broadcastReceiver = new RequestConnectionBroadcastReceiver();
			}
			IntentFilter intentFilter = new IntentFilter(action);
			if (application != null) {
				application.registerReceiver(broadcastReceiver, intentFilter);
			} else {
				Log.e(TAG,
						"Failed to get current application while register receiver");
			}
		}
	}

	/*package*/
	static void sendBroadcast(String action, boolean initializing, int uid,
			int pid) {
		Intent intent = new Intent(action);
		// Only receivers registered at runtime get this intent, which matches how
		// registerRequestReceiver registers.
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		// The controller binder is wrapped in BinderObjectParcelable so it can travel as an intent
		// extra.
		intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER",
				new BinderObjectParcelable(controller.asBinder()));
		intent.putExtra("com.duowan.asc.INITIALIZING", initializing);
		intent.putExtra("com.duowan.asc.UID", uid);
		intent.putExtra("com.duowan.asc.PID", pid);
		// The uid 0 path broadcasts through the activity manager. The app path limits delivery to
		// its own package with setPackage.
		if (0 == Process.myUid()) {
			try {
				ActivityManagerNative.getDefault().broadcastIntent(null,
						intent, null, null, -1, null,
						null, null, false, true, 0);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to send broadcast: " + action);
			}
		} else {
			if (application != null) {
				intent.setPackage(application.getPackageName());
				application.sendBroadcast(intent);
			} else {
				Log.e(TAG,
						"Failed to get current application while sending broadcast");
			}
		}
	}

	/**
	 * Mirrors the uid choice made in registerRequestReceiver; if no receiver was ever created,
	 * nothing is done.
	 */
	private static void unregisterConnectionReceiver() {
		if (0 == Process.myUid()) {
			if (intentReceiver != null) {
				try {
					ActivityManagerNative.getDefault().unregisterReceiver(
							intentReceiver);
				} catch (RemoteException e) {
					Log.i(TAG, "Failed to unregister intent receiver");
				}
			}
		} else if (broadcastReceiver != null) {
			if (application != null) {
				application.unregisterReceiver(broadcastReceiver);
			} else {
				Log.e(TAG,
						"Failed to get current application while unregister receiver");
			}
		}
	}

	/**
	 * Returns -1 when no receiver is set or the remote call throws; otherwise it returns the
	 * receiver's own result. dequeueBuffer and queueBuffer follow the same pattern.
	 */
	public static int cancelBuffer(int width, int height, int format,
			int bufferId) {
		int result = -1;
		try {
			IFrameBufferReceiver frameBufferReceiver = controller
					.getFrameBufferReceiver();
			if (frameBufferReceiver != null) {
				result = frameBufferReceiver.cancelBuffer(width, height,
						format, bufferId);
			} else {
				Log.e(TAG,
						"Failed to get frame buffer receiver when cancel buffer");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Exception occurs while cancel buffer");
		}
		return result;
	}

	public static int dequeueBuffer(int width, int height, int format) {
		int result = -1;
		try {
			IFrameBufferReceiver frameBufferReceiver = controller
					.getFrameBufferReceiver();
			if (frameBufferReceiver != null) {
				result = frameBufferReceiver.dequeueBuffer(width, height,
						format);
			} else {
				Log.e(TAG,
						"Failed to get frame buffer receiver when dequeue buffer");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Exception occurs while dequeue buffer");
		}
		return result;
	}

	public static void exit(int exitCode) {
		unload();
	}

	/**
	 * The query getters return 0 both when no receiver is set and when the call fails, so 0 means
	 * the value is unknown.
	 */
	public static int getFrameBufferHeight() {
		int height = 0;
		IFrameBufferReceiver frameBufferReceiver = controller
				.getFrameBufferReceiver();
		if (frameBufferReceiver != null) {
			try {
				height = frameBufferReceiver.getBufferHeight();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to get frame buffer height");
			}
		}
		return height;
	}

	/**
	 * Returns the raw binder of the current receiver for the forwarder, or null before any
	 * receiver has been set.
	 */
	public static IBinder getFrameBufferReceiver() {
		IFrameBufferReceiver frameBufferReceiver = controller
				.getFrameBufferReceiver();
		return frameBufferReceiver == null ? null : frameBufferReceiver
				.asBinder();
	}

	public static int getFrameBufferWidth() {
		int width = 0;
		IFrameBufferReceiver frameBufferReceiver = controller
				.getFrameBufferReceiver();
		if (frameBufferReceiver != null) {
			try {
				width = frameBufferReceiver.getBufferWidth();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to get frame buffer width");
			}
		}
		return width;
	}

	public static int getFrameRate() {
		int frameRate = 0;
		IFrameBufferReceiver frameBufferReceiver = controller
				.getFrameBufferReceiver();
		if (frameBufferReceiver != null) {
			try {
				frameRate = frameBufferReceiver.getFrameRate();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to get frame rate");
			}
		}
		return frameRate;
	}

	public static IScreenRecorder getScreenRecorder() {
		return forwarder;
	}

	private static native boolean init();

	/**
	 * Requires at least three args; args[2] must parse as an int, or parseInt throws before any
	 * receiver is registered.
	 */
	public static void main(String[] args) {
		init();
		/*
		 * args: 0: ACTION_INITIALIZE_CONTROLLER 1:
		 * ACTION_REQUEST_CONTROLLER_CONNCTION 2: SCREEN_RECORDER_VERSION
		 */
		controller.setVersion(Integer.parseInt(args[2]));
		int uid = Process.myUid();
		int pid = Process.myPid();
		// pid is forced to 0 under uid 0 so this process's broadcasts match the uid 0 and pid 0
		// check in RequestConnectionIntentReceiver.
		if (0 == uid) {
			// Non-application screen recorder
			pid = 0;
		} else {
			// Application screen recorder
			application = ActivityThread.currentApplication();
			// If no application is found, the registration and broadcast below only log errors.
			if (application == null) {
				Log.e(TAG,
						"Screen Recorder must be called from main thread");
			}
		}
		// The receiver is registered before the initial broadcast, so a connection request sent in
		// response to it has a receiver waiting.
		registerRequestReceiver(args[1]);
		// Broadcast controller to APK
		sendBroadcast(args[0], true, uid, pid);
	}

	public static void notifyError(int error) {
		IFrameBufferReceiver frameBufferReceiver = controller
				.getFrameBufferReceiver();
		if (frameBufferReceiver != null) {
			try {
				frameBufferReceiver.notifyError(error);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to notify error");
			}
		}
	}

	public static int queueBuffer(int width, int height, int format, int bufferId) {
		int result = -1;
		try {
			IFrameBufferReceiver frameBufferReceiver = controller
					.getFrameBufferReceiver();
			if (frameBufferReceiver != null) {
				result = frameBufferReceiver.queueBuffer(width, height, format,
						bufferId);
			} else {
				Log.e(TAG,
						"Failed to get frame buffer receiver when queue buffer");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Exception occurs while queue buffer");
		}
		return result;
	}

	/**
	 * Re-announces the controller with INITIALIZING false; it does not run init or register a
	 * receiver, so it depends on an earlier main.
	 */
	public static void reload(String[] args) {
		int uid = Process.myUid();
		int pid = Process.myPid();
		if (0 == uid) {
			// Non-application screen recorder
			pid = 0;
		}
		// Broadcast controller to APK
		sendBroadcast(args[0], false, uid, pid);
	}

	/**
	 * Once a context is set, the controller routes start, stop and exit through it instead of the
	 * native statics.
	 */
	public static void setContext(IScreenRecorderContext context) {
		controller.setContext(context);
	}

	public static native void setMemory(FileDescriptor memoryFile, int memorySize,
			int protectionFlags);
	
	public static native int start(int bitRate, String path);
	
	public static native int stop();

	private static native void uninit();

	/**
	 * Native teardown runs first, then the request receiver is unregistered.
	 */
	public static void unload() {
		uninit();
		unregisterConnectionReceiver();
	}
}
