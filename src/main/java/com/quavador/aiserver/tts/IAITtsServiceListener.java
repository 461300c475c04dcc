/*
 * Binder IPC plumbing that carries speech-task callbacks (ready, completed, error) from the
 * synthesis service to a client. Stub runs in the receiving process: onTransact checks the
 * interface token, unpacks each parcel and calls the matching abstract callback. Proxy runs in the
 * sending process: it writes the token, the utterance id and, for errors, a presence flag plus the
 * AIError into a parcel, then sends it one-way. asInterface picks the local object when the binder
 * lives in the same process, or wraps it in a Proxy otherwise.
 */
package com.quavador.aiserver.tts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.AIError;

/**
 * AITtsService client-side callbacks
 */
public interface IAITtsServiceListener extends IInterface {

	static abstract class Stub extends Binder implements IAITtsServiceListener {
		private static final String DESCRIPTOR = "com.quavador.aiserver.tts.IAITtsServiceListener";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION (ready 0, completed 1, error 2), and Proxy
		 * and onTransact must use the same values for each callback.
		 */
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onReady = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onUtteranceCompleted = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder yields null; a same-process binder returns the local Stub directly, so no
		 * parcel is built.
		 */
		public static IAITtsServiceListener asInterface(IBinder binder) {
			IAITtsServiceListener listener;
			if (binder == null) {
				listener = null;
			} else {
				IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
				if (iface != null && iface instanceof IAITtsServiceListener) {
					listener = (IAITtsServiceListener) iface;
				} else {
					listener = new Proxy(binder);
				}
			}
			return listener;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				result = true;
				break;
			case TRANSACTION_onReady:
				// enforceInterface rejects a parcel whose leading token does not match DESCRIPTOR,
				// so the fields that follow are read in the order Proxy wrote them.
				data.enforceInterface(DESCRIPTOR);
				onReady(data.readString());
				result = true;
				break;
			case TRANSACTION_onUtteranceCompleted:
				data.enforceInterface(DESCRIPTOR);
				onUtteranceCompleted(data.readString());
				result = true;
				break;
			case TRANSACTION_onError:
				data.enforceInterface(DESCRIPTOR);
				// Mirrors Proxy.onError: a nonzero int means an AIError parcel follows, and zero
				// gives a null error.
				onError(data.readString(), data.readInt() != 0 ? AIError.CREATOR.createFromParcel(data) : null);
				result = true;
				break;
			default: 
				result = super.onTransact(code, data, reply, flags);
			}
			return result;
		}

		private static class Proxy implements IAITtsServiceListener {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void onReady(String utteranceId) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(utteranceId);
					// FLAG_ONEWAY means transact returns without waiting for the listener and no
					// reply comes back, so the reply parcel is null.
					remote.transact(TRANSACTION_onReady, parcel, null, FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws RemoteException.
					parcel.recycle();
				}
			}

			public void onUtteranceCompleted(String utteranceId) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(utteranceId);
					remote.transact(TRANSACTION_onUtteranceCompleted, parcel, null, FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}

			public void onError(String utteranceId, AIError error) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(utteranceId);
					// The int flag lets a null error cross the process boundary, and onTransact
					// reads it before deciding whether to unparcel an AIError.
					if (error != null) {
						parcel.writeInt(1);
						error.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					remote.transact(TRANSACTION_onError, parcel, null, FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
		}
	}

	/**
	 * ready
	 */
	void onReady(String utteranceId) throws RemoteException;

	/**
	 * task completed
	 */
	void onUtteranceCompleted(String utteranceId) throws RemoteException;

	/**
	 * error occurred
	 */
	void onError(String utteranceId, AIError error) throws RemoteException;
}
