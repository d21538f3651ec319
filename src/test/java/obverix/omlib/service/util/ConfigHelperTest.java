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
        assertNull(provider.getString("no.such.key"));
        assertNull(provider.getBoolean("no.such.key"));
    }
}
