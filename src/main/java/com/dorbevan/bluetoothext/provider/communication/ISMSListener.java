package com.dorbevan.bluetoothext.provider.communication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder-side listener for SMS events that a client registers with ICommunicationBinder. It travels as a
 * binder and is turned back into this interface with Stub.asInterface.
 */
public interface ISMSListener extends IInterface {

	public static abstract class Stub extends Binder implements ISMSListener {

		private static final String DESCRIPTOR = "com.dorbevan.bluetoothext.provider.communication.ISMSListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder; a binder of this process is returned as is, any other one is
		 * wrapped in a Proxy.
		 */
		public static ISMSListener asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof ISMSListener)
				return (ISMSListener) iface;
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements ISMSListener {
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
