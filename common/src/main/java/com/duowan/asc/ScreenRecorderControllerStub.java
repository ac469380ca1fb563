/*
 * Decodes controller transactions into the IScreenRecorderController methods that a subclass
 * supplies. Each int result is written after an empty exception header.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScreenRecorderControllerStub extends Binder implements IScreenRecorderController {
	private static final String DESCRIPTOR = "com.duowan.asc.IScreenRecorderController";

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Codes 1 to 5 are setFrameBufferReceiver, exit, start, stop and getVersion; other codes
		// go to Binder.
		if (code < 1 || code > 5) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		int result;
		switch (code) {
		case 1:
			result = setFrameBufferReceiver(FrameBufferReceiverProxy.asInterface(data.readStrongBinder()));
			break;
		case 2:
			result = exit(data.readInt());
			break;
		case 3:
			// start reads an int and then a string, the order in which TestApp.call writes the bit
			// rate and the path.
			result = start(data.readInt(), data.readString());
			break;
		case 4:
			result = stop();
			break;
		default:
			result = getVersion();
		}
		reply.writeNoException();
		reply.writeInt(result);
		return true;
	}
}
