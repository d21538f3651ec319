/*
 * Blob and sticker tests that run through OmlibApiManager against the server the StandInApiTest
 * base class provides. Pictures are uploaded, then fetched with getBlobForHash inside blocking,
 * and the bytes are compared with the originals. A copy whose stored bytes no longer match its
 * hash must fail with a NetworkException as the ExecutionException's cause, and must leave no
 * file. Other tests cover a busy answer on download, a default sticker pack landing in the local
 * database, and a picture message that a second account reads after the same device logs out and
 * changes hands.
 */
package obverix.omlib.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientStoreItemUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.db.entity.OMSticker;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.SendUtils;
import obverix.serialization.Json;

/** Blobs, sticker packs and picture messages through OmlibApiManager against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlobsTest extends StandInApiTest {
    @Test
    public void picturesUploadAndDownloadBackByteIdenticalAndACorruptedCopyFailsItsHashCheck() throws Exception {
        signIn("alice");
        // One picture fits a single upload; the other is sent in 5 MiB parts.
        for (byte[] picture : Arrays.asList(randomBytes(300_000), randomBytes(6 * 1024 * 1024 + 1000))) {
            // The larger picture is 6 * 1024 * 1024 + 1000 = 6,292,456 bytes. That is past 5 MiB
            // (5,242,880), so it goes up as one full part plus a second part of 1,049,576 bytes.
            byte[] hash = upload(picture);
            File downloaded = blocking(() -> api().blobs().getBlobForHash(hash, false, null));
            assertArrayEquals(picture, Files.readAllBytes(downloaded.toPath()));
        }

        byte[] hash = upload(randomBytes(1000));
        // The server's copy is keyed by the lowercase hex of the hash. Flipping the low bit of
        // byte 10 changes the content but not the key, so the download finds the blob but its
        // bytes no longer match the hash.
        standIn.blobs.stored.get(obverix.omlib.model.OmletModel.Blobs.bytesToHex(hash).toLowerCase())[10] ^= 1;
        try {
            blocking(() -> api().blobs().getBlobForHash(hash, false, null));
            fail("a corrupted blob was accepted");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NetworkException);
        }
        // After a rejected download, nothing may be left at the blob's storage path.
        assertFalse(api().getLdClient().Blob.getStoragePathForBlobWithHash(hash).exists());
    }

    @Test
    public void aDownloadAnsweredBusyWithoutABodyIsRetried() throws Exception {
        signIn("alice");
        byte[] picture = randomBytes(1000);
        byte[] hash = upload(picture);
        // One busy answer is queued for the next download. Getting the right bytes, with the
        // counter back at 0, shows that the busy answer was consumed and the download still
        // completed.
        standIn.blobs.busy = 1;
        File downloaded = blocking(() -> api().blobs().getBlobForHash(hash, false, null));
        assertArrayEquals(picture, Files.readAllBytes(downloaded.toPath()));
        assertEquals(0, standIn.blobs.busy);
    }

    @Test
    public void defaultStickerPackLoadsWithItsImages() throws Exception {
        signIn("alice");
        List<byte[]> images = Arrays.asList(randomBytes(2000), randomBytes(3000));
        LongdanMessages.ItemRef pack = standIn.blobs.publishStickerPack(ClientStoreItemUtils.STICKER_CREATOR,
                ClientStoreItemUtils.STICKER_HERO_EGG_ID, "Heroes", images);
        api().getLdClient().StoreItem.loadDefaultStickers();

        OMSQLiteHelper db = api().getLdClient().getDbHelper();
        // loadDefaultStickers does not store the pack before returning, so the test polls for the
        // OMSticker keyed by the JSON bytes of the pack's ItemRef.
        await("the sticker pack", () -> db.getObjectByKey(OMSticker.class, Json.toBytes(pack)) != null);
        OMSticker sticker = db.getObjectByKey(OMSticker.class, Json.toBytes(pack));
        assertTrue(sticker.chattable);
        LongdanMessages.StickerMessage content = Json.fromJson(sticker.json, LongdanMessages.StickerMessage.class);
        assertEquals("Heroes", content.settings.details.name);
        // Sticker images are kept encrypted and come back decrypted.
        byte[] secondImage = content.settings.details.images.get(1).fullHash;
        File file = blocking(() -> api().blobs().getBlobForHash(secondImage, true, null));
        assertArrayEquals(images.get(1), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pictureMessageReachesASecondAccountWithThePicture() throws Exception {
        // Bob's device is made first so his account exists when alice adds him to her feed.
        String bob = blocking(() -> new Device("bob")).account;
        signIn("alice");
        Uri feed = api().feeds().createFeed(OmletFeedApi.FeedKind.Chat);
        api().feeds().addAccountsToFeed(feed, bob);
        api().messaging().send(feed, SendUtils.createPicture(photo(0xff3366cc)));

        LongdanClient alice = api().getLdClient();
        // The picture counts as sent only once no 'upload' or 'msg-overwrite' job is left and the
        // query finds the picture at messageStatus 2.
        await("the picture and its blobs to be sent",
                () -> noJobs(alice, "'upload', 'msg-overwrite'")
                        && !alice.getDbHelper().getObjectsByQuery(OMObject.class, "type='picture' AND messageStatus=2").isEmpty());
        OMObject sent = alice.getDbHelper().getObjectsByQuery(OMObject.class, "type='picture'").get(0);
        // The bytes are read now because logging out deletes alice's blobs, as the check after
        // logout confirms.
        byte[] picture = Files.readAllBytes(alice.Blob.getStoragePathForBlobWithHash(sent.fullsizeHash).toPath());

        // The same device changes hands: alice logs out (her data and blobs are deleted), bob signs in.
        blocking(() -> {
            api().auth().logout();
            return null;
        });
        assertFalse(alice.Blob.getStoragePathForBlobWithHash(sent.fullsizeHash).exists());
        signIn("bob");
        OMSQLiteHelper db = api().getLdClient().getDbHelper();
        await("the picture at bob", () -> !db.getObjectsByQuery(OMObject.class, "type='picture'").isEmpty());
        OMObject received = db.getObjectsByQuery(OMObject.class, "type='picture'").get(0);
        // Bob's copy of the message must point to the same full-size blob hash as alice's.
        assertArrayEquals(sent.fullsizeHash, received.fullsizeHash);
        // Bob's chat opens the picture by its content URI, through OmlibContentProvider, as the picture viewer does.
        Uri uri = OmletModel.Blobs.uriForBlob(app, received.fullsizeHash);
        assertArrayEquals(picture, blocking(() -> {
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                return in.readAllBytes();
            }
        }));
    }
}
