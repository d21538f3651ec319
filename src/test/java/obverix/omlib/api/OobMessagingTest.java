package obverix.omlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmletOobApi.MessagingStatus;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.sendable.JsonSendable;

/** Out-of-band sends through OmlibApiManager.oob() against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OobMessagingTest extends StandInApiTest {
    @Test
    public void aDirectSmsMessageReachesTheRecipientOnlyAfterTheSenderOptsIn() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signIn("alice");
        String[] toBob = { "bob" };
        assertEquals(MessagingStatus.LocalUserOptedOut, blocking(() -> api().oob().isMessagingAvailable("alice", toBob, true, null)));

        api().oob().setSmsParticipation(true);
        assertEquals(MessagingStatus.RemoteUserNotAvailable, blocking(() -> api().oob().isMessagingAvailable("alice", new String[] { "carol" }, true, null)));
        assertEquals(MessagingStatus.Available, blocking(() -> api().oob().isMessagingAvailable("alice", toBob, true, null)));
        JsonSendable text = new JsonSendable("text", new JSONObject().put("text", "hi bob"));
        assertTrue(blocking(() -> api().oob().send("alice", toBob, text, "hi", null)));

        List<OMFeed> sms = api().getLdClient().getDbHelper().getObjectsByQuery(OMFeed.class, "kind='s'");
        assertEquals(1, sms.size());
        LongdanMessages.LDGetMessagesSinceRequest read = new LongdanMessages.LDGetMessagesSinceRequest();
        read.feed = sms.get(0).getLdFeed();
        List<String> received = new ArrayList<>();
        await("the message at bob", () -> {
            try {
                for (LongdanMessages.Envelope message : blocking(() -> bob.msg.callSynchronous(read, LongdanMessages.LDMessagesResponse.class)).messages) {
                    if ("text".equals(message.typedId.type)) received.add(new String(message.body, StandardCharsets.UTF_8));
                }
            } catch (ExecutionException noFeedYet) {
            }
            return !received.isEmpty();
        });
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("hi bob") && received.get(0).contains("smsInfo"));
        bob.msg.dispose();
    }
}
