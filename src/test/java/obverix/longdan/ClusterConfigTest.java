/*
 * Loads ClusterConfig from the Robolectric application and checks the local websocket endpoints it
 * picks for the identity, ONE cluster and read-only services, and that each of the three keys is
 * 32 bytes long.
 */
package obverix.longdan;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClusterConfigTest {
    @Test
    public void loadsTestKeyFileSelectedByManifest() {
        ClusterConfig config = ClusterConfig.load(RuntimeEnvironment.getApplication());
        assertEquals("ws://127.0.0.1:3880", config.idpEndpoints.get(0));
        assertEquals("ws://127.0.0.1:3881", config.clusterEndpoints.get("ONE").get(0));
        assertEquals("ws://127.0.0.1:3881", config.readOnlyEndpoints.get(0));
        assertEquals(32, config.idpKey.length);
        assertEquals(32, config.readOnlyKey.length);
        assertEquals(32, config.clusterKeys.get("ONE").length);
    }
}
