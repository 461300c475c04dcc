/*
 * Defines the cross-process TTS interface and its Binder plumbing. Stub is the receiving side:
 * onTransact checks the interface token, reads each call's arguments from the Parcel in the order
 * they were written, calls the abstract method, then writes "no exception" and any result to the
 * reply. StubProxy is the calling side: each method writes the token and arguments, makes a
 * synchronous transact with the matching code, and rethrows any exception found in the reply.
 * asInterface picks between them, so callers in the same process reach the stub directly and all
 * others go through a proxy.
 */
package com.quavador.aiserver.tts;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * TTS server-side interface for client
 */
public interface IAITtsService extends IInterface {

    abstract class Stub extends Binder implements IAITtsService {
        /**
         * Interface token written by the proxy and checked by enforceInterface; both sides must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.quavador.aiserver.tts.IAITtsService";

        /**
         * Codes shared by proxy and stub; a caller sending a different number for a method would
         * reach another method or none.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setupVolume = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_shutUp = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 6;
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface find it when
            // the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAITtsService interface, generating
         * a proxy if needed.
         */
        public static IAITtsService asInterface(IBinder obj) {
            // A null binder gives null.
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process returns the stub itself, so calls skip parceling; any
            // other binder is wrapped in a new StubProxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAITtsService))) {
                return ((IAITtsService) iin);
            }
            return new StubProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_register: {
                    // Throws SecurityException if the Parcel's token is not DESCRIPTOR, so a
                    // parcel meant for another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    IAITtsServiceListener _arg1;
                    // The listener binder becomes a local or proxy listener object through its own
                    // Stub.asInterface.
                    _arg1 = IAITtsServiceListener.Stub.asInterface(data.readStrongBinder());
                    long _result = this.register(_arg0, _arg1);
                    reply.writeNoException();
                    // The token is written after the no-exception marker, the order in which the
                    // proxy reads them.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_speak: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    Bundle _arg1;
                    // An int flag comes before the Bundle: 0 means null, and any other value means
                    // a Bundle follows. The proxy writes 1 or 0.
                    if ((0 != data.readInt())) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.speak(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setupVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    float _arg1;
                    _arg1 = data.readFloat();
                    float _arg2;
                    _arg2 = data.readFloat();
                    this.setupVolume(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutUp: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.shutUp(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregister(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.resume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.pause(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder.onTransact, which handles the framework codes or
            // returns false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side proxy holding the remote binder; it keeps no other state.
         */
        private static class StubProxy implements IAITtsService {
            private IBinder binder;

            StubProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public long register(int resType, IAITtsServiceListener listener) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resType);
                    // A null listener is sent as a null binder, which the stub turns back into
                    // null.
                    _data.writeStrongBinder((listener != null) ? (listener.asBinder()) : (null));
                    // Flags 0 make the call synchronous: the thread blocks until the server's
                    // onTransact has written the reply.
                    binder.transact(TRANSACTION_register, _data, _reply, 0);
                    // Rethrows an exception the stub recorded in the reply; otherwise the reply
                    // continues with the result.
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void speak(long token, Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    if ((params != null)) {
                        // Presence flag matching the stub's readInt check before it creates the
                        // Bundle.
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    binder.transact(TRANSACTION_speak, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setupVolume(long token,float volume, float pan) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    _data.writeFloat(volume);
                    _data.writeFloat(pan);
                    binder.transact(TRANSACTION_setupVolume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void shutUp(long token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    binder.transact(TRANSACTION_shutUp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregister(long token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    binder.transact(TRANSACTION_unregister, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resume(long token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    binder.transact(TRANSACTION_resume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pause(long token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    binder.transact(TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

    /**
     * register returns the token that the other methods take to select the client's engine.
     */
    long register(int resType, IAITtsServiceListener listener) throws RemoteException;
    void unregister(long token) throws RemoteException;
    void speak(long token, Bundle params) throws RemoteException;
    void setupVolume(long token, float volume, float pan) throws RemoteException;
    void shutUp(long token) throws RemoteException;
    void resume(long token) throws RemoteException;
    void pause(long token) throws RemoteException;
}
