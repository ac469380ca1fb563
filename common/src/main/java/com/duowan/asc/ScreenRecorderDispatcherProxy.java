/*
 * Client side of IScreenRecorderDispatcher. dispatch packs the controller binder and an optional
 * bundle into a parcel and sends them as transaction 1 to the app's dispatcher binder.
 */
package com.duowan.asc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ScreenRecorderDispatcherProxy implements IScreenRecorderDispatcher {
	private IBinder remote;

	ScreenRecorderDispatcherProxy(IBinder remote) {
		this.remote = remote;
	}

	public static IScreenRecorderDispatcher asInterface(IBinder obj) {
		if (obj == null) {
			// A null binder gives null, which RequestConnectionBroadcastReceiver takes as having
			// no dispatcher, so it broadcasts instead.
			return null;
		}
		return new ScreenRecorderDispatcherProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void dispatch(IScreenRecorderController controller, Bundle bundle)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IScreenRecorderDispatcher");
			data.writeStrongBinder(controller == null ? null : controller.asBinder());
			// A leading 1 or 0 flags whether a bundle follows; TestApp.Dispatcher reads this flag
			// before it rebuilds the Bundle.
			if (bundle != null) {
				data.writeInt(1);
				bundle.writeToParcel(data, 0);
			} else
				data.writeInt(0);
			remote.transact(1, data, reply, 0);
			// An exception that the remote side wrote into the reply is rethrown here.
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
