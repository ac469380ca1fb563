/*
 * Stand-in for Android 4.0's hidden android.app.IActivityManager, for compiling 004_asc only:
 * no 4.0 framework jar is served, and 4.1 changed broadcastIntent. It holds just the four
 * members 004_asc calls, with 4.0's signatures; the real framework implements it on a device.
 */
package android.app;

import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IActivityManager {
	Intent registerReceiver(IApplicationThread caller, String callerPackage,
			IIntentReceiver receiver, IntentFilter filter, String permission) throws RemoteException;

	void unregisterReceiver(IIntentReceiver receiver) throws RemoteException;

	int broadcastIntent(IApplicationThread caller, Intent intent, String resolvedType,
			IIntentReceiver resultTo, int resultCode, String resultData, Bundle extras,
			String permission, boolean serialized, boolean sticky) throws RemoteException;

	void finishReceiver(IBinder who, int resultCode, String resultData, Bundle extras,
			boolean abortBroadcast) throws RemoteException;
}
