package obverix.omlib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.omlib.api.StandInApiTest;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.service.LongdanClientHelper;

/** Signing in through the web page flow against the backend stand-in, as SignInFragment does. */
@RunWith(RobolectricTestRunner.class)
public class ClientSignInTest extends StandInApiTest {
    @Test
    public void signInStoresTheAccountOnTheDevice() throws Exception {
        Context context = app;
        LongdanClient client = LongdanClientHelper.getInstance(context);
        assertNull(client.Auth.getAccount());

        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=alice").openConnection();
        submit.setInstanceFollowRedirects(false);
        String location = submit.getHeaderField("Location");
        assertTrue(location, location.startsWith("embedded://auth?code="));
        String code = location.substring(location.indexOf("code=") + 5);
        String key = page.url.substring(page.url.indexOf("k=") + 2);

        blocking(() -> {
            client.Auth.confirmAuthCodeBlocking(context, code, key, "");
            return null;
        });

        String account = client.Auth.getAccount();
        assertTrue(account != null && !account.isEmpty());
        OMDevice device = client.getDbHelper().getObjectById(OMDevice.class, 1L);
        assertEquals(account, device.account);
        assertEquals("ONE", device.cluster);
        LongdanClient restarted = LongdanClientHelper.resetInstance(context, client);
        assertEquals(account, restarted.Auth.getAccount());
        restarted.dispose();
    }
}
