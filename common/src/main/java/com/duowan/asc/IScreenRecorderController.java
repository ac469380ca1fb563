/*
 * Declares the controller that an app drives over binder. ScreenRecorderControllerStub maps codes
 * 1 to 5 to these methods in declaration order, and every method answers an int.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;

public interface IScreenRecorderController extends IInterface {
	int setFrameBufferReceiver(IFrameBufferReceiver frameBufferReceiver) throws RemoteException;

	int exit(int exitCode) throws RemoteException;

	int start(int bitRate, String path) throws RemoteException;

	int stop() throws RemoteException;

	int getVersion() throws RemoteException;
}
