/*
 * Checks ConfigHelper's providers: the one getProvider returns reads the app's manifest meta-data.
 * A ChainingProvider asks its first provider and falls back to the second wherever the first gives
 * null.
 */
package obverix.omlib.service.util;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {
    @Test
    public void readsManifestMetaDataAndNullForMissingBoolean() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigHelper.ConfigProvider provider = ConfigHelper.getProvider(context);
        assertEquals("Test", provider.getString("omlet.server"));
        // A missing key gives null for both strings and Booleans, not an empty string or false.
        assertNull(provider.getString("no.such.key"));
        assertNull(provider.getBoolean("no.such.key"));
    }

    @Test
    public void aConfigClassValueWinsOverTheManifestsAndTheManifestFillsTheRest() {
        // Answers only two keys and gives null for every other, so the fallback can be seen.
        ConfigHelper.ConfigProvider config = new ConfigHelper.ConfigProvider() {
            public String getString(String key) { return "omlet.server".equals(key) ? "Game" : null; }
            public Boolean getBoolean(String key) { return "glreclib.automatic".equals(key) ? Boolean.TRUE : null; }
        };
        ConfigHelper.ConfigProvider provider = new ConfigHelper.ChainingProvider(config,
                new ConfigHelper.ManifestConfigProvider(RuntimeEnvironment.getApplication()));
        assertEquals("Game", provider.getString("omlet.server"));
        assertEquals(Boolean.TRUE, provider.getBoolean("glreclib.automatic"));
        // The first provider gives null here, and the FALSE shows the manifest provider answered
        // instead.
        assertEquals(Boolean.FALSE, provider.getBoolean("glreclib.automatic.card"));
    }
}
