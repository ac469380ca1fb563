/*
 * Plays the app side for the tests. It swaps in a fresh controller, runs ScreenRecorder.main,
 * collects broadcasts through its own receivers, and talks to binders with raw parcels. Its nested
 * binders and context record every call as a string, so tests can compare exact lists.
 */
package com.duowan.asc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The app's side, as an app in another process drives the library: broadcasts and binder calls. */
class TestApp {
	static final String INITIALIZE = "test.action.INITIALIZE";
	static final String REQUEST = "test.action.REQUEST";
	static final String CONNECTION = "test.action.CONNECTION";
	/**
	 * This token must match ScreenRecorderControllerStub's DESCRIPTOR, or enforceInterface rejects
	 * the call.
	 */
	static final String CONTROLLER = "com.duowan.asc.IScreenRecorderController";

	/** Starts the library in this app's process, with a fresh controller, and returns what it broadcast. */
	static Intent start(int version) {
		// A new controller on every start keeps one test's claims and version from reaching the
		// next.
		ScreenRecorder.controller = new ScreenRecorderController();
		// Listening has to begin before main runs, so that its broadcast finds a registered
		// receiver.
		List<Intent> initialized = listen(INITIALIZE);
		ScreenRecorder.main(new String[] {INITIALIZE, REQUEST, String.valueOf(version)});
		ShadowLooper.idleMainLooper();
		// Returns null when no initialize broadcast arrived.
		return initialized.isEmpty() ? null : initialized.get(0);
	}

	/**
	 * Returns the live list that the receiver appends to, so callers inspect it after
	 * broadcasting.
	 */
	static List<Intent> listen(String action) {
		final List<Intent> received = new ArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// sendBroadcast only queues the intent; idling the main looper delivers it before this
		// method returns.
		ShadowLooper.idleMainLooper();
	}

	static IBinder controller(Intent intent) {
		// Throws NullPointerException if the intent has no controller extra, since getBinder is
		// then called on null.
		return ((BinderObjectParcelable) intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER")).getBinder();
	}

	/** Transacts with ints, strings and binders as arguments; the reply is read past its exception. */
	static Parcel transact(IBinder binder, String descriptor, int code, Object... args) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		for (Object arg : args) {
			if (arg instanceof Integer)
				data.writeInt((Integer) arg);
			else if (arg instanceof String)
				data.writeString((String) arg);
			else
				data.writeStrongBinder((IBinder) arg);
		}
		binder.transact(code, data, reply, 0);
		// data is recycled here, but reply is returned for the caller to read and recycle.
		data.recycle();
		// If the remote side wrote an exception, it is thrown here before any result is read.
		reply.readException();
		return reply;
	}

	/**
	 * Reads a single int, which fits every controller code, since the stub always writes one.
	 */
	static int call(IBinder controller, int code, Object... args) throws RemoteException {
		Parcel reply = transact(controller, CONTROLLER, code, args);
		int result = reply.readInt();
		reply.recycle();
		return result;
	}

	/** The app's frame buffer receiver: answers code * 100 plus the sum of its arguments, and a real memory file. */
	static class FrameBufferReceiver extends Binder {
		final List<String> calls = new ArrayList<String>();
		/**
		 * The controller registers its death recipient through linkToDeath below; keeping it here
		 * lets tests call binderDied directly.
		 */
		DeathRecipient deathRecipient;

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags) {
			deathRecipient = recipient;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			data.enforceInterface("com.duowan.asc.IFrameBufferReceiver");
			String call = String.valueOf(code);
			int answer = code * 100;
			// Every argument is read as an int until the parcel is exhausted. For example, code 6
			// with 1, 2, 3 logs "6 1 2 3" and answers 606.
			while (data.dataAvail() > 0) {
				int arg = data.readInt();
				call += " " + arg;
				answer += arg;
			}
			calls.add(call);
			reply.writeNoException();
			// Code 1, the memory file, answers with a non-null marker 1 followed by a read-write
			// descriptor to a temporary file.
			if (code == 1) {
				try {
					File memory = File.createTempFile("frames", null);
					memory.deleteOnExit();
					reply.writeInt(1);
					ParcelFileDescriptor.open(memory, ParcelFileDescriptor.MODE_READ_WRITE)
							.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			} else if (code != 9) {
				reply.writeInt(answer);
			}
			return true;
		}
	}

	/** A caller's context, in place of the natives: records each call; start answers startAnswer. */
	static class RecorderContext implements IScreenRecorderContext {
		final List<String> calls = new ArrayList<String>();
		/**
		 * Set this to a nonzero value to make start fail, as aFailedStartFreesTheController does
		 * with -1.
		 */
		int startAnswer = 0;

		@Override
		public int start(int bitRate, String path) {
			calls.add("start " + bitRate + " " + path);
			return startAnswer;
		}

		@Override
		public int stop() {
			calls.add("stop");
			return 0;
		}

		@Override
		public void exit(int exitCode) {
			calls.add("exit " + exitCode);
		}
	}

	/** The app's dispatcher: takes the controller and the bundle that a connection request brings. */
	static class Dispatcher extends Binder {
		IBinder controller;
		Bundle bundle;

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			data.enforceInterface("com.duowan.asc.IScreenRecorderDispatcher");
			// Reads in the order that ScreenRecorderDispatcherProxy.dispatch writes: the
			// controller binder, the bundle flag, then the bundle.
			controller = data.readStrongBinder();
			if (data.readInt() != 0)
				bundle = Bundle.CREATOR.createFromParcel(data);
			reply.writeNoException();
			return true;
		}
	}
}
