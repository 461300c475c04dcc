package com.quavador.aiserver;

/**
 * Answer of a client's resource query.
 */
public interface ResQueryListener {

    /**
     * @param res     the resource asked about
     * @param isReady whether its compiled grammar is in place
     */
    void onQueryResult(String res, boolean isReady);
}
