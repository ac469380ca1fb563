package com.duowan.asc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

class ScreenRecorder$RequestConnectionBroadcastReceiver extends
		BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
        int pid = intent.getIntExtra("com.duowan.asc.PID", 0);
        if(uid != Process.myUid() || pid != Process.myPid())
            return;
        IScreenRecorderDispatcher srd = null;
        BinderObjectParcelable bop = (BinderObjectParcelable)intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
        if(bop != null)
            srd = ScreenRecorderDispatcherProxy.asInterface(bop.getBinder());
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
