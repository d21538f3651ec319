/*
 * Drives the SDK's public calls from the example game's activity under Robolectric and reads back
 * what ends up on screen. play() builds the game, the Initializer content provider is registered
 * only by tests that want recording, and shown() runs the main looper before collecting the texts
 * of every overlay window, so an empty string means nothing is drawn over the game. Helpers upload
 * blobs, post clips and set pictures from other devices through the message client. endGame()
 * resets the static flags of OmletGameSDK, ChatInGameController and Initializer, which outlive a
 * single test.
 */
package obverix.omlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cards.user.cardlib.CardLib;
import cardservice.CardService;
import eldaro.Initializer;
import example.GameActivity;
import obverix.longdan.LongdanMessages.BlobMetadata;
import obverix.longdan.LongdanMessages.BlobUploadTicketRequest;
import obverix.longdan.LongdanMessages.BlobUploadTicketResponse;
import obverix.longdan.LongdanMessages.PostVideoRequest;
import obverix.longdan.LongdanMessages.SendResult;
import obverix.longdan.LongdanMessages.SetProfilePictureRequest;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.LongdanMessages.VerifyBlobUploadRequest;
import obverix.longdan.LongdanMessages.UserRef;
import obverix.omlet.OmletGameSDK;
import obverix.omlet.chatingame.ChatInGameController;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.service.OmlibContentProvider;

import omlet.game.sdk.R;

/** OmletGameSDK's calls from the example game's activity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OmletGameSDKTest extends StandInApiTest {
    /**
     * The controller of the activity that play() built last; endGame() pauses, stops and destroys
     * it so no overlay carries over to the next test.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void startProviders() {
        // What Android does at the process start for the manifest's providers; the Initializer
        // is created by each test that wants recording.
        Robolectric.setupContentProvider(OmlibContentProvider.class, OmlibContentProvider.getAuthority(app));
    }

    /**
     * Undoes the static state that calls made during the test leave behind, so each test starts
     * with the SDK uninitialized and recording unavailable.
     */
    @After
    public void endGame() throws Exception {
        if (game != null) game.pause().stop().destroy();
        for (String flag : new String[] {"initialized", "checked", "recordingEnabled"}) set(OmletGameSDK.class, flag, false);
        set(OmletGameSDK.class, "pendingChatMessage", null);
        set(ChatInGameController.class, "publicChatUri", null);
        // The chat is put back to hidden with the shared empty overlay state.
        OmletGameSDK.sChatHidden = true;
        OmletGameSDK.sChatOverlayState = ChatInGameController.EMPTY_STATE;
        for (String list : new String[] {"backStackIds", "backStackArgs"}) {
            java.lang.reflect.Field field = ChatInGameController.EMPTY_STATE.getClass().getDeclaredField(list);
            field.setAccessible(true);
            ((List<?>) field.get(ChatInGameController.EMPTY_STATE)).clear();
        }
        // Chained assignment clears all three availability flags that the Initializer sets.
        Initializer.GL_VIDEO_RECORDING_AVAILABLE = Initializer.GL_SCREENSHOT_RECORDING_AVAILABLE = Initializer.AUTO_CARD = false;
        Initializer.mContext = null;
    }

    /**
     * Registering the provider runs Initializer's onCreate under the package's own authority,
     * which is what sets the recording flags; tests that skip this run with recording unavailable.
     */
    private void startInitializer() {
        Robolectric.setupContentProvider(Initializer.class, app.getPackageName() + ".eldaro.initializer");
    }

    /**
     * setup() takes the activity through create, start and resume, so onResume hooks have run when
     * it returns.
     */
    private GameActivity play() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    /** The texts of the visible windows the SDK put over the game, after the main looper ran for a while. */
    private String shown(Activity activity) throws Exception {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Only windows added through the window manager are read, and the activity's own decor
        // view is skipped so the game's own texts never show up in the result.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (window != activity.getWindow().getDecorView()) texts(window, texts);
        }
        return texts.toString();
    }

    /**
     * Depth-first, with each TextView's text wrapped in brackets, e.g. "[Record video][Chat]"; an
     * invisible view is skipped together with all its children.
     */
    private static void texts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append('[').append(((TextView) view).getText()).append(']');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * The automatic meta-data flag must be set before the Initializer starts, because the flags
     * are checked right after startInitializer().
     */
    @Test
    public void initializerFlagsRecordingAndAttachesTheBarToEveryGameActivityInAutomaticMode() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("glreclib.automatic", true);
        startInitializer();
        assertTrue(Initializer.GL_VIDEO_RECORDING_AVAILABLE && Initializer.GL_SCREENSHOT_RECORDING_AVAILABLE);
        // A game activity that calls nothing itself.
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        String shown = shown(plain.get());
        // The bar is expected to end with the chat button, after the record button.
        assertTrue(shown, shown.contains("[Record video]") && shown.endsWith("[Chat]"));
        plain.pause();
        // Pausing the plain activity must remove the bar entirely.
        assertEquals("", shown(plain.get()));
        plain.stop().destroy();
    }

    @Test
    public void videoIsRefusedOnAListedDeviceAndScreenshotsStay() {
        // The model is set before the Initializer runs; with this model video recording is
        // expected to be off while screenshots stay available.
        ShadowBuild.setModel("ALE-L02");
        startInitializer();
        assertFalse(Initializer.GL_VIDEO_RECORDING_AVAILABLE);
        assertTrue(Initializer.GL_SCREENSHOT_RECORDING_AVAILABLE);
    }

    @Test
    public void resumeAttachesOneBarAndPauseRemovesIt() throws Exception {
        startInitializer();
        GameActivity activity = play();
        OmletGameSDK.setRecordingControlsEnabled(activity, true);
        // Exactly one bar after enabling the controls, and again after a pause and resume cycle,
        // so resuming must not stack a second bar.
        assertOneBar(shown(activity));
        game.pause();
        assertEquals("", shown(activity));
        game.resume();
        assertOneBar(shown(activity));
    }

    private static void assertOneBar(String shown) {
        // The text must start the output, and searching again from index 1 must not find a second
        // copy.
        assertTrue(shown, shown.startsWith("[Record video]") && shown.indexOf("[Record video]", 1) == -1);
    }

    @Test
    public void controlsStayOffWithoutRecordingAndTheMainChatOpensAndCloses() throws Exception {
        // Without startInitializer() recording is unavailable, so enabling the controls shows a
        // toast and leaves them off.
        GameActivity activity = play();
        OmletGameSDK.setRecordingControlsEnabled(activity, true);
        assertEquals(app.getString(R.string.omp_omletGameSDK_recording_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(OmletGameSDK.areRecordingControlsEnabled(activity));
        assertEquals("", shown(activity));

        OmletGameSDK.showMainChat(activity);
        // The main chat opens even though recording is off.
        assertTrue(shown(activity), shown(activity).endsWith("[Public chat]"));
        OmletGameSDK.setGameChatOverlayEnabled(activity, false);
        assertEquals("", shown(activity));
    }

    @Test
    public void showProfileOpensAKnownUserAndToastsAnUnknownOne() throws Exception {
        blocking(() -> new Device("bob"));
        GameActivity activity = play();
        // A known Omlet ID opens that user's profile over the game; an unknown one only raises a
        // toast.
        OmletGameSDK.showProfile(activity, RawIdentity.create("bob", RawIdentity.IdentityType.OmletId));
        assertTrue(shown(activity), shown(activity).contains("[bob's profile]"));
        OmletGameSDK.showProfile(activity, RawIdentity.create("nobody", RawIdentity.IdentityType.OmletId));
        // Called only to let the failed lookup finish and post its toast before it is read.
        shown(activity);
        assertEquals(app.getString(R.string.omp_no_such_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileAskedForBeforeTheGameResumesOpensWhenItDoes() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        // Asked for with the application context before any activity exists; the assertion expects
        // the profile to open once the game is set up.
        OmletGameSDK.showProfile(app, RawIdentity.create(bob.account, RawIdentity.IdentityType.Longdan));
        GameActivity activity = play();
        assertTrue(shown(activity), shown(activity).contains("[bob's profile]"));
    }

    @Test
    public void gameContentOpensInANewTask() throws Exception {
        GameActivity activity = play();
        // The content activity is expected to be started in a new task, so the flag is checked on
        // the recorded intent.
        OmletGameSDK.launchGameContentActivity(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OmplayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Setting the started activity up and tearing it down checks that it can run with this
        // intent.
        Robolectric.buildActivity(OmplayActivity.class, started).setup().pause().stop().destroy();
    }

    @Test
    public void theEmbeddedVideoShowsItsPostAndAnUnknownPostIsAnError() throws Exception {
        UserRef post = postClip(blocking(() -> new Device("bob")), "Boss fight");
        GameActivity activity = play();
        // The embedded fragment shows the post's title when its id is known.
        assertTrue(embed(activity, post).contains("[Boss fight]"));
        // Sixteen random bytes replace the id, which makes the post unknown so loading it fails
        // with a toast.
        post.id = randomBytes(16);
        embed(activity, post);
        assertEquals(app.getString(R.string.omp_videoDetailsFragment_error_loading_video), ShadowToast.getTextOfLatestToast());
    }

    /** A clip posted from another device. */
    private UserRef postClip(Device device, String title) throws Exception {
        // Uploads the clip bytes first, then posts with the verified blob link and returns the id
        // the server gives the post.
        PostVideoRequest post = new PostVideoRequest();
        post.title = title;
        post.blobLink = upload(device, randomBytes(4000), "video/mp4");
        return blocking(() -> device.msg.callSynchronous(post, SendResult.class).id);
    }

    /** Uploads from another device (ticket, the bytes, the verified link) and gives the blob link. */
    private String upload(Device device, byte[] bytes, String type) throws Exception {
        // The ticket carries the MD5 hash, size and MIME type of the bytes; the PUT must send the
        // same bytes or verification would not match.
        BlobUploadTicketRequest ticketRequest = new BlobUploadTicketRequest();
        ticketRequest.metadata = new BlobMetadata();
        ticketRequest.metadata.hash = MessageDigest.getInstance("MD5").digest(bytes);
        ticketRequest.metadata.size = bytes.length;
        ticketRequest.metadata.mimeType = type;
        return blocking(() -> {
            VerifyBlobUploadRequest verify = new VerifyBlobUploadRequest();
            verify.ticket = device.msg.callSynchronous(ticketRequest, BlobUploadTicketResponse.class).ticket;
            HttpURLConnection put = (HttpURLConnection) new URL(verify.ticket.uploadUrl).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write(bytes);
            // The upload URL must answer 200 before the verify call returns the blob link.
            assertEquals(200, put.getResponseCode());
            return (String) device.msg.callSynchronous(verify, ValueResponse.class).value;
        });
    }

    @Test
    public void theSignedInUsersIdNameAndPictureGoToTheGamerCard() throws Exception {
        // The manifest meta-data holds the API key and secret that the card service is started
        // with.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        CardService service = CardService.start(meta.getString("omlet.apikey"), meta.getString("omlet.secret"));
        // Dana set her picture on another device.
        Device other = blocking(() -> new Device("dana"));
        byte[] picture = randomBytes(3000);
        SetProfilePictureRequest setPicture = new SetProfilePictureRequest();
        setPicture.blobLink = upload(other, picture, "image/jpeg");
        // The picture is set from the other device before this device signs in, so it has to come
        // from the server.
        other.call(setPicture);

        // Turns on the automatic gamer card; like the recording flags, it is read when the
        // Initializer starts.
        meta.putBoolean("glreclib.automatic.card", true);
        startInitializer();
        signIn("dana");
        // CardLib syncs 10 s after a change, and again 10 s after one made while it synced.
        long end = System.currentTimeMillis() + 60_000;
        // Waits up to 60 s until the card exists, carries a picture entry "p", and CardLib reports
        // no pending sync.
        while (service.card("dana") == null || !service.card("dana").has("p") || CardLib.isSyncRequired(app)) {
            assertTrue("timed out waiting for the card to sync", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertEquals("dana", service.card("dana").getString("n"));
        // The card service keeps the picture under its MD5: the bytes Dana set.
        assertEquals(new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(picture)).toString(16),
                service.card("dana").getString("p").replaceFirst("^0+", ""));
    }

    /** Shows the post in the game's screen
    /** Shows the post in the game's screen as the game does: the fragment with the post's id. */
    private String embed(GameActivity activity, UserRef post) throws Exception {
        // Each part is written as a two-byte length followed by its bytes, so a 3-character alias
        // becomes 00 03 and the three bytes; the 256-byte buffer bounds the total, and only the
        // written prefix is Base64url-encoded.
        ByteBuffer id = ByteBuffer.allocate(256);
        for (byte[] part : new byte[][] {post.alias.getBytes(), post.id, post.type.getBytes()}) id.putShort((short) part.length).put(part);
        Bundle args = new Bundle();
        args.putString(OmletGameSDK.EXTRA_EMBEDDED_POST_ID, Base64.getUrlEncoder().encodeToString(Arrays.copyOf(id.array(), id.position())));
        android.app.Fragment fragment = OmletGameSDK.createEmbeddedVideoViewFragment(activity);
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists when it is read after
        // shown() has run.
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shown(activity);
        StringBuilder texts = new StringBuilder();
        // Only the fragment's own view is read, not the overlay windows.
        texts(fragment.getView(), texts);
        return texts.toString();
    }
}
