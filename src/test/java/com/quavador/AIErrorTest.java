package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AIError built from the engine's error replies, and which errors count as network failures.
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
    public void readsErrorIdInsideResultInAnyKeyCase() {
        AIError error = new AIError("{\"recordId\":\"r2\",\"result\":{\"ErrorId\":500,\"error\":\"server busy\"}}", "r2");
        assertEquals(500, error.getErrId());
        assertEquals("server busy", error.getError());
    }

    @Test
    public void numberInsteadOfJsonIsTheId() {
        AIError error = new AIError("70900", "sms failed");
        assertEquals(70900, error.getErrId());
        assertEquals("sms failed", error.getError());
    }

    @Test
    public void onlyTheNetworkCodeIsANetworkError() {
        assertTrue(new AIError("{\"errId\":" + AIError.ERR_NETWORK + ",\"error\":\"net\"}", "r").isNetWorkError());
        assertFalse(new AIError(500, "server").isNetWorkError());
        assertFalse(new AIError(70904, "no speech").isNetWorkError());
    }
}
