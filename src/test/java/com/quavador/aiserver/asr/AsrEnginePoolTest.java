/*
 * Checks AsrEnginePool's reference counting per resource name, using each adapter's uuid to tell
 * whether the same instance came back.
 */
package com.quavador.aiserver.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One adapter per resource, shared while referenced and destroyed with its last reference.
 */
@RunWith(RobolectricTestRunner.class)
public class AsrEnginePoolTest {

    @Test
    public void adapterLivesUntilItsLastReferenceIsReleased() {
        AsrEnginePool pool = new AsrEnginePool(RuntimeEnvironment.getApplication());
        String first = pool.getAsrEngineRef("comm", null).getUuid();
        assertEquals(first, pool.getAsrEngineRef("comm", null).getUuid());
        assertNotEquals(first, pool.getAsrEngineRef("aihud", null).getUuid());

        pool.releaseAsrEngineRef("comm");
        // After two gets and one release, comm still holds one reference, so the same adapter
        // comes back and the count returns to two.
        assertEquals(first, pool.getAsrEngineRef("comm", null).getUuid());

        pool.releaseAsrEngineRef("comm");
        pool.releaseAsrEngineRef("comm");
        // Two more releases bring the count to zero, which destroys the adapter, so this get
        // builds a new one.
        String second = pool.getAsrEngineRef("comm", null).getUuid();
        assertNotEquals(first, second);

        pool.clearAllRef();
        assertNotEquals(second, pool.getAsrEngineRef("comm", null).getUuid());
    }
}
