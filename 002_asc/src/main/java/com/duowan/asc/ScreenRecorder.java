/*
 * Starts and bridges a screen recorder that may run as root or inside an app process. main loads
 * native code through init, stores a version, registers a receiver for connection requests and
 * then broadcasts an announcement carrying the controller binder; reload only repeats the
 * announcement. The static controller is shared with RequestConnectionIntentReceiver, and the
 * buffer and frame-info methods all forward to the frame buffer receiver it holds, returning -1 or
 * 0 when none is attached or the remote call fails. The uid chooses the transport: uid 0 uses the
 * activity manager directly, other uids use the current Application, which main must set first.
 */
package com.duowan.asc;

import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorder {
    /**
     * Package-private so RequestConnectionIntentReceiver can dispatch this same instance; every
     * forwarding method reads its frame buffer receiver.
     */
    static ScreenRecorderController controller = new ScreenRecorderController();
    private static IScreenRecorder forwarder = new ScreenRecorderForwarder();

    private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
    private static RequestConnectionIntentReceiver intentReceiver = null;

    /**
     * Set only by main in non-root processes; it stays null as root, where the activity manager
     * path is used instead.
     */
    private static Application application = null;

    private static void registerRequestReceiver(String action) {
        // Running as root: there is no application context, so talk to the activity manager directly
        if (android.os.Process.myUid() == 0) {
            // Receiver instances are created once and reused, so unregisterConnectionReceiver
            // later removes the same object that was registered.
            if (intentReceiver == null) {
                intentReceiver = new RequestConnectionIntentReceiver();
            }

            IntentFilter filter = new IntentFilter(action);
            try {
                // A RemoteException is only logged, leaving the process with no listener for
                // connection requests.
                ActivityManagerNative.getDefault().registerReceiver(null, null, intentReceiver, filter, null, 0);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to register intent receiver");
            }
        } else {
            if (broadcastReceiver == null) {
                broadcastReceiver = new RequestConnectionBroadcastReceiver();
            }

            IntentFilter filter = new IntentFilter(action);  
            if (application != null) {
                application.registerReceiver(broadcastReceiver, filter);
            } else {
                Log.e("Video Recorder - Screen Recorder", "Failed to get current application while register receiver");
            }
        }
    }

    /**
     * Each announcement carries the controller binder, the initializing flag and the sender's uid
     * and pid; main sends true with its own ids, reload sends false, and the intent receiver's
     * fallback sends false with 0 and 0.
     */
    static void sendBroadcast(String action, boolean initializing, int uid, int pid) {
        Intent intent = new Intent(action);
        // Only dynamically registered receivers get the intent, which matches both registration
        // paths above.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER", new BinderObjectParcelable(controller.asBinder()));
        intent.putExtra("com.duowan.asc.INITIALIZING", initializing);
        intent.putExtra("com.duowan.asc.UID", uid);
        intent.putExtra("com.duowan.asc.PID", pid);
        if (android.os.Process.myUid() == 0) {
            try {
                ActivityManagerNative.getDefault().broadcastIntent(null, intent, null, null, -1, null, null, null, false, true, 0);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to send broadcast: " + action);
            }
        } else if (application != null) {
            // Restricts delivery to this application's own package, unlike the root path, which
            // sets no package.
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);
        } else {
            Log.e("Video Recorder - Screen Recorder", "Failed to get current application while sending broadcast");
        }
    }

    /**
     * Uses the same uid test as registration, so it removes whichever receiver kind was
     * registered; if none was ever created it does nothing.
     */
    private static void unregisterConnectionReceiver() {
        if (android.os.Process.myUid() == 0) {
            if (intentReceiver != null) {
                try {
                    ActivityManagerNative.getDefault().unregisterReceiver(intentReceiver);
                } catch (RemoteException e) {
                    Log.i("Video Recorder - Screen Recorder", "Failed to unregister intent receiver");
                }
            }
        } else {
            if (broadcastReceiver != null) {
                if (application != null) {
                   application.unregisterReceiver(broadcastReceiver);
                } else {
                    Log.e("Video Recorder - Screen Recorder", "Failed to get current application while unregister receiver");
                }
            }
        }
    }

    private static native boolean init();

    /**
     * Returns -1 when no frame buffer receiver is attached or the remote call throws; otherwise
     * the receiver's own result is passed through.
     */
    public static int cancelBuffer(int width, int height, int format, int bufferId) {
        int rt = -1;
        try {
           IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
           if (receiver != null) {
               rt = receiver.cancelBuffer(width, height, format, bufferId);
           } else {
               Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when cancel buffer");
           }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Exception occurs while cancel buffer");
        }

        return rt;
    }

    /**
     * Same failure rule as cancelBuffer: -1 means no receiver or a remote failure.
     */
    public static int dequeueBuffer(int width, int height, int format) {
        int rt = -1;
        try {
           IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
           if (receiver != null) {
               rt = receiver.dequeueBuffer(width, height, format);
           } else {
               Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when dequeue buffer");
           }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Exception occurs while dequeue buffer");
        }

        return rt;
    }

    public static void exit(int exitCode) {
        ScreenRecorder.unload();
    }

    /**
     * Yields 0 both when no receiver is attached and when the call fails, so callers can't tell
     * those cases from a real zero.
     */
    public static int getFrameBufferHeight() {
        int height = 0;
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
        if (receiver != null) {
            try {
                height = receiver.getBufferHeight();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer height");
            }
        }

        return height;
    }

    /**
     * Gives the raw binder of the attached receiver, or null before one is attached.
     */
    public static IBinder getFrameBufferReceiver() {
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
        if (receiver != null) {
            return receiver.asBinder();
        } else {
            return null;
        }
    }

    public static int getFrameBufferWidth() {
        int width = 0;
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
        if (receiver != null) {
            try {
                width = receiver.getBufferWidth();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer width");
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
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame rate");
            }
        }

        return frameRate;
    }

    /**
     * The forwarder is created once at class load, so every caller gets the same instance.
     */
    public static IScreenRecorder getScreenRecorder() {
        return forwarder;
    }

    /**
     * Expects args[0] as the announcement action, args[1] as the request action and args[2] as a
     * decimal version; for example {"A", "B", "3"} sets version 3, registers for B and broadcasts
     * A with initializing true. Fewer than three arguments or a non-numeric version throws before
     * anything is registered.
     */
    public static void main(String[] args) {
        ScreenRecorder.init();

        ScreenRecorder.controller.setVersion(Integer.parseInt(args[2]));

        int uid = android.os.Process.myUid();
        int pid = android.os.Process.myPid();
        // As root the pid is replaced by 0, so a root announcement reports uid 0 and pid 0.
        if (uid == 0) {
            pid = 0;
        } else {
            application = ActivityThread.currentApplication();
            // Only logged: execution goes on, and the registration and broadcast below then each
            // log their own failure and do nothing.
            if (application == null) {
                Log.e("Video Recorder - Screen Recorder", "Screen Recorder must be called from main thread");
            }
        }

        // Registering before announcing ensures the request receiver is already listening when the
        // announcement goes out.
        registerRequestReceiver(args[1]);

        sendBroadcast(args[0], true, uid, pid);
    }

    /**
     * Does nothing when no receiver is attached; a remote failure is only logged.
     */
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

    /**
     * Same failure rule as cancelBuffer: -1 means no receiver or a remote failure.
     */
    public static int queueBuffer(int width, int height, int format, int bufferId) {
        int rt = -1;
        try {
           IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
           if (receiver != null) {
               rt = receiver.queueBuffer(width, height, format, bufferId);
           } else {
               Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when queue buffer");
           }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Exception occurs while queue buffer");
        }

        return rt;
    }

    /**
     * Uses the same uid and pid rule as main but sends initializing false and registers nothing,
     * so it relies on the receiver main registered; args[0] must be present.
     */
    public static void reload(String[] args) {
        int uid = android.os.Process.myUid();
        int pid = android.os.Process.myPid();
        if (uid == 0) {
            pid = 0;
        }

        sendBroadcast(args[0], false, uid, pid);
    }

    public static void setContext(IScreenRecorderContext ctx) {
        ScreenRecorder.controller.setContext(ctx);
    }

    public native static void setMemory(FileDescriptor memoryFile, int memorySize, int protectionFlags);

    public native static int start(int bitRate, String path);

    public native static int stop();

    private native static void uninit();

    public static void unload() {
        // Native teardown runs before the receiver is removed; the receiver fields keep their
        // instances, so a later registration reuses them.
        ScreenRecorder.uninit();

        unregisterConnectionReceiver();
    }
}
