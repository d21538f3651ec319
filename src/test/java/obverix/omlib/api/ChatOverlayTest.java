/*
 * UI tests of the in-game chat overlay, ChatInGameController, hosted on a plain Activity on a tall
 * screen. startGame makes bob's device and signs alice in. It waits until her socket has a session
 * while an account is known, then builds the controller and waits for the chat button window.
 * Overlay views are found through the list of views ShadowWindowManagerImpl holds. Helpers search
 * that list by id or by exact visible text, and idleUntil pumps the main looper between polls. Bob
 * acts only through direct calls on his own message client, and results are checked on alice's
 * screens, in her local database, or in what bob reads back from the server. pauseGame resets
 * static state so that no test sees the previous one's windows, public chat URI or back stack.
 */
package obverix.omlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import obverix.longdan.LongdanMessages;
import obverix.omlet.chatingame.ChatInGameController;
import obverix.omlet.chatingame.MediaShareActivity;
import obverix.omlib.client.ClientStoreItemUtils;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.ui.view.ImageFlowView;
import obverix.omlib.ui.activity.SharedFeedListActivity;

import omlet.game.sdk.R;

/**
 * The in-game chat overlay in a game activity, hosted as OmletGameSDK.onGameActivityResume hosts
 * it, against the backend stand-in; bob is a second account on his own device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ChatOverlayTest extends StandInApiTest {
    /**
     * The bare activity whose window manager receives every overlay window.
     */
    Activity game;
    ChatInGameController chat;
    /**
     * Bob's separate device, with its own account and message client.
     */
    Device bob;
    /**
     * Alice's account, as returned by signIn, used when bob adds her to his chats.
     */
    String alice;

    /** Bob's device, alice signed in here, and the game resumed with the chat shown. */
    void startGame() throws Exception {
        bob = blocking(() -> new Device("bob"));
        obverix.omlib.client.LongdanClient client = api().getLdClient();
        // A one-element array lets the anonymous listener set the flag. The |= keeps it true once
        // any session has been established while an account was known.
        boolean[] session = new boolean[1];
        client.msgClient().addSessionListener(new obverix.longdan.net.WsRpcConnectionHandler.SessionListener() {
            public void onSessionEstablished(obverix.longdan.net.WsRpcConnectionHandler handler) { session[0] |= client.Auth.getAccount() != null; }
            public void onSessionDisconnected(obverix.longdan.net.WsRpcConnectionHandler handler) { }
        });
        // The listener is added before signIn so a session made during sign-in is not missed.
        alice = signIn("alice");
        // A call reconnects the socket if the move to the account's cluster failed on the way.
        await("a session on alice's cluster", () -> {
            try {
                // The lookup is only sent while no session has been seen. A failed call's
                // ExecutionException is swallowed so await simply polls again.
                if (!session[0]) blocking(() -> api().identity().lookupProfile(alice));
            } catch (java.util.concurrent.ExecutionException retried) {
            }
            return session[0];
        });
        game = Robolectric.buildActivity(Activity.class).setup().get();
        chat = new ChatInGameController(game, 2);
        // Starting from EMPTY_STATE gives every test the same opening screen. Because the state's
        // back-stack lists are adopted, pauseGame has to clear them.
        chat.restoreState(ChatInGameController.EMPTY_STATE);
        idleUntil("the chat button", () -> window(R.id.text_view_omplay_button_counter) != null);
    }

    @After
    public void pauseGame() throws Exception {
        // chat is null when startGame failed before building the controller.
        if (chat != null) chat.destroy();
        // The fading windows go, and no window of this test is left for the next.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Clearing the shadow's window list keeps window() from finding views left by an earlier
        // test.
        ShadowWindowManagerImpl.reset();
        if (bob != null) bob.msg.dispose();
        set(ChatInGameController.class, "publicChatUri", null);
        // restoreState adopts the state's back stack, so the shared empty one is emptied again.
        for (String stack : new String[] { "backStackIds", "backStackArgs" }) {
            // The stacks are looked up by field name through reflection. If either field is
            // renamed, getDeclaredField throws NoSuchFieldException and every test's teardown
            // fails.
            java.lang.reflect.Field field = ChatInGameController.EMPTY_STATE.getClass().getDeclaredField(stack);
            field.setAccessible(true);
            ((List<?>) field.get(ChatInGameController.EMPTY_STATE)).clear();
        }
    }

    List<View> windows() {
        // These are the views the overlay added to the game's window manager, one root view per
        // overlay window.
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(WindowManager.class))).getViews();
    }

    /** The overlay window holding a view of this id. */
    View window(int id) {
        // The search returns the first window that contains the id, or null, so callers can poll
        // until a screen appears or disappears.
        for (View w : windows()) if (w.findViewById(id) != null) return w;
        return null;
    }

    <T extends View> T view(int id) {
        View w = window(id);
        // A missing window gives null instead of an exception, which lets idleUntil conditions be
        // checked before the screen exists.
        return w == null ? null : w.findViewById(id);
    }

    /** A shown text view in the overlay windows with exactly this text. */
    TextView text(String text) {
        for (View w : windows()) {
            TextView found = text(w, text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView text(View v, String text) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Text inside a hidden
        // container is therefore not found, even if the text view itself is VISIBLE.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The match is exact on getText().toString(). For example, "bob" does not match "bob (2)".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text where a listener takes it: the text or the row holding it. */
    void tap(String text) {
        // The text must be shown: a null from text(text) makes tap(View) throw a
        // NullPointerException.
        tap(text(text));
    }

    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    void idleUntil(String what, Callable<Boolean> done) throws Exception {
        await(what, () -> {
            // Idling before each check lets posted UI work and callbacks run between polls.
            shadowOf(Looper.getMainLooper()).idle();
            return done.call();
        });
    }

    LongdanMessages.TypedId newId(String type) {
        LongdanMessages.TypedId id = new LongdanMessages.TypedId();
        id.type = type;
        id.id = randomBytes(32);
        return id;
    }

    static byte[] textBody(String text) {
        // The text goes into the JSON unescaped, so it must not contain quotes or backslashes. For
        // example, "ping" becomes {"text":"ping"}.
        return ("{\"text\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** Bob's new chat with alice, named. */
    LongdanMessages.SecureBlob bobsChat(String name) throws Exception {
        // Bob owns the new feed. Create, name and add-member are sent in that order, since naming
        // and adding need the feed to exist.
        LongdanMessages.SecureBlob feed = new LongdanMessages.SecureBlob();
        feed.account = bob.account;
        feed.id = randomBytes(32);
        LongdanMessages.CreateFeedRequest create = new LongdanMessages.CreateFeedRequest();
        create.feed = feed;
        bob.call(create);
        LongdanMessages.SetFeedNameRequest setName = new LongdanMessages.SetFeedNameRequest();
        setName.feed = feed;
        setName.name = name;
        bob.call(setName);
        LongdanMessages.AddMemberRequest add = new LongdanMessages.AddMemberRequest();
        add.feed = feed;
        // Adding alice is what makes the chat reach her device.
        add.account = alice;
        bob.call(add);
        return feed;
    }

    void bobSays(LongdanMessages.SecureBlob feed, String text) throws Exception {
        LongdanMessages.OverwriteRequest message = new LongdanMessages.OverwriteRequest();
        message.feed = feed;
        message.messageId = newId("text");
        // The message gets a new random text id each time, so two calls add two messages instead
        // of overwriting one.
        message.body = textBody(text);
        bob.call(message);
    }

    /** Bob joins public channel n of the game chat and says something there. */
    void bobSaysInPublicChannel(int channel, String text) throws Exception {
        LongdanMessages.GetPublicChatRequest get = new LongdanMessages.GetPublicChatRequest();
        get.context = "PublicChatChannel";
        // The channel number is sent in capacity, so a call with channel 3 asks for public channel
        // 3.
        get.capacity = channel;
        // The server answers with that channel's feed. Bob joins it under the name "bob" before
        // posting, in the order these calls are made.
        LongdanMessages.SecureBlob feed = blocking(() -> bob.msg.callSynchronous(get, LongdanMessages.GetPublicChatResponse.class)).feed;
        LongdanMessages.JoinPublicChatRequest join = new LongdanMessages.JoinPublicChatRequest();
        join.feed = feed;
        join.displayName = "bob";
        bob.call(join);
        LongdanMessages.PublicOverwriteRequest message = new LongdanMessages.PublicOverwriteRequest();
        message.feed = feed;
        message.messageId = newId("text");
        message.body = textBody(text);
        bob.call(message);
    }

    /** The messages bob's device reads from the server in this feed. */
    List<LongdanMessages.Envelope> bobReads(LongdanMessages.SecureBlob feed) throws Exception {
        LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
        request.feed = feed;
        // The read goes through bob's own client, so it shows what the server holds, not what
        // alice's local database holds.
        return blocking(() -> bob.msg.callSynchronous(request, LongdanMessages.LDMessagesResponse.class)).messages;
    }

    /** Their types among text and sticker. */
    List<String> textsAndStickers(List<LongdanMessages.Envelope> messages) {
        List<String> types = new ArrayList<>();
        for (LongdanMessages.Envelope message : messages) {
            // Other message types are dropped. For example, envelopes typed text, something else
            // and sticker give [text, sticker].
            if (Arrays.asList("text", "sticker").contains(message.typedId.type)) types.add(message.typedId.type);
        }
        return types;
    }

    void openChatWindow() throws Exception {
        // Tapping the chat button opens the chat window, which is ready once a window holds
        // message_list.
        window(R.id.text_view_omplay_button).performClick();
        idleUntil("the chat window", () -> window(R.id.message_list) != null);
    }

    /** Opens bob's chat from its tab in the chat window. */
    void openTab(String name) throws Exception {
        idleUntil("the tab of " + name, () -> text(name) != null);
        tap(name);
        // The chat counts as open once the window's title shows this name.
        idleUntil("the chat " + name, () -> name.equals(this.<TextView>view(R.id.text_title).getText().toString()));
    }

    /** The game starts, bob's chat "Raid" with his "ping" reaches alice, and she opens it in the chat window. */
    LongdanMessages.SecureBlob openBobsChat() throws Exception {
        startGame();
        LongdanMessages.SecureBlob feed = bobsChat("Raid");
        bobSays(feed, "ping");
        openChatWindow();
        openTab("Raid");
        return feed;
    }

    OMFeed localFeed(LongdanMessages.SecureBlob feed) {
        // The result is null until alice's client has stored bob's feed, and null again after she
        // leaves it.
        return api().getLdClient().getDbHelper().getObjectByKey(OMFeed.class, feed);
    }

    @Test
    public void anIncomingMessageCountsOnTheChatButtonAndSlidesIn() throws Exception {
        startGame();
        LongdanMessages.SecureBlob feed = bobsChat("Raid");
        bobSays(feed, "ping");

        // The counter must read "1" for bob's single message and be VISIBLE, since both are set
        // separately.
        idleUntil("the unread count", () -> "1".equals(this.<TextView>view(R.id.text_view_omplay_button_counter).getText().toString())
                && view(R.id.text_view_omplay_button_counter).getVisibility() == View.VISIBLE);
        idleUntil("the slide-in notification", () -> window(R.id.sent_text) != null
                && "ping".equals(this.<TextView>view(R.id.sent_text).getText().toString()));
        // The slide-in names the chat the message came from.
        assertEquals("Raid", this.<TextView>view(R.id.feed_name).getText().toString());
    }

    @Test
    public void theChatWindowJoinsThePublicChannelShowsItsHistoryAndRejoinsAnotherPickedChannel() throws Exception {
        startGame();
        // Channels 1 and 3 each get one message, so the history shown tells which channel alice is
        // in.
        bobSaysInPublicChannel(1, "hello from one");
        bobSaysInPublicChannel(3, "hello from three");

        openChatWindow();
        idleUntil("channel 1's history", () -> text("hello from one") != null);
        // Bob and alice have joined.
        idleUntil("the member count", () -> "2".equals(this.<TextView>view(R.id.text_channel_people).getText().toString()));

        view(R.id.view_group_select_channel).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // List positions are zero-based, so position 2 is the third entry. Going by the name
        // checked afterwards, that entry is channel 3.
        picker.getListView().setItemChecked(2, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("channel 3's history", () -> text("hello from three") != null);
        assertEquals(game.getString(R.string.omp_channel, 3), this.<TextView>view(R.id.text_channel_name).getText().toString());
    }

    @Test
    public void aTextAndAStickerSentFromTheChatWindowReachTheOtherAccountAndAnEmptyTextIsNotSent() throws Exception {
        // The pack is published before the chat opens so the sticker list has its two stickers to
        // show.
        standIn.blobs.publishStickerPack(ClientStoreItemUtils.STICKER_CREATOR, ClientStoreItemUtils.STICKER_HERO_EGG_ID,
                "Heroes", Arrays.asList(randomBytes(2000), randomBytes(3000)));
        LongdanMessages.SecureBlob feed = openBobsChat();

        // This first click happens with the field still empty. The expected count of 3 (bob's
        // "ping", "pong" and the sticker) requires it to send nothing.
        view(R.id.btn_send).performClick();
        this.<EditText>view(R.id.text_to_send).setText("pong");
        view(R.id.btn_send).performClick();
        view(R.id.btn_sticker).performClick();
        idleUntil("the stickers", () -> window(R.id.sticker_list) != null
                && this.<ViewGroup>view(R.id.sticker_list).getChildCount() == 2);
        // Child 1 picks the second of the two stickers.
        this.<ViewGroup>view(R.id.sticker_list).getChildAt(1).performClick();

        idleUntil("the text and the sticker at bob", () -> textsAndStickers(bobReads(feed)).size() == 3);
        // The server must hold them in this order: bob's text, alice's text, then the sticker.
        assertEquals(Arrays.asList("text", "text", "sticker"), textsAndStickers(bobReads(feed)));
    }

    @Test
    public void aNamedPrivateChatCreatedFromTheChatWindowOpensThere() throws Exception {
        startGame();
        openChatWindow();
        // The test waits for the public chat's channel selector, so the create button is pressed
        // on a settled screen.
        idleUntil("the public chat", () -> view(R.id.view_group_select_channel).getVisibility() == View.VISIBLE);

        view(R.id.image_button_create_chat).performClick();
        idleUntil("the new chat screen", () -> window(R.id.edit_text_chat_name) != null);
        this.<EditText>view(R.id.edit_text_chat_name).setText("Squad");
        view(R.id.text_done).performClick();

        idleUntil("the chat named on the server", () -> {
            // The condition requires exactly one feed with a null kind, which is the new chat. The
            // test also requires the new-chat screen to have closed.
            List<OMFeed> chats = api().getLdClient().getDbHelper().getObjectsByQuery(OMFeed.class, "kind IS NULL");
            if (window(R.id.edit_text_chat_name) != null || chats.size() != 1) return false;
            LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
            request.feed = chats.get(0).getLdFeed();
            for (LongdanMessages.Envelope message : blocking(() -> api().getLdClient().msgClient().callSynchronous(request,
                    LongdanMessages.LDMessagesResponse.class)).messages) {
                // The name only counts once a message on the server carries it, not just the local
                // feed.
                if (new String(message.body, StandardCharsets.UTF_8).contains("Squad")) return true;
            }
            return false;
        });
    }

    @Test
    public void aSharedTextGoesToTheChatPickedForItAndTheFirstItemIsThePublicChat() throws Exception {
        startGame();
        LongdanMessages.SecureBlob feed = bobsChat("Raid");
        bobSays(feed, "ping");
        openChatWindow();
        // The public chat URI must be known as well, since the chooser lists the public chat as
        // its first item.
        idleUntil("the chat at alice and the public chat", () -> localFeed(feed) != null && ChatInGameController.getPublicChatUri() != null);

        MediaShareActivity share = Robolectric.buildActivity(MediaShareActivity.class,
                new Intent("SEND_TO_CHAT").putExtra("EXTRA_SHARE_TEXT", "gg")).setup().get();
        // MediaShareActivity asks for a chat by starting the chooser for a result. That intent is
        // built into a real chooser activity here, and the chooser's result is handed back by
        // hand.
        Intent choose = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(R.string.public_chat, choose.getIntExtra("EXTRA_FIRST_ITEM_RESOURCE", 0));
        SharedFeedListActivity chooser = Robolectric.buildActivity(SharedFeedListActivity.class, choose).setup().get();
        chooser.onChatSelected(localFeed(feed).id);
        shadowOf(share).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idleUntil("the shared text at bob", () -> {
            for (LongdanMessages.Envelope message : bobReads(feed)) {
                // The condition passes only when the shared text reached bob's feed and the share
                // activity is finishing.
                if (new String(message.body, StandardCharsets.UTF_8).contains("gg")) return share.isFinishing();
            }
            return false;
        });
    }

    /** Starts the game and opens the add-friends screen from the contact list; returns its ID field. */
    private EditText openAddFriends() throws Exception {
        startGame();
        // The contact list is opened straight from the controller; it holds the add-friend button.
        chat.openFeedList();
        idleUntil("the contact list", () -> window(R.id.contact_list) != null);
        view(R.id.image_button_addfriend).performClick();
        idleUntil("the add-friends screen", () -> window(R.id.edit_text_contact) != null);
        return view(R.id.edit_text_contact);
    }

    @Test
    public void aFriendFoundByIdIsAddedAndListedInTheContacts() throws Exception {
        EditText id = openAddFriends();
        id.setText("bob");
        // The search action on the ID field triggers the lookup.
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("bob's card", () -> window(R.id.button_add) != null && view(R.id.button_add).isShown());
        view(R.id.button_add).performClick();
        // Adding succeeds when the omp_contact_added toast appears.
        idleUntil("bob added", () -> game.getString(R.string.omp_contact_added).equals(ShadowToast.getTextOfLatestToast()));

        view(R.id.image_button_back).performClick();
        // Back on the contact list, bob is listed by his visible name.
        idleUntil("bob in the contacts", () -> window(R.id.contact_list) != null && text("bob") != null);
    }

    @Test
    public void aMinimizedChatBecomesABubbleThatALongPressCloses() throws Exception {
        openBobsChat();

        view(R.id.image_button_minimize).performClick();
        // Minimizing replaces the chat window with a bubble, so message_list must be gone.
        idleUntil("the bubble", () -> window(R.id.feed_bubble_image) != null && window(R.id.message_list) == null);
        // A long press closes the bubble and brings back the chat button.
        window(R.id.feed_bubble_image).performLongClick();
        idleUntil("the chat button", () -> window(R.id.feed_bubble_image) == null && window(R.id.text_view_omplay_button) != null);
    }

    @Test
    public void aQuickReplyTypedFromTheBubbleReachesTheOtherAccountAndBackCancelsIt() throws Exception {
        LongdanMessages.SecureBlob feed = openBobsChat();
        view(R.id.image_button_minimize).performClick();
        idleUntil("the bubble", () -> window(R.id.feed_bubble_image) != null && window(R.id.message_list) == null);

        window(R.id.feed_bubble_image).performClick();
        // Tapping the bubble swaps it for the quick-reply field.
        idleUntil("the quick reply", () -> window(R.id.input_field) != null && window(R.id.feed_bubble_image) == null);
        this.<EditText>view(R.id.input_field).setText("on my way");
        // The send action on the field sends the reply.
        this.<EditText>view(R.id.input_field).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // After sending, the field closes, the bubble returns, and the reply must be on the
        // server.
        idleUntil("the reply at bob and the bubble back", () -> window(R.id.input_field) == null && window(R.id.feed_bubble_image) != null
                && bobReads(feed).stream().anyMatch(m -> new String(m.body, StandardCharsets.UTF_8).contains("on my way")));

        window(R.id.feed_bubble_image).performClick();
        idleUntil("the quick reply", () -> window(R.id.input_field) != null);
        // A back key on ACTION_UP closes the quick reply without sending, and the bubble comes
        // back.
        window(R.id.input_field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil("the bubble again", () -> window(R.id.input_field) == null && window(R.id.feed_bubble_image) != null);
    }

    @Test
    public void theMembersScreenOfAChatListsItsMembers() throws Exception {
        openBobsChat();

        view(R.id.image_button_members).performClick();
        // The title counts two members, bob and alice, and bob must be listed by name.
        idleUntil("the members screen", () -> window(R.id.chat_members_list) != null
                && (game.getString(R.string.members) + "(2)").equals(this.<TextView>view(R.id.text_title).getText().toString())
                && text("bob") != null);
    }

    @Test
    public void aTappedPictureOpensTheChatsGallery() throws Exception {
        startGame();
        LongdanMessages.SecureBlob feed = bobsChat("Raid");
        bobSays(feed, "ping");
        idleUntil("the chat at alice", () -> localFeed(feed) != null);
        // The picture is sent from alice into bob's chat before the window opens, so the chat
        // shows it on load.
        api().messaging().send(OmletModel.Feeds.uriForFeed(app, localFeed(feed).id), SendUtils.createPicture(photo(0xff3366cc)));
        openChatWindow();
        openTab("Raid");

        // The condition waits until the message list holds an ImageFlowView with exactly one cell,
        // the one picture.
        idleUntil("the picture in the chat", () -> flow(window(R.id.message_list)) != null && flow(window(R.id.message_list)).getChildCount() == 1);
        ImageFlowView pictures = flow(window(R.id.message_list));
        View cell = pictures.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP, with the same timestamps, 1 px inside the cell's top-left corner, are
        // fed to onTouch as a single tap on the picture.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            pictures.onTouch(pictures, MotionEvent.obtain(now, now, action, cell.getLeft() + 1, cell.getTop() + 1, 0));
        }
        idleUntil("the gallery", () -> {
            for (View w : windows()) {
                ViewPager pager = find(w, ViewPager.class);
                // The gallery counts as open when some window holds a ViewPager whose adapter has
                // the one picture.
                if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 1) return true;
            }
            return false;
        });
    }

    static ImageFlowView flow(View v) {
        return v == null ? null : find(v, ImageFlowView.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first and returns the first view of the type. Unlike text(), it also
        // looks through hidden views.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theProfileOverlayFollowsTheUser() throws Exception {
        startGame();
        chat.openAccountScreen(bob.account);
        // The follow button must be enabled before it is tapped.
        idleUntil("bob's profile", () -> window(R.id.follow_button) != null && view(R.id.follow_button).isEnabled());

        view(R.id.follow_button).performClick();
        // The follow is confirmed by asking the server through amIFollowing, polled until it is
        // true.
        idleUntil("the follow on the server", () -> blocking(() -> api().getLdClient().Games.amIFollowing(bob.account)));
    }

    @Test
    public void leavingAChatFromItsSettingsGoesBackToThePublicChat() throws Exception {
        LongdanMessages.SecureBlob feed = openBobsChat();

        view(R.id.image_button_setting).performClick();
        idleUntil("the chat settings", () -> window(R.id.btn_leave_group) != null);
        view(R.id.btn_leave_group).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil("the public chat", () -> window(R.id.message_list) != null
                && view(R.id.view_group_select_channel).getVisibility() == View.VISIBLE);
        // After leaving, the feed is gone from alice's local database.
        assertNull(localFeed(feed));
    }

    @Test
    public void chatSettingsRenameTheChat() throws Exception {
        LongdanMessages.SecureBlob feed = openBobsChat();

        view(R.id.image_button_setting).performClick();
        idleUntil("the chat settings", () -> window(R.id.set_chat_name) != null);
        view(R.id.set_chat_name).performClick();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Raid night");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil("the new name at bob", () -> {
            List<LongdanMessages.Envelope> messages = bobReads(feed);
            // The rename shows up as the newest message bob reads in the feed.
            return new String(messages.get(messages.size() - 1).body, StandardCharsets.UTF_8).contains("Raid night");
        });
    }

    @Test
    public void aNewChatOpensBeforeAnyChatIsLoaded() throws Exception {
        startGame();
        // The new-chat screen is opened right after startGame, before the chat window has loaded
        // any chat.
        chat.openNewChat();
        idleUntil("the new chat screen", () -> window(R.id.edit_text_chat_name) != null);
    }

    @Test
    public void aFriendFoundAfterTheOwnIdCanStillBeAdded() throws Exception {
        EditText id = openAddFriends();
        id.setText("alice");
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching her own id shows alice's card with the add button hidden.
        idleUntil("alice's own card", () -> window(R.id.button_add) != null && view(R.id.text_profile_name).isShown()
                && !view(R.id.button_add).isShown());

        id.setText("bob");
        id.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("bob's card", () -> "bob".equals(this.<TextView>view(R.id.text_profile_name).getText().toString()));
        // After searching bob, the add button must be shown again on his card.
        assertEquals(View.VISIBLE, view(R.id.button_add).getVisibility());
    }
}
