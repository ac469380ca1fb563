/*
 * Wraps one binder so that it can travel as a Parcelable intent extra. writeToParcel writes only
 * the binder and CREATOR reads only the binder, so the two must stay in step.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderObjectParcelable implements Parcelable {
	private IBinder binder;

	public BinderObjectParcelable(IBinder binder) {
		this.binder = binder;
	}

	public IBinder getBinder() {
		return binder;
	}

	@Override
	public int describeContents() {
		// Only a binder is written and no file descriptor, hence 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStrongBinder(binder);
	}

	public static final Parcelable.Creator<BinderObjectParcelable> CREATOR = new Parcelable.Creator<BinderObjectParcelable>() {
		@Override
		public BinderObjectParcelable createFromParcel(Parcel source) {
			return new BinderObjectParcelable(source.readStrongBinder());
		}

		@Override
		public BinderObjectParcelable[] newArray(int size) {
			return new BinderObjectParcelable[size];
		}
	};
}
