/*
 * Abstract parent of the server request classes, holding the bizType that some constructors set.
 */
package com.dorbevan.carrobot.server;

import android.util.Log;

public abstract class ServerInteractBase {

    protected ServerBizType bizType;

    public ServerInteractBase() {
        Log.i("ServerInteract", "new ServerInteractBase build");
    }
}
