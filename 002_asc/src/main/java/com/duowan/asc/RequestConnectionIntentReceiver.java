/*
 * Answers connection-request broadcasts when the recorder runs as root and this receiver is
 * registered directly with the activity manager. A request whose UID and PID extras are both zero
 * gets the controller handed to the dispatcher binder it carries; without a usable dispatcher, an
 * announcement is broadcast on the action named in the intent instead. Every delivery then ends by
 * finishing the receiver.
 */
package com.duowan.asc;

import android.app.ActivityManagerNative;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {

    @Override
    public void performReceive(Intent intent, int resultCode,
            String data, Bundle extras, boolean ordered,
            boolean sticky, int sendingUser) {

        // A missing extra reads as 0, so an intent without UID and PID is handled like one from a
        // root process.
        int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
        int pid = intent.getIntExtra("com.duowan.asc.PID", 0);

        // Any nonzero UID or PID skips the reply entirely and falls through to finishing the
        // broadcast.
        if ((uid == 0) && (pid == 0)) {
            BinderObjectParcelable objectParcelable = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");

            IScreenRecorderDispatcher dispatcher = null;
            if (objectParcelable != null) {
                dispatcher =  ScreenRecorderDispatcherProxy.asInterface(objectParcelable.getBinder());
            }

            if (dispatcher != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.duowan.asc.INITIALIZING", false);
                bundle.putInt("com.duowan.asc.UID", 0);
                bundle.putInt("com.duowan.asc.PID", 0);
                try {
                    dispatcher.dispatch(ScreenRecorder.controller, bundle);
                } catch (RemoteException e) {
                    Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
                }
            } else {
                String action = intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST");
                // The fallback announcement is not an initializing one and reports uid 0 and pid
                // 0.
                ScreenRecorder.sendBroadcast(action, false, 0, 0);
            }
       }

        try {
            // Runs on every path so the activity manager is told this delivery is done; the
            // incoming result code, data and extras are passed back unchanged.
            ActivityManagerNative.getDefault().finishReceiver(this, resultCode, data, extras, false);
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
        }
    }
}
