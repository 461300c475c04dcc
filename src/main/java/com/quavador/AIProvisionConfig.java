package com.quavador;

import android.content.Context;

import com.quavador.common.Util;

import java.io.File;

/**
 * The provision (licence) file of the engine: an asset copied into the resource directory.
 */
public class AIProvisionConfig {

    private String provisionName;
    private String provisionPath;

    public AIProvisionConfig() {
    }

    /**
     * Copies the named asset into the resource directory and keeps its path there. The path stays
     * unset when the asset cannot be copied.
     */
    public void setProvisionName(Context context, String provisionName) {
        this.provisionName = provisionName;
        if (context != null && Util.copyResource(context, provisionName) != -1) {
            provisionPath = Util.getResourceDir(context) + File.separator + provisionName;
        } else {
            provisionPath = null;
        }
    }
}
