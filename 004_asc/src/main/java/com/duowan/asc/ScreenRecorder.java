/*
 * Hands a shared controller binder to a recorder host through broadcasts, and exposes static
 * frame-buffer calls that forward to whatever receiver that controller holds at the moment. main
 * runs the native init, stores the version, registers a receiver for the request action in
 * args[1], then broadcasts args[0] with the controller attached. A later request reaches the
 * controller either through the dispatcher binder carried in the request or, if there is none,
 * through a fresh broadcast. When the process runs as uid 0, registration and broadcasts go
 * straight through ActivityManagerNative and pid is reported as 0; otherwise they use the current
 * Application. unload undoes init and the registration.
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
	/**
	 * Every broadcast and dispatch passes out this one object, and each frame-buffer method reads
	 * its receiver anew, so calls always reach the receiver that was set most recently.
	 */
	static ScreenRecorderController controller = new ScreenRecorderController();
	private static IScreenRecorder forwarder = new ScreenRecorderForwarder();
	
	private static ScreenRecorder.RequestConnectionBroadcastReceiver broadcastReceiver = null;
	private static ScreenRecorder.RequestConnectionIntentReceiver intentReceiver = null;
	/**
	 * Only main sets this, and only for non-root processes; while it is null, every
	 * Application-based registration, broadcast and unregistration is skipped with a log.
	 */
	private static Application application = null;
	
	static class RequestConnectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
			int pid = intent.getIntExtra("com.duowan.asc.PID", 0);
			// Answers only requests aimed at this exact process; missing extras default to 0,
			// which can never equal a non-root uid.
			if (uid == Process.myUid() && pid == Process.myPid()) {
				dispatchController(intent, uid, pid);
			}
		}
	}
	
	static class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {
		@Override
		public void performReceive(Intent intent, int resultCode, String data, Bundle extras, 
				boolean ordered, boolean sticky) {
			int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
			// 0 denotes a screen recorder outside any application
			int pid = intent.getIntExtra("com.duowan.asc.PID", 0);
			// The root-side receiver answers only uid 0 and pid 0, which matches the pid that main
			// and reload force to 0 for root.
			if (uid == 0 && pid == 0) {
				dispatchController(intent, 0, 0);
			}
			// finishReceiver runs whether or not the request was handled, so the activity manager
			// can finish delivering the broadcast to this raw receiver.
			try {
				ActivityManagerNative.getDefault().finishReceiver(this, resultCode, data, extras, false);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
			}
		}
	}
	
	/**
	 * Prefers the direct binder path: a dispatcher binder in the request gets the controller with
	 * INITIALIZING false; without one, the controller is broadcast again on the action named in
	 * the request's connection-broadcast extra.
	 */
	private static void dispatchController(Intent intent, int uid, int pid) {
		IScreenRecorderDispatcher dispatcher = null;
		BinderObjectParcelable binderObject = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
		if (binderObject != null) {
			dispatcher = ScreenRecorderDispatcherProxy.asInterface(binderObject.getBinder());
		}
		// dispatcher stays null when the request carries no dispatcher binder, which routes the
		// reply to the broadcast branch.
		if (dispatcher != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("com.duowan.asc.INITIALIZING", false);
			bundle.putInt("com.duowan.asc.UID", uid);
			bundle.putInt("com.duowan.asc.PID", pid);
			try {
				dispatcher.dispatch(controller, bundle);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
			}
		}
		else {
			sendBroadcast(intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST"), false, uid, pid);
		}
	}
	
	/**
	 * Each receiver is created once and then reused, so a second call registers the same object
	 * for another filter instead of building a new receiver.
	 */
	private static void registerRequestReceiver(String action) {
		// Running as root there is no application context, so go through the activity manager directly
		if (Process.myUid() == 0) {
			if (intentReceiver == null) {
				intentReceiver = new RequestConnectionIntentReceiver();
			}
			IntentFilter filter = new IntentFilter(action);
			try {
				ActivityManagerNative.getDefault().registerReceiver(null, null, intentReceiver, filter, null);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to register intent receiver");
			}
		} 
		else {
			if (broadcastReceiver == null) {
				broadcastReceiver = new RequestConnectionBroadcastReceiver();
			}
			IntentFilter filter = new IntentFilter(action);
			if (application != null) {
				application.registerReceiver(broadcastReceiver, filter);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get current application while register receiver");
			}
		}
	}
	
	/**
	 * FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so no
	 * receivers declared in a manifest are started.
	 */
	static void sendBroadcast(String action, boolean initializing, int uid, int pid) {
		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER", new BinderObjectParcelable(controller.asBinder()));
		intent.putExtra("com.duowan.asc.INITIALIZING", initializing);
		intent.putExtra("com.duowan.asc.UID", uid);
		intent.putExtra("com.duowan.asc.PID", pid);
		
		if (Process.myUid() == 0) {
			try {
				ActivityManagerNative.getDefault().broadcastIntent(null, intent, null, null, -1, 
						null, null, null, false, true);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to send broadcast: " + action);
			}
		}
		else {
			if (application != null) {
				// Outside root, the broadcast is limited to this application's own package.
				intent.setPackage(application.getPackageName());
				application.sendBroadcast(intent);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get current application while sending broadcast");
			}
		}
	}
	
	private native static boolean init();

	/**
	 * The buffer operations return -1 when there is no receiver or the remote call fails; the
	 * getters below return 0 in the same cases.
	 */
	public static int cancelBuffer(int width, int height, int format, int bufferId) {
		int ret = -1;
		try {
			IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
			if (receiver != null) {
				ret = receiver.cancelBuffer(width, height, format, bufferId);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when cancel buffer");
			}
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Exception occurs while cancel buffer");
		}
		return ret;
	}

	public static int dequeueBuffer(int width, int height, int format) {
		int ret = -1;
		try {
			IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
			if (receiver != null) {
				ret = receiver.dequeueBuffer(width, height, format);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when dequeue buffer");
			}
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Exception occurs while dequeue buffer");
		}
		return ret;
	}

	public static void exit(int exitCode) {
		unload();
	}

	public static int getFrameBufferHeight() {
		int ret = 0;
		IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				ret = receiver.getBufferHeight();
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer height");
			}
		}
		return ret;
	}

	/**
	 * Returns null until a frame-buffer receiver has been set on the controller.
	 */
	public static IBinder getFrameBufferReceiver() {
		IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		return (receiver == null ? null : receiver.asBinder());
	}

	public static int getFrameBufferWidth() {
		int ret = 0;
		IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				ret = receiver.getBufferWidth();
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer width");
			}
		}
		return ret;
	}

	public static int getFrameRate() {
		int ret = 0;
		IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				ret = receiver.getFrameRate();
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame rate");
			}
		}
		return ret;
	}

	public static IScreenRecorder getScreenRecorder() {
		return forwarder;
	}

	/**
	 * args[0] is the initial broadcast action, args[1] the request action and args[2] a decimal
	 * version; fewer than three entries or a non-numeric version throws before anything is
	 * registered.
	 */
	public static void main(String[] args) {
		init();
		
		controller.setVersion(Integer.parseInt(args[2]));
		
		int uid = Process.myUid();
		int pid = Process.myPid();
		// For root the pid is replaced with 0, so the root-side receiver's uid 0 and pid 0 check
		// matches the requests aimed at this process.
		if (uid == 0) {
			pid = 0;
		}
		else {
			application = ActivityThread.currentApplication();
			if (application == null) {
				Log.e("Video Recorder - Screen Recorder", "Screen Recorder must be called from main thread");
			}
		}
		// Registering before the broadcast means a request sent in reply to the initial broadcast
		// already finds a receiver waiting.
		registerRequestReceiver(args[1]);
		sendBroadcast(args[0], true, uid, pid);
	}

	public static void notifyError(int error) {
		IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				receiver.notifyError(error);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to notify error");
			}
		}
	}

	public static int queueBuffer(int width, int height, int format, int bufferId) {
		int ret = -1;
		try {
			IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
			if (receiver != null) {
				ret = receiver.queueBuffer(width, height, format, bufferId);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when queue buffer");
			}
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Exception occurs while queue buffer");
		}
		return ret;
	}

	/**
	 * Announces the controller again with INITIALIZING false; it does not run init or register a
	 * receiver, so outside root it depends on the application that main stored.
	 */
	public static void reload(String[] args) {
		int uid = Process.myUid();
		int pid = Process.myPid();
		if (uid == 0) {
			pid = 0;
		}
		sendBroadcast(args[0], false, uid, pid);
	}
	
	public static void setContext(IScreenRecorderContext context) {
		controller.setContext(context);
	}

	public native static void setMemory(FileDescriptor memoryFile, int memorySize, int protectionFlags);

	public native static int start(int bitRate, String path);

	public native static int stop();

	private native static void uninit();
	
	/**
	 * Native teardown runs first, then the receiver is removed; the receiver fields are kept, so a
	 * later registration reuses the same objects.
	 */
	public static void unload() {
		uninit();
		unregisterConnectionReceiver();
	}
	
	private static void unregisterConnectionReceiver() {
		// Uses the same uid test as registration, so it removes the receiver from the path that
		// registered it.
		if (Process.myUid() == 0) {
			if (intentReceiver != null) {
				try {
					ActivityManagerNative.getDefault().unregisterReceiver(intentReceiver);
				} catch (RemoteException e) {
					Log.i("Video Recorder - Screen Recorder", "Failed to unregister intent receiver");
				}
			}
		}
		else {
			if (broadcastReceiver != null) {
				if (application != null) {
					application.unregisterReceiver(broadcastReceiver);
				}
				else {
					Log.e("Video Recorder - Screen Recorder", "Failed to get current application while unregister receiver");
				}
			}
		}
	}
}
