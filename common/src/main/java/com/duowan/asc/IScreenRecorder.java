/*
 * Defines the recorder's own binder interface together with its receiving side. Stub.onTransact
 * turns codes 1 to 6 into the abstract methods and writes the reply, and ScreenRecorderForwarder
 * supplies the method bodies.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScreenRecorder extends IInterface {
	int cancelBuffer(int width, int height, int format, int bufferId) throws RemoteException;

	int dequeueBuffer(int width, int height, int format) throws RemoteException;

	void exit(int exitCode) throws RemoteException;

	IBinder getFrameBufferReceiver() throws RemoteException;

	void notifyError(int error) throws RemoteException;

	int queueBuffer(int width, int height, int format, int bufferId) throws RemoteException;

	/**
	 * Subclasses need to implement only the six methods; asBinder returns the object itself, so
	 * local callers reach it without a proxy.
	 */
	public static abstract class Stub extends Binder implements IScreenRecorder {
		private static final String DESCRIPTOR = "com.duowan.asc.IScreenRecorder";

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Codes 1 to 6 follow the method order above. Any other code falls through to Binder's
			// default handling.
			if (code < 1 || code > 6) {
				return super.onTransact(code, data, reply, flags);
			}
			// The interface token is checked before any argument is read, so a caller must write
			// DESCRIPTOR first and the arguments after it.
			data.enforceInterface(DESCRIPTOR);
			int result = 0;
			IBinder frameBufferReceiver = null;
			switch (code) {
			case 1:
				result = cancelBuffer(data.readInt(), data.readInt(), data.readInt(), data.readInt());
				break;
			case 2:
				result = dequeueBuffer(data.readInt(), data.readInt(), data.readInt());
				break;
			case 3:
				exit(data.readInt());
				break;
			case 4:
				frameBufferReceiver = getFrameBufferReceiver();
				break;
			case 5:
				notifyError(data.readInt());
				break;
			// The range check leaves only code 6 for this branch, which is queueBuffer.
			default:
				result = queueBuffer(data.readInt(), data.readInt(), data.readInt(), data.readInt());
			}
			// exit and notifyError reply with nothing more, getFrameBufferReceiver replies with a
			// binder, and the other codes reply with an int. Callers must read the reply to match.
			reply.writeNoException();
			if (code == 4) {
				reply.writeStrongBinder(frameBufferReceiver);
			} else if (code != 3 && code != 5) {
				reply.writeInt(result);
			}
			return true;
		}
	}
}
