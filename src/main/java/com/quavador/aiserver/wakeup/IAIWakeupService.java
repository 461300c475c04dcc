/*
 * Defines the remote wake-up service interface along with its Binder stub and proxy. On the
 * client, Stub.asInterface returns the object itself when it lives in the same process; otherwise
 * it returns a proxy that writes each call's arguments into a Parcel and sends them under a
 * transaction code. On the server, Stub.onTransact reads the same fields in the same order and
 * calls the matching method of the concrete subclass, AIWakeupServiceBinder. Proxy and stub must
 * agree on codes, argument order and null markers, or the receiving side reads the wrong values.
 */
package com.quavador.aiserver.wakeup;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.aiserver.IResQueryListener;

public interface IAIWakeupService extends IInterface {

    /**
     * 注册：返回后续交互所用的token
     */
    public long register(String res, IAIWakeupServiceListener listener)
            throws RemoteException;

    /**
     * AIWakeupServiceBinder only logs a warning for this method and for updateGram.
     */
    public void queryIsResReady(String res, IResQueryListener listener)
            throws RemoteException;

    /**
     * param may be null; the proxy marks that with a 0 int, and the stub then passes null on.
     */
    public void startWakeup(long token, Bundle param) throws RemoteException;

    public void stopWakeup(long token) throws RemoteException;

    public void updateGram(long token, String grammar, String weight)
            throws RemoteException;

    public void unregister(long token)
            throws RemoteException;

    /**
     * Server-side base class. The constructor registers this instance under DESCRIPTOR, which lets
     * queryLocalInterface find it for callers in the same process.
     */
    public abstract static class Stub extends Binder implements
            IAIWakeupService {

        private static final String DESCRIPTOR = "com.quavador.aiserver.wakeup.IAIWakeupService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow this list, not the method order above:
         * updateGram is +3 and queryIsResReady +4. Proxy and stub share these constants, but a
         * client built with other values would reach the wrong method.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startWakeup = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopWakeup = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateGram = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_queryIsResReady = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Otherwise the local object is returned when it implements this
         * interface; any other binder is wrapped in a new proxy on each call.
         */
        public static IAIWakeupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAIWakeupService) {
                return (IAIWakeupService) iin;
            }
            return new AIWakeupServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token the proxy wrote, and enforceInterface throws
         * SecurityException on a mismatch. Codes not listed go to Binder's default handling. Every
         * case writes writeNoException before any result, so the proxy's readException sees
         * success.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // Answers the standard descriptor query without any token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_register: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _arg0;
                _arg0 = data.readString();
                IAIWakeupServiceListener _arg1;
                // A null binder read from the parcel becomes a null listener, because asInterface
                // returns null for it.
                _arg1 = IAIWakeupServiceListener.Stub.asInterface(data
                        .readStrongBinder());
                long _result = this.register(_arg0, _arg1);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_startWakeup: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                Bundle _arg1;
                // Reads the 1/0 marker the proxy writes before the Bundle; 0 means the caller
                // passed null.
                if ((0 != data.readInt())) {
                    _arg1 = Bundle.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                this.startWakeup(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_stopWakeup: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                this.stopWakeup(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateGram: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                java.lang.String _arg1 = data.readString();
                java.lang.String _arg2 = data.readString();
                this.updateGram(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_queryIsResReady: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _arg0 = data.readString();
                IResQueryListener _arg1 = IResQueryListener.Stub
                        .asInterface(data.readStrongBinder());
                this.queryIsResReady(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            
            case TRANSACTION_unregister: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                this.unregister(_arg0);
                reply.writeNoException();
                return true;
            }

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used when the service lives in another process. Each method obtains two Parcels, writes
         * the descriptor token and then the arguments, and makes a blocking transact with flags 0.
         * Both Parcels are recycled in finally, even when transact throws.
         */
        private static class AIWakeupServiceProxy implements IAIWakeupService {

            private IBinder binder;

            AIWakeupServiceProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            /**
             * register server
             */
            @Override
            public long register(String res, IAIWakeupServiceListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long token;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(res);
                    // Sends the listener's binder, or null, so the service can call back into this
                    // process.
                    data.writeStrongBinder((listener != null ? listener
                            .asBinder() : null));
                    binder.transact(Stub.TRANSACTION_register, data, _reply, 0);
                    // readException rethrows any exception the stub recorded; the token is read
                    // only when there was none.
                    _reply.readException();
                    token = _reply.readLong();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
                return token;
            }

            @Override
            public void startWakeup(long token, Bundle param)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);

                    // Writes 1 followed by the Bundle, or just 0 for null, matching the stub's
                    // readInt check.
                    if ((param != null)) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    binder.transact(Stub.TRANSACTION_startWakeup, data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void stopWakeup(long token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);
                    binder.transact(Stub.TRANSACTION_stopWakeup, data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void updateGram(long token, String grammar, String weight)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);
                    data.writeString(grammar);
                    data.writeString(weight);
                    binder.transact(Stub.TRANSACTION_updateGram, data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
                return;
            }

            public void queryIsResReady(String res, IResQueryListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(res);
                    data.writeStrongBinder((listener != null ? listener
                            .asBinder() : null));
                    binder.transact(Stub.TRANSACTION_queryIsResReady, data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void unregister(long token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);
                    // Like the other methods, this waits for the reply, even though only the
                    // no-exception marker comes back.
                    binder.transact(Stub.TRANSACTION_unregister, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
