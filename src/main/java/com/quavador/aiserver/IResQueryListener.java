/*
 * Binder interface for a single callback that tells whether a resource is ready. Stub.onTransact
 * unpacks the resource name and an int flag and calls onQueryResult. Proxy packs the same two
 * values in the same order and sends them one-way, so the caller neither waits nor gets a reply.
 */
package com.quavador.aiserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that answers a queryIsResReady. The proxy sends the answer one-way.
 */
public interface IResQueryListener extends IInterface {

	void onQueryResult(String res, boolean isReady) throws RemoteException;

	abstract class Stub extends Binder implements IResQueryListener {
		private static final String DESCRIPTOR = "com.quavador.aiserver.IResQueryListener";
		static final int TRANSACTION_onQueryResult = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The Stub itself in the same process, a proxy for a foreign binder, null for null.
		 */
		public static IResQueryListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IResQueryListener) {
				return (IResQueryListener) iin;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onQueryResult:
				data.enforceInterface(DESCRIPTOR);
				String res = data.readString();
				// The boolean travels as an int: the proxy writes 1 for true and 0 for false, and
				// any non-zero value reads back as true.
				boolean isReady = data.readInt() != 0;
				onQueryResult(res, isReady);
				return true;
			default:
				// Any other code goes to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IResQueryListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onQueryResult(String res, boolean isReady) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(res);
					data.writeInt(isReady ? 1 : 0);
					// FLAG_ONEWAY with a null reply Parcel makes transact return without waiting
					// for the receiver to run onQueryResult.
					remote.transact(TRANSACTION_onQueryResult, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
