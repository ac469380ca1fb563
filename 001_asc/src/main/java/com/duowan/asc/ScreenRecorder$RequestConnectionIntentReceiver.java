package com.duowan.asc;

import android.app.ActivityManagerNative;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

class ScreenRecorder$RequestConnectionIntentReceiver extends IIntentReceiver.Stub {

	public void performReceive(Intent intent, int resultCode, String data,
			Bundle extras, boolean ordered, boolean sticky) {
		int uid = intent.getIntExtra("com.duowan.asc.UID", 0);
		// 0 denotes this is Non-application screen recorder;
		int pid = intent.getIntExtra("com.duowan.asc.PID", 0);
		if (uid == 0 && pid == 0) {
			IScreenRecorderDispatcher srd = null;
			BinderObjectParcelable bop = (BinderObjectParcelable) intent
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
		try {
			ActivityManagerNative.getDefault().finishReceiver(this, resultCode, data, extras, false);
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
		}
	}

}
