/*
 * Declares the remote calls the recorder makes on an app-supplied receiver, which provides shared
 * memory with its geometry and frame rate and hands buffers out and back by id.
 * TestApp.FrameBufferReceiver sees these calls as codes 1 to 9, in declaration order.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;

import java.io.FileDescriptor;

public interface IFrameBufferReceiver extends IInterface {
	FileDescriptor getMemoryFile() throws RemoteException;

	int getMemorySize() throws RemoteException;

	int getBufferWidth() throws RemoteException;

	int getBufferHeight() throws RemoteException;

	int getFrameRate() throws RemoteException;

	int dequeueBuffer(int width, int height, int format) throws RemoteException;

	int queueBuffer(int width, int height, int format, int bufferId) throws RemoteException;

	int cancelBuffer(int width, int height, int format, int bufferId) throws RemoteException;

	void notifyError(int error) throws RemoteException;
}
