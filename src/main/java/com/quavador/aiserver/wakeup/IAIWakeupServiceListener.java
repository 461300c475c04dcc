/*
 * Defines the callback interface the wake-up service uses to report wake-ups, start, stop and
 * errors to a client, with its Binder stub and proxy. The service side holds a proxy, and every
 * proxy method sends a one-way transaction: the call returns without waiting and uses no reply
 * Parcel. The client subclasses Stub, whose onTransact reads the arguments in the order the proxy
 * wrote them and calls the client's implementation. AIWakeupService.ClientListener is what makes
 * these calls on the service side.
 */
package com.quavador.aiserver.wakeup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface IAIWakeupServiceListener extends IInterface {

    /**
     * ClientListener fills these with a confidence or 0.0 as the double, a wake-up value or 0 as
     * the int, and the wake-up word as the string, and it passes null for the result in both of
     * its calls.
     */
    public void onWakeup(double what, int isComplete, String resultString,
            AIResult result) throws RemoteException;

    public void onWakeupStarted() throws RemoteException;

    public void onWakeupStopped() throws RemoteException;

    public void onError(AIError error) throws RemoteException;

    public abstract static class Stub extends Binder implements
            IAIWakeupServiceListener {

        private static final String DESCRIPTOR = "com.quavador.aiserver.wakeup.IAIWakeupServiceListener";

        /**
         * Codes are assigned in this order, not the order of the methods above, so onError has the
         * first call code.
         */
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onWakeup = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_onWakeupStarted = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_onWakeupStopped = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object in the same process and a proxy otherwise; a null binder gives
         * null.
         */
        public static IAIWakeupServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAIWakeupServiceListener) {
                return (IAIWakeupServiceListener) iin;
            }
            return new AIWakeupServiceListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * No case writes to reply, because the proxy sends every call with FLAG_ONEWAY and a null
         * reply. Binder delivers one-way calls to the same object one at a time, in the order they
         * were sent.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {

            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_onError: {
                data.enforceInterface(DESCRIPTOR);
                AIError _arg0;
                // An int marker precedes the parcelable; 0 means the sender passed null.
                if (data.readInt() != 0) {
                    _arg0 = AIError.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                this.onError(_arg0);
                return true;
            }
            case TRANSACTION_onWakeup: {
                data.enforceInterface(DESCRIPTOR);
                // The read order must stay double, int, string, marker, then result, to match the
                // proxy's writes.
                double _arg0 = data.readDouble();
                int _arg1 = data.readInt();
                java.lang.String _arg2 = data.readString();
                AIResult _arg3 = null;
                if ((0 != data.readInt())) {
                    _arg3 = AIResult.CREATOR.createFromParcel(data);
                } else {
                    _arg3 = null;
                }
                this.onWakeup(_arg0, _arg1, _arg2, _arg3);
                return true;
            }
            case TRANSACTION_onWakeupStarted: {
                data.enforceInterface(DESCRIPTOR);
                this.onWakeupStarted();
                return true;
            }
            case TRANSACTION_onWakeupStopped: {
                data.enforceInterface(DESCRIPTOR);
                this.onWakeupStopped();
                return true;
            }

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The service uses this proxy to call a client in another process. Each method obtains one
         * Parcel, sends it one-way and recycles it in finally.
         */
        private static class AIWakeupServiceListenerProxy implements
                IAIWakeupServiceListener {
            private IBinder binder;

            AIWakeupServiceListenerProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void onError(AIError error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((error != null)) {
                        _data.writeInt(1);
                        error.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Because the call is one-way, no exception thrown by the client comes back to
                    // the service. A dead client binder can still cause a RemoteException here,
                    // which ClientListener catches.
                    binder.transact(Stub.TRANSACTION_onError, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onWakeup(double what, int isComplete,
                    String recordId, AIResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(what);
                    _data.writeInt(isComplete);
                    _data.writeString(recordId);
                    // Writes 1 followed by the result, or just 0 for null, matching the stub's
                    // readInt check.
                    if ((result != null)) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    binder.transact(Stub.TRANSACTION_onWakeup, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onWakeupStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(Stub.TRANSACTION_onWakeupStarted, _data,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onWakeupStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(Stub.TRANSACTION_onWakeupStopped, _data,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

}
