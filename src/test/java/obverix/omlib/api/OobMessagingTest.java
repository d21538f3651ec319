/*
 * Drives out-of-band messaging through the api's oob() against an in-process backend, with a
 * second account's device reading the message cluster over its own connection. Each test signs in,
 * opts the local user into SMS participation and checks availability before sending. Availability
 * reports the local opt-out first and an unknown recipient next. The first test finds the created
 * feed in the local database and polls the recipient's connection for its messages. The second
 * waits for the durable upload jobs to drain and compares the local blob files with the bytes the
 * backend stored.
 */
package obverix.omlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmletOobApi.MessagingStatus;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.sendable.JsonSendable;
import obverix.omlib.sendable.SendUtils;

/** Out-of-band sends through OmlibApiManager.oob() against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OobMessagingTest extends StandInApiTest {
    @Test
    public void aDirectSmsMessageReachesTheRecipientOnlyAfterTheSenderOptsIn() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signIn("alice");
        String[] toBob = { "bob" };
        // Before setSmsParticipation(true) the check reports the local opt-out, even though the
        // recipient has signed in.
        assertEquals(MessagingStatus.LocalUserOptedOut, blocking(() -> api().oob().isMessagingAvailable("alice", toBob, true, null)));

        api().oob().setSmsParticipation(true);
        // With the opt-in done, an account that never signed in at the backend is reported as
        // unavailable.
        assertEquals(MessagingStatus.RemoteUserNotAvailable, blocking(() -> api().oob().isMessagingAvailable("alice", new String[] { "carol" }, true, null)));
        assertEquals(MessagingStatus.Available, blocking(() -> api().oob().isMessagingAvailable("alice", toBob, true, null)));
        JsonSendable text = new JsonSendable("text", new JSONObject().put("text", "hi bob"));
        assertTrue(blocking(() -> api().oob().send("alice", toBob, text, "hi", null)));

        List<OMFeed> sms = api().getLdClient().getDbHelper().getObjectsByQuery(OMFeed.class, "kind='s'");
        assertEquals(1, sms.size());
        // The recipient reads the feed the send created, taken from the single local feed row the
        // query matches.
        LongdanMessages.LDGetMessagesSinceRequest read = new LongdanMessages.LDGetMessagesSinceRequest();
        read.feed = sms.get(0).getLdFeed();
        List<String> received = new ArrayList<>();
        // The read is retried: while the recipient's side does not yet know the feed, the call
        // fails with ExecutionException, which is swallowed so the poll goes on.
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
        // The delivered body must hold the sent text and also an smsInfo field, which the sent
        // JSON did not have, so the send path added it.
        assertTrue(received.get(0), received.get(0).contains("hi bob") && received.get(0).contains("smsInfo"));
        // The second device's connection is disposed here, because the teardown only disposes the
        // app's client.
        bob.msg.dispose();
    }

    @Test
    public void aPictureSentOutOfBandUploadsItsBlobsDirectly() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        signIn("alice");
        api().oob().setSmsParticipation(true);
        String[] toBob = { "bob" };
        assertEquals(MessagingStatus.Available, blocking(() -> api().oob().isMessagingAvailable("alice", toBob, true, null)));
        assertTrue(blocking(() -> api().oob().send("alice", toBob, SendUtils.createPicture(photo(0xff3366cc)), null, null)));

        LongdanClient alice = api().getLdClient();
        // Both conditions must hold: no job of the two upload types may remain in durableJob, and
        // the picture row must have reached messageStatus 2.
        await("the picture and its blobs to be sent", () -> noJobs(alice, "'direct-upload', 'msg-direct-overwrite'")
                && !alice.getDbHelper().getObjectsByQuery(OMObject.class, "type='picture' AND messageStatus=2").isEmpty());
        OMObject sent = alice.getDbHelper().getObjectsByQuery(OMObject.class, "type='picture'").get(0);
        // The thumbnail and full-size hashes each map to a local blob file, and that file's exact
        // bytes must be among the blobs the backend stored.
        for (byte[] hash : new byte[][] { sent.thumbnailHash, sent.fullsizeHash }) {
            byte[] bytes = Files.readAllBytes(alice.Blob.getStoragePathForBlobWithHash(hash).toPath());
            assertTrue(standIn.blobs.stored.values().stream().anyMatch(stored -> Arrays.equals(stored, bytes)));
        }
        bob.msg.dispose();
    }
}
