/*
 * Loads the system build.prop file from the root directory into Properties, and reports MIUI when
 * any of three MIUI property keys is present in it.
 */
package com.dorbevan.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class RomUtils {

    public static class BuildProp {

        private final Properties props;

        private BuildProp() throws IOException {
            props = new Properties();
            // try-with-resources closes the stream even when load fails; the IOException is passed
            // on to the caller.
            try (FileInputStream in = new FileInputStream(new File(Environment
                    .getRootDirectory(), "build.prop"))) {
                props.load(in);
            }
        }

        public String getProperty(String name, String defaultValue) {
            return props.getProperty(name, defaultValue);
        }

        public static BuildProp create() throws IOException {
            return new BuildProp();
        }
    }

    public static final class MiuiChecker {
        public static boolean isMiui() {
            boolean isMiui = false;
            try {
                BuildProp buildProp = BuildProp.create();
                // One present key is enough. If build.prop cannot be read, the IOException is
                // caught and the result stays false.
                isMiui = buildProp.getProperty("ro.miui.ui.version.code", null) != null
                        || buildProp.getProperty("ro.miui.ui.version.name", null) != null
                        || buildProp.getProperty("ro.miui.internal.storage",
                        null) != null;
            } catch (IOException e) {
            }
            return isMiui;
        }
    }

}
