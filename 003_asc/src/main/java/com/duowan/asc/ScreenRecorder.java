/*
 * Starts a native screen-capture module inside a host process and hands the binder of a shared
 * controller to a peer through broadcasts. main runs init, sets the controller version from
 * args[2], and chooses the root or application path from the uid. It then registers a receiver for
 * the request action in args[1] and announces itself on args[0] with INITIALIZING set. Each later
 * request on that action is answered with the same controller binder, after which init runs again
 * and a version is set. The forwarder and the public static methods pass buffer calls to whatever
 * frame buffer receiver the controller holds at that moment, and unload tears everything down.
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorder {

  private static final String TAG = "Video Recorder - Screen Recorder";
  /**
   * Extra keys shared by the announcement and the request replies; the peer reads the controller
   * binder, flags, uid and pid under these names.
   */
  static final String SCREEN_RECORDER_CONTORLLER = "com.duowan.asc.SCREEN_RECORDER_CONTORLLER";
  static final String INITIALIZING = "com.duowan.asc.INITIALIZING";
  static final String UID = "com.duowan.asc.UID";
  static final String PID = "com.duowan.asc.PID";
  static final String REQUEST = "com.duowan.asc.REQUEST";
  static final String IGNORE_CONNECT_PEER = "com.duowan.asc.IGNORE_CONNECT_PEER";
  
  /**
   * Non-root request handler: it answers on the action named in the request's REQUEST extra,
   * copies IGNORE_CONNECT_PEER back, and always marks the reply as not initializing.
   */
  private static class RequestConnectionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getStringExtra(REQUEST);
      boolean fIgnoreConnectPeer = intent.getBooleanExtra(IGNORE_CONNECT_PEER, false);
      Intent responseIntent = new Intent(action);
      // FLAG_RECEIVER_REGISTERED_ONLY keeps manifest-declared receivers from being started for
      // this reply; only receivers registered at runtime get it.
      responseIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
      responseIntent.putExtra(SCREEN_RECORDER_CONTORLLER, new BinderObjectParcelable(controller.asBinder()));
      responseIntent.putExtra(IGNORE_CONNECT_PEER, fIgnoreConnectPeer);
      responseIntent.putExtra(INITIALIZING, false);
      responseIntent.putExtra(UID, Process.myUid());
      responseIntent.putExtra(PID, Process.myPid());
      responseIntent.setPackage(context.getPackageName());
      context.sendBroadcast(responseIntent);
      
      // The reply has already gone out before init runs, so when init fails the peer still holds
      // the binder and only the version update is skipped.
      if (!ScreenRecorder.init()) {
        Log.e(TAG, "Failed to initialize ASC system");
        return;
      }
      
      // SDK 18 (JELLY_BEAN_MR2) and newer get version 1; for example API 17 gets 0.
      if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
        ScreenRecorder.controller.setVersion(1);
      } else {
        ScreenRecorder.controller.setVersion(0);
      }
    }
  }
  
  /**
   * Root request handler, registered as a raw IIntentReceiver binder with the activity manager
   * because there is no application to register a BroadcastReceiver with.
   */
  private static class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {
    
    @Override
    public void performReceive(Intent intent, int resultCode, String data,
        Bundle extras, boolean ordered, boolean sticky, int sendingUser)
        throws RemoteException {
      String action = intent.getStringExtra(REQUEST);
      boolean fIgnoreConnectPeer = intent.getBooleanExtra(IGNORE_CONNECT_PEER, false);
      Intent responseIntent = new Intent(action);
      responseIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
      responseIntent.putExtra(SCREEN_RECORDER_CONTORLLER, new BinderObjectParcelable(controller.asBinder()));
      responseIntent.putExtra(IGNORE_CONNECT_PEER, fIgnoreConnectPeer);
      responseIntent.putExtra(INITIALIZING, false);
      responseIntent.putExtra(UID, Process.myUid());
      responseIntent.putExtra(PID, Process.myPid());
      // Unlike the non-root reply, this one has no package restriction and targets the caller's
      // own user id rather than user 0.
      ActivityManagerNative.getDefault().broadcastIntent(
          null, responseIntent, null, null, 
          -1, null, null, null,
          -1, false, true, UserHandle.myUserId());
      
      if (!ScreenRecorder.init()) {
        Log.e(TAG, "Failed to initialize ASC system");
        return;
      }
      
      // The root path always sets version 2, whatever the SDK level.
      ScreenRecorder.controller.setVersion(2);
    }
  }

  
  /**
   * Exposes the static buffer and control methods over the IScreenRecorder binder;
   * getScreenRecorder hands out the single instance.
   */
  private static class ScreenRecorderForwarder extends IScreenRecorder.Stub {

    @Override
    public int cancelBuffer(int width, int height, int format, int bufferId)
        throws RemoteException {
      return ScreenRecorder.cancelBuffer(width, height, format, bufferId);
    }

    @Override
    public int dequeueBuffer(int width, int height, int format) 
        throws RemoteException {
      return ScreenRecorder.dequeueBuffer(width, height, format);
    }

    @Override
    public void exit(int exitCode) throws RemoteException {
      ScreenRecorder.exit(exitCode);
    }
    
    @Override
    public IBinder getFrameBufferReceiver() throws RemoteException {
      return ScreenRecorder.getFrameBufferReceiver();
    }

    @Override
    public void notifyError(int error) throws RemoteException {
      ScreenRecorder.notifyError(error);
    }

    @Override
    public int queueBuffer(int width, int height, int format, int bufferId)
        throws RemoteException {
      return ScreenRecorder.queueBuffer(width, height, format, bufferId);
    }
    
  }
  
  private static void registerRequestReceiver(String action) {
    // As root there is no application context, so register through the activity manager directly
    if (Process.myUid() == 0) {
      // The receiver is created once and reused, so unregisterConnectionReceiver removes the same
      // object that was registered.
      if (intentReceiver == null) {
        intentReceiver = new RequestConnectionIntentReceiver();
      }
      IntentFilter requestIntentFilter = new IntentFilter(action);
      try {
        ActivityManagerNative.getDefault().registerReceiver(null, null, 
            intentReceiver, requestIntentFilter, null, 0); 
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to register intent receiver");
      }
    } else {
      if (broadcastReceiver == null) {
        broadcastReceiver = new RequestConnectionBroadcastReceiver();
      }
      IntentFilter requestIntentFilter = new IntentFilter(action);
      // application is assigned only in main on the non-root path; if it is null, nothing is
      // registered and only an error is logged.
      if (application != null) {
        application.registerReceiver(broadcastReceiver, requestIntentFilter);
      } else {
        Log.e(TAG, "Failed to get current application while register receiver");
      }
    }
  }
  
  /**
   * Sends the controller binder with the given flag, uid and pid; main and reload are its callers
   * here.
   */
  static void sendBroadcast(String action, boolean fInitializing, int uid, int pid) {
    Intent intent = new Intent(action);
    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    intent.putExtra(SCREEN_RECORDER_CONTORLLER, new BinderObjectParcelable(controller.asBinder()));
    intent.putExtra(INITIALIZING, fInitializing);
    intent.putExtra(UID, uid);
    intent.putExtra(PID, pid);
    // Root broadcasts through the activity manager to user 0, while other callers limit the intent
    // to the application's own package.
    if (Process.myUid() == 0) {
      try {
        ActivityManagerNative.getDefault().broadcastIntent(
            null, intent, null, null, -1, null, null, null,
            -1, false, true, 0);
      } catch (RemoteException e) { 
        Log.e(TAG, "Failed to send broadcast: " + action);
      }
    } else {
      if (application != null) {
        intent.setPackage(application.getPackageName());
        application.sendBroadcast(intent);
      } else {
        Log.e(TAG, "Failed to get current application while sending broadcast");
      }
    }
  }
  
  private static void unregisterConnectionReceiver() {
    // The receiver fields are not cleared afterwards, so a later registration reuses the same
    // instance.
    if (Process.myUid() == 0) {
      if (intentReceiver != null) {
        try {
          ActivityManagerNative.getDefault().unregisterReceiver(intentReceiver); 
        } catch (RemoteException e) {
          Log.i(TAG, "Failed to unregister intent receiver");
        }
      }
    } else {
      if (broadcastReceiver != null) {
        if (application != null) {
          application.unregisterReceiver(broadcastReceiver);
        } else {
          Log.e(TAG, "Failed to get current application while unregister receiver");
        }
      }
    }
  }
  
  /**
   * Buffer calls return the receiver's result, or -1 when the controller has no receiver or the
   * remote call throws.
   */
  public static int cancelBuffer(int width, int height,
      int format, int bufferId) {
    int ret = -1;
    try {
      IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
      if (receiver != null) {
        ret = receiver.cancelBuffer(width, height, format, bufferId);
      } else {
        Log.e(TAG, "Failed to get frame buffer receiver when cancel buffer");
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Exception occurs while cancel buffer");
    }
    return ret;
  }

  public static int dequeueBuffer(int width, int height, int format) {
    int ret = -1;
    try {
      IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
      if (receiver != null) {
        ret = receiver.dequeueBuffer(width, height, format);
      } else {
        Log.e(TAG, "Failed to get frame buffer receiver when dequeue buffer");
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Exception occurs while dequeue buffer");
    }
    return ret;
  }
  
  /**
   * exitCode is not used; exiting always means a full unload.
   */
  public static void exit(int exitCode) {
    unload();
  }

  /**
   * The width, height and frame-rate getters fall back to 0 when there is no receiver or the
   * remote call fails.
   */
  public static int getFrameBufferHeight() {
    int height = 0;
    IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
    if (receiver != null) {
      try {
        height = receiver.getBufferHeight();
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to get frame buffer height");
      }
    }
    return height;
  }
  
  /**
   * Returns null when the controller currently holds no receiver.
   */
  public static IBinder getFrameBufferReceiver() {
    IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
    return receiver == null ? null : receiver.asBinder();
  }
  
  public static int getFrameBufferWidth() {
    int width = 0;
    IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
    if (receiver != null) {
      try {
        width = receiver.getBufferWidth();
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to get frame buffer width");
      }
    }
    return width;
  }
  
  public static int getFrameRate() {
    int frameRate = 0;
    IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
    if (receiver != null) {
      try {
        frameRate = receiver.getFrameRate();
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
   * args[0] is the announcement action, args[1] the request action, and args[2] an integer
   * version; fewer than three entries or a non-numeric args[2] throws before anything is
   * registered.
   */
  public static void main(String[] args) {
    // The boolean result of init is ignored here, so setup continues even if init fails.
    init();    
    ScreenRecorder.controller.setVersion(Integer.parseInt(args[2])); 
    int uid = Process.myUid();
    int pid = Process.myPid();
    // Root reports pid 0 in the broadcast; for example uid 0 with real pid 1234 sends UID 0 and
    // PID 0.
    if (uid == 0) { 
      pid = 0;
    } else {
      // Returns null when called off the main thread; later register, send and unregister calls
      // then only log errors on the non-root path.
      application = ActivityThread.currentApplication();
      if (application == null) {
        Log.e(TAG, "Screen Recorder must be called from main thread");
      }
    }
    
    // Registration happens before the announcement, so the request receiver is already in place
    // when the announcement is sent.
    registerRequestReceiver(args[1]);
    sendBroadcast(args[0], true, uid, pid);
  }
  
  public static void notifyError(int error) {
    IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
    if (receiver != null) {
      try {
        receiver.notifyError(error);
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to notify error");
      }
    }
  }
  
  public static int queueBuffer(int width, int height, int format, int bufferId) {
    int ret = -1;
    try {
      IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
      if (receiver != null) {
        ret = receiver.queueBuffer(width, height, format, bufferId);
      } else {
        Log.e(TAG, "Failed to get frame buffer receiver when queue buffer");
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Exception occurs while queue buffer");
    }
    return ret;
  }
  
  /**
   * Sends the announcement again with INITIALIZING false, using args[0] only; it does not run
   * init, register a receiver or change the version.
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
  
  public static native void setMemory(FileDescriptor memoryFile, int memorySize, int protectionFlags);
  
  public static native int start(int bitRate, String path);
  
  public static native int stop();
  
  private static native void uninit();
  
  /**
   * Native teardown runs first, then the request receiver is removed, so later requests are no
   * longer answered.
   */
  public static void unload() {
    uninit();
    unregisterConnectionReceiver();
  }
  
  /**
   * Shared by both request handlers, the forwarder and the static buffer methods; its binder is
   * what every broadcast carries.
   */
  static ScreenRecorderController controller = new ScreenRecorderController();
  private static IScreenRecorder forwarder = new ScreenRecorderForwarder();
  private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
  private static RequestConnectionIntentReceiver intentReceiver = null;
  /**
   * Stays null for root and is assigned only by main.
   */
  private static Application application = null;
  
}
