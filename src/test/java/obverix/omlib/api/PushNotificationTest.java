package obverix.omlib.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages;
import obverix.longdan.net.WsRpcConnection;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.service.baidu.OmlibBaiduPushReceiver;
import obverix.omlib.ui.service.OmlibNotificationService;

/** A push from the stand-in wakes the app through its push services and posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends StandInApiTest {
    /** What the system does for the app: broadcasts reach the manifest's receivers, started services run. */
    private void runSystem() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }

    /** The system ends the app's process, and its sockets close with it. */
    private static void endProcess(LongdanClient client) throws Exception {
        client.dispose();
        for (String handler : new String[] { "idpConnection", "msgConnection" }) {
            Field field = LongdanClient.class.getDeclaredField(handler);
            field.setAccessible(true);
            Field connection = WsRpcConnectionHandler.class.getDeclaredField("connection");
            connection.setAccessible(true);
            ((WsRpcConnection) connection.get(field.get(client))).disconnect();
        }
    }

    @Test
    public void aGcmPushWakesSyncThroughTheNotificationServiceAndPostsANotification() throws Exception {
        pushOfAChatPostsANotification(() -> null);
    }

    @Test
    public void aBaiduPushCarriesTheMessageToTheNotificationService() throws Exception {
        // As on the THREE cluster: Baidu binds, and its user id replaces the GCM key at the server.
        pushOfAChatPostsANotification(() -> {
            OmlibBaiduPushReceiver.startBaiduPush(app);
            await("the Baidu key at the server", () -> {
                runSystem();
                return noJobs(api().getLdClient(), "'push-registration', 'CONTROL'")
                        && app.getSharedPreferences("baidu-push", Context.MODE_PRIVATE).getAll().size() == 1;
            });
            return null;
        });
    }

    @Test
    public void afterALogoutTheNextAccountRegistersForPushAgain() throws Exception {
        signIn("carol");
        await("carol's push registration", () -> noJobs(api().getLdClient(), "'gcm-registration', 'CONTROL'")
                && app.getSharedPreferences("gms-instance-id", Context.MODE_PRIVATE).getAll().size() == 1);
        blocking(() -> {
            api().auth().logout();
            return null;
        });
        pushOfAChatPostsANotification(() -> null);
    }

    /**
     * Bob's app registers for push and knows alice's chat; its process ends, and alice's message
     * must come back as a notification through the push.
     */
    private void pushOfAChatPostsANotification(Callable<?> registerPush) throws Exception {
        // The notifications of an earlier test in this JVM are swiped away.
        OmlibNotificationService.dismissNotifications(app);
        runSystem();
        Device alice = blocking(() -> new Device("alice"));
        signIn("bob");
        LongdanClient bob = api().getLdClient();
        // Push registration runs on sign-in: a GCM token, then its key in a control message.
        await("push registration", () -> noJobs(bob, "'gcm-registration', 'CONTROL'")
                && app.getSharedPreferences("gms-instance-id", Context.MODE_PRIVATE).getAll().size() == 1);
        Thread.sleep(500);
        await("push registration", () -> noJobs(bob, "'gcm-registration', 'CONTROL'"));
        registerPush.call();

        LongdanMessages.SecureBlob feed = new LongdanMessages.SecureBlob();
        feed.account = alice.account;
        feed.id = randomBytes(32);
        LongdanMessages.CreateFeedRequest create = new LongdanMessages.CreateFeedRequest();
        create.feed = feed;
        alice.call(create);
        LongdanMessages.AddMemberRequest add = new LongdanMessages.AddMemberRequest();
        add.feed = feed;
        add.account = bob.Auth.getAccount();
        alice.call(add);
        await("the chat at bob with pushes on", () -> {
            OMFeed known = bob.getDbHelper().getObjectByKey(OMFeed.class, feed);
            return known != null && known.isPushEnabled();
        });
        // The app's process ends; the push brings it back.
        endProcess(bob);
        newProcess();

        LongdanMessages.OverwriteRequest text = new LongdanMessages.OverwriteRequest();
        text.feed = feed;
        text.messageId = new LongdanMessages.TypedId();
        text.messageId.type = "text";
        text.messageId.id = randomBytes(32);
        text.body = "{\"text\":\"ping\"}".getBytes(StandardCharsets.UTF_8);
        alice.call(text);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("a notification", () -> {
            runSystem();
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("ping")) return true;
            }
            return false;
        });
        alice.msg.dispose();
    }
}
