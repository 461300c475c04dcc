/*
 * Checks the two ways AIError reads its constructor arguments: as a JSON error reply, or as a bare
 * numeric id with separate text.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AIError built from the engine's error replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AIErrorTest {

    @Test
    public void readsTopLevelErrIdAndText() {
        AIError error = new AIError("{\"errId\":70904,\"error\":\"no speech\",\"recordId\":\"r1\"}", "r1");
        assertEquals(70904, error.getErrId());
        assertEquals("no speech", error.getError());
    }

    @Test
    public void numberInsteadOfJsonIsTheId() {
        // A first argument that is a number rather than JSON becomes the id, and the second
        // argument becomes the text.
        AIError error = new AIError("70900", "sms failed");
        assertEquals(70900, error.getErrId());
        assertEquals("sms failed", error.getError());
    }
}
