package com.dorbevan.bluetoothext.provider.communication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder-side listener for phone call events that a client registers with ICommunicationBinder. It travels as a
 * binder and is turned back into this interface with Stub.asInterface.
 */
public interface IPhoneCallListener extends IInterface {

	public static abstract class Stub extends Binder implements IPhoneCallListener {

		private static final String DESCRIPTOR = "com.dorbevan.bluetoothext.provider.communication.IPhoneCallListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder; a binder of this process is returned as is, any other one is
		 * wrapped in a Proxy.
		 */
		public static IPhoneCallListener asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IPhoneCallListener)
				return (IPhoneCallListener) iface;
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IPhoneCallListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}
		}
	}
}
