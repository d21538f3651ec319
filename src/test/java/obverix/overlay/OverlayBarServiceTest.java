package obverix.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import eldaro.Initializer;
import obverix.asynctasks.BitmapUtils;
import obverix.longdan.LongdanMessages;
import obverix.omlet.OmletGameSDK;
import obverix.omlet.overlaybar.ui.activity.MediaUploadActivity;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.UploadCompleteActivity;
import obverix.omlet.overlaybar.ui.activity.WatchVideoActivity;
import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlet.overlaybar.util.MediaUploadIntentService;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.StandInApiTest;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.activity.SharedFeedListActivity;

import omlet.game.sdk.R;

/**
 * The overlay bar on a game activity with the glshim stand-in recording, and the
 * screenshot it takes edited, uploaded as a post against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayBarServiceTest extends StandInApiTest {
    /**
     * Set only by startGame, so it stays null in tests that never start a game; pauseGame checks
     * for that before pausing.
     */
    Activity game;

    /** The process starts (the manifest's Initializer loads glshim) and a game activity resumes with the bar on. */
    View startGame() {
        // Creating the provider under this authority runs its onCreate before any activity exists,
        // as happens when a process starts.
        Robolectric.buildContentProvider(Initializer.class).create("omlet.game.sdk.eldaro.initializer");
        AppPrefs.setOverlayBarTutorialDone(app, true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game resumes first and the recording controls are enabled afterwards, on the same
        // activity that pauseGame later pauses.
        OmletGameSDK.onGameActivityResume(game);
        OmletGameSDK.setRecordingControlsEnabled(game, true);
        // The bar's windows are added through posted work, so the looper has to run before
        // window() can find them.
        idle();
        // Null if no window added over the game holds the button.
        return window(R.id.text_view_omplay_button);
    }

    @After
    public void pauseGame() {
        // Null when no upload is under way; otherwise the upload is discarded by its path, so a
        // later test starts with no current upload.
        MediaUploadIntentService.UploadState upload = MediaUploadIntentService.getCurrentUpload();
        if (upload != null) MediaUploadIntentService.discardUpload(upload.getPath());
        if (game != null) {
            OmletGameSDK.setRecordingControlsEnabled(game, false);
            OmletGameSDK.onGameActivityPause(game);
        }
    }

    /** The first window the bar added over the game that holds a view with this id. */
    View window(int id) {
        // The shadow lists every view added through the game's window manager; the first one that
        // contains the id is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (view.findViewById(id) != null) return view;
        }
        return null;
    }

    /**
     * Runs the main looper. Robolectric gives a receiver the pending result of each queued ordered
     * broadcast when it is sent, so a receiver with two queued (quick upload status changes)
     * finishes the later one twice; that one is dropped, as the next status follows.
     */
    static void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException e) {
            // Only this one message is swallowed; any other IllegalStateException is rethrown.
            if (!"Broadcast already finished".equals(e.getMessage())) throw e;
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event whose down time and event time are both now, with no meta state, sent straight
        // to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** A press and release within the click threshold, both events made first. */
    static void tap(View view) {
        // Both events get the same time, so the press lasts zero milliseconds, well inside the
        // click threshold.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle();
    }

    static String label(View bar) {
        // Tests compare this text with string resources, or with a formatted duration while
        // recording.
        return ((TextView) bar.findViewById(R.id.text_view_omplay_button)).getText().toString();
    }

    /**
     * Signs in and waits until the message cluster takes the account's calls (right after sign-in
     * the first calls may fail with "No account on this device", branch netfix mends that).
     */
    void signInWithSession(String name) throws Exception {
        String account = signIn(name);
        // await polls the check until it passes.
        await("a session on the account's cluster", () -> {
            try {
                // Ready once this call returns false; an exception thrown from it counts as not
                // ready yet, and the check is tried again.
                return !blocking(() -> api().getLdClient().Games.amIFollowing(account));
            } catch (Exception retried) {
                return false;
            }
        });
    }

    @Test
    public void theBarOnAGameActivityDraggedOntoTheCameraShortcutSwitchesToScreenshotsAndKeepsIt() throws Exception {
        View bar = startGame();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Before any choice is made, the bar offers video recording.
        assertEquals(app.getString(R.string.omp_button_record_video), label(bar));

        // A press held past the click threshold shows the shortcut bar; releasing on a shortcut picks it.
        touch(bar, MotionEvent.ACTION_DOWN, 5, 5);
        // The looper's clock is moved on and real time passes too, so a hold threshold measured by
        // either clock has passed by the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(450);
        // The shortcut sits in a window of its own, so it is found by window() first and then by
        // id within that window.
        View camera = window(R.id.shortcut_camera).findViewById(R.id.shortcut_camera);
        int[] at = new int[2];
        camera.getLocationOnScreen(at);
        // The release is sent to the bar itself, at the screen position of the camera shortcut's
        // centre.
        touch(bar, MotionEvent.ACTION_UP, at[0] + camera.getWidth() / 2f, at[1] + camera.getHeight() / 2f);
        assertEquals(app.getString(R.string.omp_button_screenshot), label(bar));

        OmletGameSDK.onGameActivityPause(game);
        // Pausing the game stores the chosen action under overlay_button_action, which a later
        // start reads back.
        assertEquals("SCREENSHOT", app.getSharedPreferences("overlay_bar_preferences", 0).getString("overlay_button_action", null));
    }

    @Test
    public void aScreenshotFromTheBarIsEditedAndUploadedAsAPostOfTheGame() throws Exception {
        signInWithSession("alice");
        // Stored before startGame, so the bar already offers screenshots and one tap takes one.
        app.getSharedPreferences("overlay_bar_preferences", 0).edit().putString("overlay_button_action", "SCREENSHOT").commit();
        View bar = startGame();
        tap(bar);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotEditActivity.class.getName(), edit.getComponent().getClassName());
        String path = edit.getStringExtra("extra_screenshot_path");
        // The screenshot file has to exist and hold data before the editor opens.
        assertTrue(new File(path).length() > 0);

        ScreenshotEditActivity editor = Robolectric.buildActivity(ScreenshotEditActivity.class, edit).setup().get();
        editor.findViewById(R.id.relative_layout_preview_bottom_bar).performClick();
        Intent upload = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaUploadActivity.class.getName(), upload.getComponent().getClassName());

        // The upload screen starts the upload service at once; the service runs it on its own thread.
        Robolectric.buildActivity(MediaUploadActivity.class, upload).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(path, service.getStringExtra("Path"));
        // Robolectric does not run started services by itself, so the command is delivered here by
        // hand.
        Robolectric.buildService(MediaUploadIntentService.class, service).create().get().onStartCommand(service, 0, 1);
        Intent complete = null;
        long end = System.currentTimeMillis() + 30_000;
        // Polls for up to 30 seconds, skipping any other started activity until
        // UploadCompleteActivity appears.
        while ((complete == null || !complete.getComponent().getClassName().equals(UploadCompleteActivity.class.getName()))
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
            complete = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the upload completed", complete);
        assertTrue(complete.getBooleanExtra("is_screenshot", false));

        // Takes the first of at most ten posts on the wall of this app's package, which must carry
        // the link shown on the complete screen.
        LongdanMessages.WallPost post = blocking(() -> api().getLdClient().Games.getGameWall(app.getPackageName(), null, null, 10)).wall.posts.get(0);
        assertEquals(complete.getStringExtra("share_link"), post.screenshotPost.shareLink);
    }

    @Test
    public void theUploadedPostsLinkIsSentToAChosenChat() throws Exception {
        signInWithSession("bob");
        Uri feed = blocking(() -> api().feeds().createFeed(OmletFeedApi.FeedKind.Chat));
        String link = "https://share.example/photo/post1";
        UploadCompleteActivity complete = Robolectric.buildActivity(UploadCompleteActivity.class,
                new Intent(app, UploadCompleteActivity.class).putExtra("share_link", link)).setup().get();
        assertEquals(link, ((TextView) complete.findViewById(R.id.share_link)).getText().toString());

        complete.findViewById(R.id.send_to_chat).performClick();
        Intent choose = shadowOf(complete).getNextStartedActivityForResult().intent;
        SharedFeedListActivity chooser = Robolectric.buildActivity(SharedFeedListActivity.class, choose).setup().get();
        // Picking the chat by its row id stands in for a tap in the chooser's list.
        chooser.onChatSelected(ContentUris.parseId(feed));
        // The chooser's result is handed back to the complete screen by hand, as a finished
        // activity would return it.
        shadowOf(complete).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // Selection arguments for the query below: the chat's row id and the shared link.
        String[] sent = { String.valueOf(ContentUris.parseId(feed)), link };
        await("the link sent to the chat and taken by the server", () -> {
            idle();
            // Exactly one matching row is required, so a missing send or a duplicate one fails the
            // wait.
            return DatabaseUtils.queryNumEntries(api().getLdClient().getDbHelper().getReadableDatabase(), OmletModel.Objects.TABLE,
                    "feedId=? AND type='rdl' AND webCallback=? AND messageStatus=2", sent) == 1;
        });
    }

    @Test
    public void aPostedVideoPlaysFromTheLinkTheServerResolvesForItsBlob() throws Exception {
        signInWithSession("carol");
        // Random bytes rather than a real video, because the test only compares bytes end to end.
        byte[] clip = randomBytes(4096);
        String blobLink = blocking(() -> api().blobs().uploadBlobWithProgress(file("clip.mp4", clip), IGNORE_PROGRESS, "video/mp4", null)).blobLinkString;
        WatchVideoActivity watch = Robolectric.buildActivity(WatchVideoActivity.class,
                new Intent(app, WatchVideoActivity.class).putExtra("BLOB_LINK", blobLink)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) watch.findViewById(R.id.video));
        // The link is resolved in the background; polling ends once the video view has a URI.
        await("the video link resolved", () -> {
            idle();
            return video.getVideoURIString() != null;
        });
        try (InputStream in = new URL(video.getVideoURIString()).openStream()) {
            // The bytes fetched from the resolved link must equal the uploaded ones.
            assertArrayEquals(clip, in.readAllBytes());
        }
    }

    @Test
    public void tooLittleFreeSpaceRefusesToRecord() throws Exception {
        // External storage is pointed at a directory under the cache that is never created, so the
        // bar finds too little free space.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "unmounted").toPath());
        View bar = startGame();
        tap(bar);
        assertEquals(app.getString(R.string.omp_overlayBarService_out_of_space), ShadowToast.getTextOfLatestToast());
        assertFalse(Initializer.isRecording());
        // After the refusal, nothing is recording and the label still offers video.
        assertEquals(app.getString(R.string.omp_button_record_video), label(bar));
    }

    @Test
    public void aShareLinkWhoseHostTheUriParserRejectsStillShowsTheCompleteScreen() throws Exception {
        // The URI parser takes no host name with an underscore, so the parsed host is null.
        String link = "https://share_cdn.example/photo/post1";
        // Building the activity must not throw even though the parsed host is null, and the full
        // link must still be shown.
        UploadCompleteActivity complete = Robolectric.buildActivity(UploadCompleteActivity.class,
                new Intent(app, UploadCompleteActivity.class).putExtra("share_link", link)).setup().get();
        assertEquals(link, ((TextView) complete.findViewById(R.id.share_link)).getText().toString());
    }

    @Test
    public void aRecordingStartedAfterAResumedOneWasCancelledCountsFromZero() throws Exception {
        View bar = startGame();
        tap(bar);
        // Lets the recorded length grow past zero before the game pauses.
        Thread.sleep(1500);
        // The game pauses and resumes while recording: the new bar goes on from the recorded length.
        OmletGameSDK.onGameActivityPause(game);
        OmletGameSDK.onGameActivityResume(game);
        idle();
        // The bar is looked up again after the resume.
        bar = window(R.id.text_view_omplay_button);
        // Hiding the controls cancels the recording; shown again, the bar records anew.
        OmletGameSDK.setRecordingControlsEnabled(game, false);
        idle();
        OmletGameSDK.setRecordingControlsEnabled(game, true);
        idle();
        tap(bar);
        Thread.sleep(200);
        idle();
        assertTrue(Initializer.isRecording());
        // The new recording's label must read a zero duration, not the length recorded before the
        // cancel.
        assertEquals(BitmapUtils.formatDuration(0L), label(bar));
    }
}
