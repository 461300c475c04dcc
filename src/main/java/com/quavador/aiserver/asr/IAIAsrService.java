/*
 * Binder contract of a recognition service. A client registers for a resource with a listener
 * binder and gets back a long token. It then uses that token to drive start, stop, cancel, grammar
 * update and unregister, and asks about a resource's readiness separately through a callback
 * binder. Stub.onTransact decodes each transaction code, calls the matching method, and writes a
 * no-exception marker plus any return value into the reply. AIAsrServiceProxy writes the same
 * fields in the same order, then blocks for the reply and rethrows any exception the service
 * reported.
 */
package com.quavador.aiserver.asr;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.aiserver.IResQueryListener;

/**
 * Binder interface of AIAsrService in the standard AIDL layout. The reads in Stub.onTransact
 * mirror the writes of AIAsrServiceProxy.
 */
public interface IAIAsrService extends IInterface {

    /**
     * 注册：返回后续交互所用的token
     */
    public long register(String res, IAIAsrServiceListener listener) throws RemoteException;

    /**
     * params may be null; the proxy sends a presence flag ahead of the Bundle so the Stub can
     * tell.
     */
    public void startListening(long token, Bundle params) throws RemoteException;

    public void stopListening(long token) throws RemoteException;

    public void cancel(long token) throws RemoteException;

    public void updateGram(long token, String res, String xbnf) throws RemoteException;

    public void unregister(long token) throws RemoteException;

    /**
     * Takes no token; the answer comes back through listener rather than as a return value.
     */
    public void queryIsResReady(String res, IResQueryListener listener) throws RemoteException;

    public abstract static class Stub extends Binder implements IAIAsrService {

        private static final String DESCRIPTOR = "com.quavador.aiserver.asr.IAIAsrService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. Stub and proxy share these
         * constants, and the number alone identifies the call on the wire.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startListening = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopListening = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_updateGram = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_queryIsResReady = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // attachInterface lets queryLocalInterface hand this Stub to callers in the same
            // process, so their calls skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A same-process caller gets the Stub itself, a remote caller a proxy; null gives null.
         */
        public static IAIAsrService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder lives in the caller's
            // process and was attached under this DESCRIPTOR.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAIAsrService) {
                return (IAIAsrService) iin;
            }
            return new AIAsrServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            // The framework's descriptor query answers with the interface name and checks no
            // interface token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_register: {
                // enforceInterface checks the token the proxy wrote first and throws on a
                // mismatch, so a parcel meant for another interface is rejected before any field
                // is read.
                data.enforceInterface(DESCRIPTOR);
                String res = data.readString();
                IAIAsrServiceListener listener = IAIAsrServiceListener.Stub.asInterface(data
                        .readStrongBinder());
                long result = this.register(res, listener);
                // The marker goes before the return value to match the proxy's order of
                // readException, then readLong.
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            case TRANSACTION_startListening: {
                data.enforceInterface(DESCRIPTOR);
                // Fields are read in the order the proxy wrote them: token, presence flag, then
                // the Bundle.
                long token = data.readLong();
                Bundle params = null;
                // 0 means a null Bundle, anything else that one follows.
                if (data.readInt() != 0) {
                    params = Bundle.CREATOR.createFromParcel(data);
                }
                this.startListening(token, params);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_stopListening: {
                data.enforceInterface(DESCRIPTOR);
                // stop, cancel and unregister carry only the token, mirroring the proxy's
                // transactToken.
                this.stopListening(data.readLong());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_cancel: {
                data.enforceInterface(DESCRIPTOR);
                this.cancel(data.readLong());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateGram: {
                data.enforceInterface(DESCRIPTOR);
                long token = data.readLong();
                String res = data.readString();
                String xbnf = data.readString();
                this.updateGram(token, res, xbnf);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregister: {
                data.enforceInterface(DESCRIPTOR);
                this.unregister(data.readLong());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_queryIsResReady: {
                data.enforceInterface(DESCRIPTOR);
                String res = data.readString();
                // IResQueryListener.Stub.asInterface turns a null binder into null, so
                // queryIsResReady can receive a null listener.
                IResQueryListener listener = IResQueryListener.Stub.asInterface(data.readStrongBinder());
                this.queryIsResReady(res, listener);
                reply.writeNoException();
                return true;
            }
            }
            // Every case above returns, so only unknown codes reach Binder's default handling
            // here.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side proxy: every call is synchronous and recycles both Parcels.
         */
        private static class AIAsrServiceProxy implements IAIAsrService {

            private final IBinder binder;

            AIAsrServiceProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public long register(String res, IAIAsrServiceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(res);
                    // A null listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flag 0 makes the call synchronous: transact returns once the service has
                    // filled the reply.
                    binder.transact(TRANSACTION_register, data, reply, 0);
                    // readException rethrows an exception the service wrote in place of the
                    // no-exception marker, so the long is read only after a successful call.
                    reply.readException();
                    return reply.readLong();
                } finally {
                    // finally also runs on the return path, and there it recycles the reply after
                    // readLong has already taken the value.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startListening(long token, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);
                    // For a Bundle the proxy writes 1 followed by the Bundle's own parcel form;
                    // for null it writes just 0.
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    binder.transact(TRANSACTION_startListening, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopListening(long token) throws RemoteException {
                transactToken(TRANSACTION_stopListening, token);
            }

            @Override
            public void cancel(long token) throws RemoteException {
                transactToken(TRANSACTION_cancel, token);
            }

            @Override
            public void unregister(long token) throws RemoteException {
                transactToken(TRANSACTION_unregister, token);
            }

            /**
             * Shared body of the token-only calls: the interface token, the long token, then a
             * synchronous transact with the given code.
             */
            private void transactToken(int code, long token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateGram(long token, String res, String xbnf) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(token);
                    data.writeString(res);
                    data.writeString(xbnf);
                    // res and xbnf follow the token in this order, and the Stub reads them back in
                    // the same order.
                    binder.transact(TRANSACTION_updateGram, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void queryIsResReady(String res, IResQueryListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(res);
                    // The listener travels as a binder, and the reply carries only the exception
                    // marker.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    binder.transact(TRANSACTION_queryIsResReady, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
