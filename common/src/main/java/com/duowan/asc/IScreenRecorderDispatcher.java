/*
 * Declares the app-side callback through which a connection request receives the controller and a
 * bundle of details.
 */
package com.duowan.asc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScreenRecorderDispatcher extends IInterface {
	void dispatch(IScreenRecorderController controller, Bundle bundle) throws RemoteException;
}
