/*
 * Answers a connection request broadcast, but only when the request's UID and PID extras name this
 * very process. If the intent carries a dispatcher binder, the controller and a bundle are handed
 * to the dispatcher by a binder call. Otherwise the controller is broadcast back on the action
 * that the request named.
 */
package com.duowan.asc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

class RequestConnectionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing UID or PID extra reads as 0.
        int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
        int pid = intent.getIntExtra("com.duowan.asc.PID", 0);

        if ((uid == android.os.Process.myUid()) && (pid == android.os.Process.myPid())) {
            BinderObjectParcelable objectParcelable = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");

            IScreenRecorderDispatcher dispatcher = null;
            if (objectParcelable != null) {
                dispatcher = ScreenRecorderDispatcherProxy.asInterface(objectParcelable.getBinder());
            }

            if (dispatcher != null) {
                Bundle bundle = new Bundle();
                // INITIALIZING false marks this as an answer to a request, unlike the broadcast
                // made at start, which StartTest expects to be true.
                bundle.putBoolean("com.duowan.asc.INITIALIZING", false);
                bundle.putInt("com.duowan.asc.UID", uid);
                bundle.putInt("com.duowan.asc.PID", pid);
                try {
                    dispatcher.dispatch(ScreenRecorder.controller, bundle);
                } catch (RemoteException e) {
                    Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
                }
            } else {
                // Without a usable dispatcher the reply goes by broadcast, on the action the
                // request carries in this extra.
                String action = intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST");
                ScreenRecorder.sendBroadcast(action, false, uid, pid);
            }
        }
    }
}
