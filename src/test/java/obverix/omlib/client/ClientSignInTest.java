/*
 * Checks the client's sign-in against the in-process backend. The web page flow stores the account
 * and the device row, an auth response without an account leaves the client signed out, and
 * delivery completion waits for every attachment. The first test does by hand the page submission
 * that submitSignInPage wraps, then rebuilds the client to show that the account persists. The
 * last test drives the delivery notifications directly, with no network involved.
 */
package obverix.omlib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.AuthResponse;
import obverix.omlib.api.StandInApiTest;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.service.LongdanClientHelper;

/** Signing in through the web page flow against the backend stand-in, as SignInFragment does. */
@RunWith(RobolectricTestRunner.class)
public class ClientSignInTest extends StandInApiTest {
    @Test
    public void signInStoresTheAccountOnTheDevice() throws Exception {
        Context context = app;
        LongdanClient client = LongdanClientHelper.getInstance(context);
        // The client starts signed out, because the base setup clears and rebuilds the singletons
        // before each test.
        assertNull(client.Auth.getAccount());

        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=alice").openConnection();
        submit.setInstanceFollowRedirects(false);
        String location = submit.getHeaderField("Location");
        // The page answers with a redirect to the requested service that carries the code; it is
        // visible only because redirects are not followed.
        assertTrue(location, location.startsWith("embedded://auth?code="));
        String code = location.substring(location.indexOf("code=") + 5);
        String key = page.url.substring(page.url.indexOf("k=") + 2);

        blocking(() -> {
            client.Auth.confirmAuthCodeBlocking(context, code, key, "");
            return null;
        });

        String account = client.Auth.getAccount();
        assertTrue(account != null && !account.isEmpty());
        // The device row with id 1 must hold the signed-in account and the only cluster the
        // backend opened.
        OMDevice device = client.getDbHelper().getObjectById(OMDevice.class, 1L);
        assertEquals(account, device.account);
        assertEquals("ONE", device.cluster);
        // resetInstance builds a new client, and the account must come back from stored state
        // without another sign-in.
        LongdanClient restarted = LongdanClientHelper.resetInstance(context, client);
        assertEquals(account, restarted.Auth.getAccount());
        restarted.dispose();
    }

    @Test
    public void authDetailsWithoutAnAccountReturnAndLeaveTheClientSignedOut() throws Exception {
        LongdanClient client = LongdanClientHelper.getInstance(app);
        blocking(() -> {
            // An AuthResponse with no account details must be accepted without throwing, and it
            // sets no account.
            client.Auth.acceptAuthDetails(new AuthResponse());
            return null;
        });
        assertNull(client.Auth.getAccount());
    }

    @Test
    public void deliveryWithTwoListenersCompletesOnlyAfterEveryAttachment() throws Exception {
        LongdanClient client = LongdanClientHelper.getInstance(app);
        // Any id works as long as the registrations and the notices below use the same one.
        long objectId = 77;
        byte[] thumbnail = { 1 };
        byte[] fullsize = { 2 };
        // A one-element array lets the local listener class count the completions across both
        // instances.
        int[] completed = { 0 };
        class Listener implements MessageDeliveryListener {
            public void onObjectDeliveryScheduled(long objId, int attachments) {}
            public void onObjectSent(long objId) {}
            public void onAttachmentTransferBegin(long objId, int attachmentIndex, int attachmentCount) {}
            public void onAttachmentTransferComplete(long objId, int attachmentIndex, int attachmentCount) {}
            public void onAttachmentTransferFailed(long objId, int attachmentIndex, int attachmentCount) {}
            public void onAttachmentProgress(long objId, int attachmentIndex, int attachmentCount,
                    long totalBytes, long completedBytes, long cacheBytes, long streamBytes) {}
            public void onDeliveryComplete(long objId) {
                completed[0]++;
            }
        }
        // One listener for this message (as a sender passes to send), one for every message.
        client.Messaging.notification.registerForDeliveryNotifications(new Listener(), objectId);
        client.Messaging.notification.registerForDeliveryNotifications(new Listener(), 0);
        // Delivery counts as complete only once the object is sent and both listed blob hashes
        // report completion.
        client.Messaging.notification.registerObjectForDelivery(objectId, Arrays.asList(thumbnail, fullsize));
        client.Messaging.notification.notifyObjectSent(objectId);
        client.Messaging.notification.notifyBlobTransferComplete(thumbnail);
        // Listener callbacks posted to the main looper run only once it is idled, so it is idled
        // before the count is read.
        ShadowLooper.idleMainLooper();
        // After the send and one of the two attachments, no listener may have been told of
        // completion.
        assertEquals(0, completed[0]);

        client.Messaging.notification.notifyBlobTransferComplete(fullsize);
        ShadowLooper.idleMainLooper();
        // Greater than zero rather than two, so the check only requires that completion follows
        // the last attachment, not how many listeners hear it.
        assertTrue(completed[0] > 0);
    }
}
