package com.quavador.namenormal;

/**
 * Device facts for sizing the name normalisation's thread pool.
 */
public class DevUtils {

    /**
     * @return the number of processor cores available, at least 1
     */
    public static int getCPUNumCores() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
