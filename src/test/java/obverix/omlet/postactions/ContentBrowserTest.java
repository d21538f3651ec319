/*
 * Drives the content browser and the embedded video player in Robolectric against the test
 * backend, using sign-in, a second Device, blocking calls and await from the base test class.
 * Tests seed posts or follows, either as the signed-in user or from another device, then open
 * OmplayActivity for the GAME package, click through its pages and check both what they show and
 * what reached the server. Fetches finish on background threads, so each check goes through
 * waitFor, which keeps draining the main looper until a condition holds. The page, view, latest
 * and tapPost helpers all look things up in whichever fragment currently fills content_frame.
 */
package obverix.omlet.postactions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import obverix.longdan.LongdanMessages;
import obverix.longdan.LongdanMessages.GameTag;
import obverix.longdan.LongdanMessages.WallPost;
import obverix.omlet.OmletGameSDK;
import obverix.omlet.overlaybar.ui.activity.LoginOmletViaAccessTokenActivity;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.StandInApiTest;
import obverix.omlib.db.entity.OMNotification;
import obverix.p.feed.NotificationAdapter;

import omlet.game.sdk.R;

/** The content browser (OmplayActivity and its pages) and the embedded player against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentBrowserTest extends StandInApiTest {
    /**
     * Package id handed to the activity and used as the tag value of the posts made here, so the
     * latest page and the wall list this game's posts.
     */
    static final String GAME = "com.game";

    /**
     * Polls for up to 20 s. Each round first drains the main looper so posted UI work runs, then
     * checks the condition, so the condition is tested once more after the deadline passes before
     * the AssertionError. The 20 ms sleep lets background fetches move on.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Set by open and kept so that a test can drive the activity's lifecycle later.
     */
    ActivityController<OmplayActivity> controller;

    /**
     * setup runs the activity through create, start and resume, so its first page is in place when
     * this returns.
     */
    OmplayActivity open() {
        controller = Robolectric.buildActivity(OmplayActivity.class,
                new Intent(app, OmplayActivity.class).putExtra("extra_package_id", GAME)).setup();
        return controller.get();
    }

    static Fragment page(OmplayActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks only inside the current page's view, so callers wait for that page and its view before
     * using it. A page with no view yet makes this throw.
     */
    static <T extends View> T view(OmplayActivity activity, int id) {
        return page(activity).getView().findViewById(id);
    }

    static GameTag game() {
        GameTag game = new GameTag();
        game.tagType = GameTag.TagKind.GAME;
        game.tagValue = GAME;
        return game;
    }

    static LongdanMessages.PostVideoRequest video(String title) {
        LongdanMessages.PostVideoRequest post = new LongdanMessages.PostVideoRequest();
        post.title = title;
        post.tag = game();
        post.blobLink = "hosted://" + title;
        post.width = 480;
        post.height = 720;
        return post;
    }

    /**
     * Posts as the signed-in user and blocks until the server answers.
     */
    LongdanMessages.SendResult postVideo(String title) throws Exception {
        return blocking(() -> api().getLdClient().Games.postVideo(title, "", "hosted://" + title, null, game(), null, 480, 720, 3.0,
                new HashMap<>(), null, null));
    }

    List<WallPost> wall() throws Exception {
        // The game's wall as the server holds it, at most 20 posts, read to check what the UI
        // sent.
        return blocking(() -> api().getLdClient().Games.getGameWall(GAME, null, null, 20)).wall.posts;
    }

    /** The latest page once it shows n posts (a header and a footer row around them). */
    RecyclerView latest(OmplayActivity activity, int n) throws Exception {
        // The instanceof check runs first, so the cast and adapter lookup happen only once the
        // latest page is showing. The expected count is the n posts plus the header and footer
        // rows.
        waitFor(n + " posts", () -> page(activity) instanceof LatestVideosFragment
                && ((RecyclerView) view(activity, R.id.items_container)).getAdapter().getItemCount() == n + 2);
        return view(activity, R.id.items_container);
    }

    /**
     * Adapter row 0 is the header, so post p sits at row p + 1. The wait covers rows not yet
     * bound, and thumbnail picks whether the video or the screenshot view is clicked.
     */
    void tapPost(OmplayActivity activity, int position, int thumbnail) throws Exception {
        RecyclerView items = view(activity, R.id.items_container);
        waitFor("the post's row", () -> items.findViewHolderForAdapterPosition(position + 1) != null);
        items.findViewHolderForAdapterPosition(position + 1).itemView.findViewById(thumbnail).performClick();
    }

    void openVideoPage(OmplayActivity activity, int position) throws Exception {
        tapPost(activity, position, R.id.video);
        // Waiting for the view as well as the fragment lets view() look inside it right after.
        waitFor("the video's page", () -> page(activity) instanceof VideoDetailsFragment && page(activity).getView() != null);
    }

    /** The owner taps an edit area of the video's page and confirms this text in its dialog. */
    static void editInItsDialog(OmplayActivity activity, int area, String text) throws Exception {
        view(activity, area).performClick();
        AlertDialog edit = dialog();
        ((EditText) shadowOf(edit).getView()).setText(text);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static AlertDialog dialog() throws Exception {
        // Takes the newest dialog Robolectric has recorded.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void latestPageListsTheGamesPostsAndPagesOnScroll() throws Exception {
        signIn("alice");
        Device bob = blocking(() -> new Device("bob"));
        // 26 posts in all, one of them tagged with another game, leaving 25 for GAME, which is
        // more than one page of 20.
        for (int i = 0; i < 25; i++) bob.call(video("clip " + i));
        LongdanMessages.PostVideoRequest elsewhere = video("clip of another game");
        elsewhere.tag.tagValue = "com.other";
        bob.call(elsewhere);
        OmplayActivity activity = open();
        // The first fetch shows 20, and scrolling far past the end loads the rest. A count of 25
        // rather than 26 shows that the other game's clip is left out.
        latest(activity, 20).scrollBy(0, 100000);
        latest(activity, 25);
    }

    @Test
    public void eachPageOpensWithItsLayout() throws Exception {
        signIn("alice");
        postVideo("clip");
        blocking(() -> api().getLdClient().Games.postScreenshot("shot", "", "hosted://shot", null, game(), null, 480, 720,
                new HashMap<>(), null, null));
        OmplayActivity activity = open();
        // Bottom buttons 3, 4 and 5 open these pages in this order, and each wait also needs the
        // page's view.
        int[] buttons = { R.id.button3, R.id.button4, R.id.button5 };
        Class<?>[] pages = { FollowingFragment.class, ProfileFragment.class, NotificationListFragment.class };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Class<?> type = pages[i];
            waitFor(type.getSimpleName(), () -> type.isInstance(page(activity)) && page(activity).getView() != null);
        }
        for (OmplayActivity.OmplayPage sheet : new OmplayActivity.OmplayPage[] { OmplayActivity.OmplayPage.ADDFOLLOWUSER, OmplayActivity.OmplayPage.SHARE_PEOPLE }) {
            activity.openScreen(sheet);
            // A sheet counts as open once some page other than the notifications page has a view.
            // Back must then return to the notifications page.
            waitFor(sheet.name(), () -> page(activity).getView() != null && page(activity).getClass() != NotificationListFragment.class);
            activity.onBackPressed();
            assertTrue(page(activity) instanceof NotificationListFragment);
        }
        activity.findViewById(R.id.button1).performClick();
        // Two posts: the screenshot, posted last, is row 0 and the video is row 1.
        latest(activity, 2);
        tapPost(activity, 0, R.id.screenshot);
        waitFor("the screenshot's page", () -> page(activity) instanceof PostDetailFragment && page(activity).getView() != null);
        assertEquals("shot", ((TextView) view(activity, R.id.text_view_video_title)).getText().toString());
        activity.onBackPressed();
        openVideoPage(activity, 1);
        assertEquals("clip", ((TextView) view(activity, R.id.text_view_video_title)).getText().toString());
    }

    @Test
    public void aSignedOutTapOpensSignInAndThePageAfterIt() throws Exception {
        OmplayActivity activity = open();
        activity.findViewById(R.id.button3).performClick();
        // Signed out, the following tab starts the sign-in activity and the latest page stays.
        assertEquals(SigninActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page(activity) instanceof LatestVideosFragment);
        signIn("alice");
        // Resuming after sign-in carries the activity on to the page that was asked for.
        controller.pause().resume();
        waitFor("the following page", () -> page(activity) instanceof FollowingFragment);
    }

    @Test
    public void followingAUserAddsTheirPostsToFollowingAndTellsThem() throws Exception {
        String alice = signIn("alice");
        Device bob = blocking(() -> new Device("bob"));
        bob.call(video("bob's clip"));
        OmplayActivity activity = open();
        activity.findViewById(R.id.button3).performClick();
        activity.openScreen(OmplayActivity.OmplayPage.ADDFOLLOWUSER);
        waitFor("the add-follow page", () -> page(activity) instanceof AddFollowUserFragment);
        findByOmletId(activity, "bob", bob.account);
        view(activity, R.id.user_profile_image).performClick();
        waitFor("bob's profile", () -> page(activity) instanceof ProfileFragment && page(activity).getView() != null);
        // The profile opened is bob's, so the follow toggle below acts on him.
        assertEquals(bob.account, ((ProfileFragment) page(activity)).accountId);
        ((ProfileFragment) page(activity)).followToggle.performClick();

        activity.findViewById(R.id.button3).performClick();
        waitFor("bob's clip on the following page", () -> {
            // Each poll clicks the tab again, reopening the following page until it holds 3 rows:
            // bob's clip between the header and the footer.
            activity.findViewById(R.id.button3).performClick();
            RecyclerView items = view(activity, R.id.items_container);
            return page(activity) instanceof FollowingFragment && items.getAdapter().getItemCount() == 3;
        });

        LongdanMessages.FollowUserRequest follow = new LongdanMessages.FollowUserRequest();
        follow.alias = alice;
        follow.flag = true;
        // bob following alice must show up as a follower notification in the device's
        // notifications table before the list is opened.
        bob.call(follow);
        await("bob's follow on the device", () -> android.database.DatabaseUtils.queryNumEntries(
                api().getLdClient().getDbHelper().getReadableDatabase(), "notifications", "objType='notifyPostFollower'") == 1);
        activity.findViewById(R.id.button5).performClick();
        // Exactly one row, which is bob's follow.
        waitFor("bob's follow among the notifications",
                () -> ((ListView) view(activity, R.id.notification_listview)).getAdapter().getCount() == 1);
    }

    /** Searches the add-follow page for an Omlet ID until it has found that account. */
    static void findByOmletId(OmplayActivity activity, String omletId, String account) throws Exception {
        EditText id = view(activity, R.id.search_text);
        id.setText(omletId);
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search ends only when the page's userAccount equals the expected account. Any other
        // match, or none, keeps it waiting until the timeout.
        waitFor(omletId + "'s account", () -> account.equals(((AddFollowUserFragment) page(activity)).userAccount));
    }

    @Test
    public void theAddFollowButtonsFollowAndUnfollowTheUserFound() throws Exception {
        String alice = signIn("alice");
        Device bob = blocking(() -> new Device("bob"));
        OmplayActivity activity = open();
        activity.openScreen(OmplayActivity.OmplayPage.ADDFOLLOWUSER);
        waitFor("the add-follow page", () -> page(activity) instanceof AddFollowUserFragment);
        findByOmletId(activity, "bob", bob.account);
        // Following goes through the server, so alice must appear among bob's followers before the
        // cancel button is tried.
        view(activity, R.id.add_follow_btn).performClick();
        await("alice among bob's followers", () -> blocking(() -> api().getLdClient().Games.getFollowersForAccount(bob.account, null, 20))
                .accounts.stream().anyMatch(a -> alice.equals(a.account)));
        view(activity, R.id.cancel_follow_btn).performClick();
        // Checked from alice's side: after the cancel she follows nobody.
        await("alice no longer following", () -> blocking(() -> api().getLdClient().Games.getAccountsFollowed(alice, null, 20)).accounts.isEmpty());
    }

    @Test
    public void likingAPostUpdatesItsCount() throws Exception {
        signIn("alice");
        blocking(() -> new Device("bob")).call(video("bob's clip"));
        OmplayActivity activity = open();
        latest(activity, 1);
        openVideoPage(activity, 0);
        view(activity, R.id.like).performClick();
        // The count updates on the page first, and the server's like count is checked separately.
        waitFor("the count shown", () -> "1".equals(((TextView) view(activity, R.id.text_view_like_count)).getText().toString()));
        await("the like on the server", () -> wall().get(0).videoPost.likes == 1);
    }

    @Test
    public void theOwnerEditsTheTitleAndDeletesThePost() throws Exception {
        signIn("alice");
        postVideo("clip");
        OmplayActivity activity = open();
        latest(activity, 1);
        openVideoPage(activity, 0);
        // The spaces around the text are trimmed before it reaches the server, as the awaited
        // title shows.
        editInItsDialog(activity, R.id.edit_title_area, " a better title ");
        // Runs the dialog's follow-up work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        await("the new title on the server", () -> "a better title".equals(wall().get(0).videoPost.title));

        view(activity, R.id.more).performClick();
        ((VideoDetailsFragment) page(activity)).moreMenuView.findViewById(R.id.view_group_delete_post).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("the post gone from the server", () -> wall().isEmpty());
    }

    @Test
    public void theOwnersNewDescriptionIsShownWhenThePostIsOpenedAgain() throws Exception {
        signIn("alice");
        postVideo("clip");
        OmplayActivity activity = open();
        latest(activity, 1);
        openVideoPage(activity, 0);
        editInItsDialog(activity, R.id.edit_description_area, "a new description");
        activity.onBackPressed();
        // The page is opened again from the list and must show the saved description.
        openVideoPage(activity, 0);
        assertEquals("a new description", ((TextView) view(activity, R.id.text_view_video_description)).getText().toString());
    }

    @Test
    public void anUnknownIdInAddFollowShowsItsMessage() throws Exception {
        signIn("alice");
        OmplayActivity activity = open();
        activity.openScreen(OmplayActivity.OmplayPage.ADDFOLLOWUSER);
        waitFor("the add-follow page", () -> page(activity) instanceof AddFollowUserFragment);
        EditText id = view(activity, R.id.search_text);
        id.setText("nobody-here");
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An unknown ID ends in a toast, and no account is chosen.
        waitFor("the search's message", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.omp_no_such_user), ShadowToast.getTextOfLatestToast());
        assertNull(((AddFollowUserFragment) page(activity)).userAccount);
    }

    @Test
    public void theEmbeddedPlayerLoadsAPost() throws Exception {
        signIn("alice");
        String clip = blocking(() -> api().blobs().uploadBlobWithProgress(file("clip.mp4", randomBytes(1000)), IGNORE_PROGRESS, "video/mp4", null)).blobLinkString;
        LongdanMessages.UserRef post = blocking(() -> api().getLdClient().Games.postVideo("clip", "", clip, null, game(), null, 480, 720, 3.0,
                new HashMap<>(), null, null)).id;
        ByteBuffer packet = ByteBuffer.allocate(100);
        // Each part of the post id goes in as a 2-byte big-endian length followed by its bytes, in
        // the order alias, raw id, type. An alias of 5 bytes takes 7, and the 100-byte buffer must
        // hold all three parts.
        for (byte[] part : new byte[][] { post.alias.getBytes(StandardCharsets.UTF_8), post.id, post.type.getBytes(StandardCharsets.UTF_8) }) {
            packet.putShort((short) part.length).put(part);
        }
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Fragment player = OmletGameSDK.createEmbeddedVideoViewFragment(game);
        Bundle args = new Bundle();
        // Only the bytes written, up to position, are encoded, in URL-safe Base64.
        args.putString("extra_embedded_post_id", android.util.Base64.encodeToString(packet.array(), 0, packet.position(), android.util.Base64.URL_SAFE));
        player.setArguments(args);
        // commitNow attaches the fragment at once, so the wait below starts with it in place.
        game.getFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
        waitFor("the post's player", () -> ((EmbeddedVideoViewFragment) player).videoUrl != null);
        // The post resolved from the encoded id is the one made above.
        assertEquals("clip", ((EmbeddedVideoViewFragment) player).postInfo.videoPost.title);
    }

    @Test
    public void theSignedInUsersFollowingAndFollowersArePickedToShareWithAsChips() throws Exception {
        String alice = signIn("alice");
        Device bob = blocking(() -> new Device("bob"));
        Device carol = blocking(() -> new Device("carol"));
        LongdanMessages.FollowUserRequest follow = new LongdanMessages.FollowUserRequest();
        follow.alias = alice;
        follow.flag = true;
        bob.call(follow);
        // alice follows carol as a background job, so the follow is awaited on the server before
        // the page opens.
        api().getLdClient().Games.followUserAsJob(carol.account, true);
        await("alice following carol", () -> blocking(() -> api().getLdClient().Games.getAccountsFollowed(alice, null, 20)).accounts.size() == 1);
        OmplayActivity activity = open();
        activity.openScreen(OmplayActivity.OmplayPage.SHARE_PEOPLE);
        waitFor("the people to share with", () -> page(activity) instanceof ShareToPeopleFragment
                && ((ListView) view(activity, R.id.share_to_people_listview)).getAdapter().getCount() == 4);
        ListView people = view(activity, R.id.share_to_people_listview);
        assertEquals(carol.account, people.getAdapter().getItem(1));
        assertEquals(bob.account, people.getAdapter().getItem(3));
        // Builds the list's child views so that rows can be reached with getChildAt.
        shadowOf(people).populateItems();
        View select = people.getChildAt(1).findViewById(R.id.select_user_button);
        android.view.ViewGroup chips = view(activity, R.id.selected_user_container);

        // A tap on carol's row adds a chip and hides the search button, and a second tap removes
        // the chip and shows the button again.
        select.performClick();
        assertEquals(1, chips.getChildCount());
        assertEquals(carol.account, ((TextView) chips.getChildAt(0).findViewById(R.id.text_test)).getText().toString());
        assertEquals(View.GONE, view(activity, R.id.search_btn).getVisibility());
        select.performClick();
        assertEquals(0, chips.getChildCount());
        assertEquals(View.VISIBLE, view(activity, R.id.search_btn).getVisibility());
        EditText search = view(activity, R.id.search_text);
        search.setText(bob.account);
        // Searching narrows the list to bob, and the clear button restores all 4 rows.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(bob.account, ((ListView) view(activity, R.id.share_to_people_listview)).getAdapter().getItem(0));
        view(activity, R.id.cleantext_btn).performClick();
        assertEquals(4, ((ListView) view(activity, R.id.share_to_people_listview)).getAdapter().getCount());
    }

    @Test
    public void thePartnerSignInWithNoPartnerAccountAsksToLogInThereFirstAndCancels() throws Exception {
        LoginOmletViaAccessTokenActivity login = Robolectric.buildActivity(LoginOmletViaAccessTokenActivity.class).setup().get();
        // With no partner account, the sign-in finishes on its own as cancelled, and its last
        // toast asks the user to log in there first.
        waitFor("the partner sign-in to give up", login::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(login.getString(R.string.omp_login_baidu_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLatestPageStartedAgainAfterItsLastPageShowsEachPostOnce() throws Exception {
        signIn("alice");
        postVideo("clip");
        OmplayActivity activity = open();
        latest(activity, 1);
        // A full stop and restart once the one post is shown.
        controller.pause().stop().restart().start().resume();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until AsyncTask's shared pool has no running or queued work, so every fetch the
        // restart started has finished.
        waitFor("the fetches to settle", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Still 3 rows (header, the one post and footer), so the post was not added twice.
        assertEquals(3, ((RecyclerView) view(activity, R.id.items_container)).getAdapter().getItemCount());
    }

    @Test
    public void aNotificationFromFourUsersListsThreeNamesAndCountsTheRest() throws Exception {
        OmplayActivity activity = open();
        OMNotification notification = new OMNotification();
        notification.type = "notifyPostFollowerSummary";
        notification.serverTimestamp = 0L;
        // Four accounts as JSON, each with an "a" and an "n" field.
        notification.jsonAccountList = ("[{\"a\":\"a1\",\"n\":\"ann\"},{\"a\":\"a2\",\"n\":\"ben\"},"
                + "{\"a\":\"a3\",\"n\":\"cat\"},{\"a\":\"a4\",\"n\":\"dan\"}]").getBytes(StandardCharsets.UTF_8);
        // The row is built straight from the adapter, without the notifications page.
        View row = new NotificationAdapter(activity, Collections.singletonList(notification))
                .getView(0, null, new FrameLayout(activity));
        // The first three names are joined, and the one left over is counted: 4 - 3 = 1.
        assertEquals("ann, ben, cat " + app.getString(R.string.omp_notificationItemAdapter_and_other) + 1
                + app.getString(R.string.omp_notificationItemAdapter_people) + app.getString(R.string.omp_are_following_you),
                ((TextView) row.findViewById(R.id.message)).getText().toString());
    }
}
