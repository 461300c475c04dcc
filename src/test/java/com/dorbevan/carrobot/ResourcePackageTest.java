package com.dorbevan.carrobot;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ids of the hand-kept R resolve through the resource package that aapt builds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePackageTest {

    @Test
    public void rJavaIdsResolveToTheWrittenResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("CarRobot", context.getString(R.string.app_name));
        assertEquals(com.quavador.aiserver.R.string.app_name, R.string.app_name);
        assertEquals("com.dorbevan.carrobot", context.getPackageName());
    }
}
