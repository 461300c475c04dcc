/*
 * Carries the seven speech-recognition callbacks across Binder between a service and its clients.
 * On the sending side, the proxy packs each call into a Parcel: first the interface token, then
 * any arguments. It sends the Parcel one-way under its own transaction code. On the receiving
 * side, Stub.onTransact checks the token, unpacks the arguments in the same order and calls the
 * matching local method. The two sides only work together while they agree on codes, token and
 * argument layout.
 */
package com.quavador.aiserver.asr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Callbacks AIAsrService makes to each client. The proxy sends every call one-way.
 */
public interface IAIAsrServiceListener extends IInterface {

    public void onReadyForSpeech() throws RemoteException;

    public void onBeginningOfSpeech() throws RemoteException;

    public void onRmsChanged(float rmsdB) throws RemoteException;

    public void onEndOfSpeech() throws RemoteException;

    public void onError(AIError error) throws RemoteException;

    public void onResults(AIResult results) throws RemoteException;

    public void onRecorderStopped() throws RemoteException;

    public abstract static class Stub extends Binder implements IAIAsrServiceListener {

        private static final String DESCRIPTOR = "com.quavador.aiserver.asr.IAIAsrServiceListener";
        /**
         * Proxy and onTransact both use these codes. Renumbering one breaks any peer built with
         * the old numbers. For example, onError is FIRST_CALL_TRANSACTION + 4, which is 5 because
         * FIRST_CALL_TRANSACTION is 1.
         */
        static final int TRANSACTION_onReadyForSpeech = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onBeginningOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onRmsChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onEndOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onResults = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onRecorderStopped = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // binder is used inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAIAsrServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process hands back the Stub itself, so calls run directly
            // with no Parcel at all. A remote binder gets wrapped in a proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAIAsrServiceListener) {
                return (IAIAsrServiceListener) iin;
            }
            return new AIAsrServiceListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * No reply is written: the proxy sends FLAG_ONEWAY without a reply Parcel.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                // This is the only case that writes into reply; it answers the framework's query
                // for the interface name.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onReadyForSpeech:
                // Checks that the sender wrote the same token as begin() does. A mismatch makes
                // enforceInterface throw SecurityException, and the callback is not run.
                data.enforceInterface(DESCRIPTOR);
                this.onReadyForSpeech();
                return true;
            case TRANSACTION_onBeginningOfSpeech:
                data.enforceInterface(DESCRIPTOR);
                this.onBeginningOfSpeech();
                return true;
            case TRANSACTION_onRmsChanged:
                data.enforceInterface(DESCRIPTOR);
                this.onRmsChanged(data.readFloat());
                return true;
            case TRANSACTION_onEndOfSpeech:
                data.enforceInterface(DESCRIPTOR);
                this.onEndOfSpeech();
                return true;
            case TRANSACTION_onError:
                data.enforceInterface(DESCRIPTOR);
                // The int is a presence flag: nonzero means an AIError follows and CREATOR reads
                // it, while 0 delivers null. This mirrors how the proxy's onError writes it.
                this.onError(data.readInt() != 0 ? AIError.CREATOR.createFromParcel(data) : null);
                return true;
            case TRANSACTION_onResults:
                data.enforceInterface(DESCRIPTOR);
                this.onResults(data.readInt() != 0 ? AIResult.CREATOR.createFromParcel(data) : null);
                return true;
            case TRANSACTION_onRecorderStopped:
                data.enforceInterface(DESCRIPTOR);
                this.onRecorderStopped();
                return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AIAsrServiceListenerProxy implements IAIAsrServiceListener {
            private final IBinder binder;

            AIAsrServiceListenerProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            /**
             * Every outgoing Parcel starts with the token, which the receiving side's
             * enforceInterface requires. The Parcel belongs to the caller until send recycles it.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // FLAG_ONEWAY with a null reply returns without waiting for the listener to
                    // run. The finally block recycles the Parcel whether transact returns or
                    // throws RemoteException.
                    binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onReadyForSpeech() throws RemoteException {
                send(TRANSACTION_onReadyForSpeech, begin());
            }

            @Override
            public void onBeginningOfSpeech() throws RemoteException {
                send(TRANSACTION_onBeginningOfSpeech, begin());
            }

            @Override
            public void onRmsChanged(float rmsdB) throws RemoteException {
                Parcel data = begin();
                // The float comes after the token, the same order in which onTransact calls
                // readFloat.
                data.writeFloat(rmsdB);
                send(TRANSACTION_onRmsChanged, data);
            }

            @Override
            public void onEndOfSpeech() throws RemoteException {
                send(TRANSACTION_onEndOfSpeech, begin());
            }

            @Override
            public void onError(AIError error) throws RemoteException {
                Parcel data = begin();
                // Writes 1 and then the error's fields, or just 0 for null, so onTransact knows
                // whether to rebuild an AIError.
                if (error != null) {
                    data.writeInt(1);
                    error.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_onError, data);
            }

            @Override
            public void onResults(AIResult results) throws RemoteException {
                Parcel data = begin();
                // Uses the same presence-flag layout as onError: 1 and then the result, or 0 for
                // null.
                if (results != null) {
                    data.writeInt(1);
                    results.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_onResults, data);
            }

            @Override
            public void onRecorderStopped() throws RemoteException {
                send(TRANSACTION_onRecorderStopped, begin());
            }
        }
    }
}
