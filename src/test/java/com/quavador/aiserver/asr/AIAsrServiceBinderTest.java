/*
 * Drives AIAsrService end to end through binder proxies, wrapping each client-side object in
 * Remote so that calls are marshalled through Parcels in both directions. The test registers a
 * listener and sees startListening refused for an account without a compiled grammar. It then
 * creates the grammar file by hand and asks whether the resource is ready. The calls run in the
 * order register, start, stop, query, unregister, and each one after register passes back the
 * token it returned.
 */
package com.quavador.aiserver.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.aiserver.IResQueryListener;
import com.quavador.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client's calls go through the IAIAsrService proxy into AIAsrService's binder and its engine
 * pool, and the answers come back through the listener proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class AIAsrServiceBinderTest {

    /** A binder in front of another one, so asInterface sees a remote object and makes a proxy. */
    private static class Remote extends Binder {
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Passing the Parcel on with its code and flags lets the Stub on the far side
            // unmarshal it as a remote call.
            return target.transact(code, data, reply, flags);
        }
    }

    private static class Client extends IAIAsrServiceListener.Stub {
        /**
         * Holds at most four errors; add throws IllegalStateException once the queue is full.
         */
        final BlockingQueue<AIError> errors = new ArrayBlockingQueue<AIError>(4);

        @Override
        public void onError(AIError error) {
            errors.add(error);
        }

        @Override
        public void onReadyForSpeech() {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResults(AIResult results) {
        }

        @Override
        public void onRecorderStopped() {
        }
    }

    @Test
    public void registerStartStopThroughTheProxies() throws Exception {
        AIAsrService service = Robolectric.setupService(AIAsrService.class);
        IAIAsrService asr = IAIAsrService.Stub.asInterface(new Remote(service.onBind(new Intent())));
        // Proves that the proxy path is in use, because asInterface on the local binder would
        // return the binder itself.
        assertFalse(asr instanceof AIAsrServiceBinder);
        Client client = new Client();

        long token = asr.register("mix.acct", IAIAsrServiceListener.Stub.asInterface(new Remote(client)));
        // A registered client must get a non-zero token, which every later call passes back.
        assertNotEquals(0, token);

        // Without the account's compiled grammar the start is refused with 70918.
        asr.startListening(token, new Bundle());
        // poll waits up to five seconds for the error the service sends back through the listener
        // proxy.
        AIError error = client.errors.poll(5, TimeUnit.SECONDS);
        assertEquals(AIError.ERR_GRAM_FILE_NOT_EXIST, error.getErrId());
        asr.stopListening(token);

        final BlockingQueue<Boolean> ready = new ArrayBlockingQueue<Boolean>(1);
        IResQueryListener query = IResQueryListener.Stub.asInterface(new Remote(new IResQueryListener.Stub() {
            @Override
            public void onQueryResult(String res, boolean isReady) {
                ready.add(isReady);
            }
        }));
        // An empty file named account + ".local.net.bin" in the resource directory, here
        // mix.acct.local.net.bin, is enough for the query to report ready.
        assertTrue(new File(Util.getResourceDir(service), "mix.acct.local.net.bin").createNewFile());
        asr.queryIsResReady("mix.acct", query);
        assertTrue(ready.poll(5, TimeUnit.SECONDS));

        asr.unregister(token);
    }
}
