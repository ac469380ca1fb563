/*
 * Client-side binder proxy for IFrameBufferReceiver. Each method writes the interface token and
 * its arguments into a pooled Parcel, makes a blocking transact with a fixed code, rethrows any
 * remote exception, reads the result and recycles both parcels. The codes and argument order must
 * match what the remote stub expects.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileDescriptor;

public class FrameBufferReceiverProxy implements IFrameBufferReceiver {
	private IBinder remote;

	FrameBufferReceiverProxy(IBinder remote) {
		this.remote = remote;
	}

	/**
	 * Returns null for a null binder; otherwise it always wraps the binder in a new proxy, without
	 * checking for a local implementation.
	 */
	public static IFrameBufferReceiver asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		return new FrameBufferReceiverProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public int cancelBuffer(int width, int height, int format, int bufferId)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The remote side checks this token against its descriptor before it reads any
			// arguments.
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			data.writeInt(width);
			data.writeInt(height);
			data.writeInt(format);
			data.writeInt(bufferId);
			// A flags value of 0 makes this a two-way call that blocks until the reply arrives.
			remote.transact(8, data, reply, 0);
			// Rethrows any exception the remote side wrote before the result is read.
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			// Both parcels are returned to the pool even when transact or readException throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int dequeueBuffer(int width, int height, int format)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			data.writeInt(width);
			data.writeInt(height);
			data.writeInt(format);
			remote.transact(6, data, reply, 0);
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int getBufferHeight() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			remote.transact(4, data, reply, 0);
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int getBufferWidth() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			remote.transact(3, data, reply, 0);
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public FileDescriptor getMemoryFile() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		FileDescriptor result;
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			remote.transact(1, data, reply, 0);
			reply.readException();
			// A non-zero int marks that a ParcelFileDescriptor follows; 0 means the remote side
			// has no memory file, and null is returned.
			if (0 != reply.readInt()) {
				ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.CREATOR
						.createFromParcel(reply);
				// Only the underlying FileDescriptor is returned; the ParcelFileDescriptor wrapper
				// is not kept.
				result = parcelFileDescriptor.getFileDescriptor();
			} else
				result = null;
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int getMemorySize() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			remote.transact(2, data, reply, 0);
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void notifyError(int error) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			data.writeInt(error);
			remote.transact(9, data, reply, 0);
			// There is no return value, so only the exception status of the reply is read.
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int queueBuffer(int width, int height, int format, int bufferId)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			data.writeInt(width);
			data.writeInt(height);
			data.writeInt(format);
			data.writeInt(bufferId);
			remote.transact(7, data, reply, 0);
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int getFrameRate() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.duowan.asc.IFrameBufferReceiver");
			remote.transact(5, data, reply, 0);
			reply.readException();
			int result = reply.readInt();
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Same string as the token written by every call above.
	 */
	public String getInterfaceDescriptor() {
		return "com.duowan.asc.IFrameBufferReceiver";
	}

}
