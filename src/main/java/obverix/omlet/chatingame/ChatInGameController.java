/*
 * Runs the floating overlays of an in-game chat. Four overlays are built once and kept under fixed
 * integer ids, and the others are built on demand and recorded on a back stack of screen ids with
 * matching argument bundles. Every navigation request goes through pushScreen and popScreen, which
 * hide the shown overlay, destroy it if it is transient, and show the next one. The controller
 * also looks up a public chat feed whenever an account connects, passes join and leave events to
 * the chat screen, and starts a proxy activity for sign-in and image picking, whose results come
 * back through a ResultReceiver. Navigation state can be saved and restored as an opaque object,
 * and destroy unregisters the listeners and the configuration receiver.
 */
package obverix.omlet.chatingame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obverix.chatsettings.ChatButtonOverlay;
import obverix.chatsettings.ChatInputHandler;
import obverix.chatsettings.ChatMembersHandler;
import obverix.chatsettings.ContactListOverlay;
import obverix.chatsettings.CreateChatViewHandler;
import obverix.chatsettings.FeedChatSettings;
import obverix.chatsettings.GameChatViewHandler;
import obverix.chatsettings.InviteFriendsHandler;
import obverix.chatsettings.MembersViewHandler;
import obverix.chatsettings.MinimizedFeedBubble;
import obverix.chatsettings.NotificationViewHandler;
import obverix.chatsettings.Overlay;
import obverix.chatsettings.PictureGalleryViewHandler;
import obverix.chatsettings.StickerOverlay;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import com.facebook.rebound.SpringSystem;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.RealtimeFeedEventListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.ui.dialog.GetPublicChatTask;
import obverix.omlib.ui.util.Utils;

/**
 * Hosts every overlay by implementing their listener and callback interfaces, so navigation, feed,
 * login and member requests from any overlay land here. At most one overlay, currentScreen, is
 * shown at a time.
 */
public class ChatInGameController implements ProfileViewHandler.LoginRequestListener, GameChatViewHandler
        .ChatViewListener, GameChatViewHandler.ChatViewCallbacks, NotificationViewHandler
        .FeedIdProvider, MembersViewHandler.MembersListener, Overlay.OverlayHost,
        CreateChatViewHandler.OnChatCreateListener {

    /**
     * Shared empty state with empty back-stack lists. restoreState and applyState replace the
     * controller's back stack with a copy of the given state's.
     */
    public static final Object EMPTY_STATE = new ControllerState();
    /**
     * Static, so it is shared by all controllers. It is set by publicChatCallback, and destroy
     * marks the feed inactive but leaves the field set.
     */
    static Uri publicChatUri;
    /**
     * Holds the persistent overlays under ids 1, 4, 13 and 14. An overlay whose screenIdOf id is
     * not a key here is transient: it is destroyed when hidden and rebuilt from its back-stack
     * args when it is shown again.
     */
    Map<Integer, Overlay> screensById;
    private Context context;
    private SpringSystem appSettings;
    private WindowManager windowManager;
    private OmlibApiManager apiManager;
    private Overlay currentScreen;
    /**
     * Parallel to backStackArgs: entry i of one belongs to entry i of the other, and every add,
     * remove and clear touches both, so their sizes stay equal.
     */
    private List<Integer> backStackIds = new ArrayList<>();
    private List<Bundle> backStackArgs = new ArrayList<>();
    private OMFeed currentFeed;
    private int displayMode;
    /**
     * Public chat channel that lookups use. It starts at 1 and only requestChannel changes it.
     */
    private int publicChatId;
    private GetPublicChatTask publicChatTask;
    private boolean tornDown;
    /**
     * Set by requestChannel and requestPublicChat, and never cleared, so each later lookup
     * completion also reaches the most recent caller.
     */
    private GetPublicChatTask.OnTaskCompleted pendingCallback;
    /**
     * True when the chat button (id 14) was current after the last pushScreen. A restore uses it
     * to choose between the button and the chat screen.
     */
    private boolean atBaseScreen = true;
    private int windowFlags;

    /**
     * Each account connection runs the public chat lookup again.
     */
    private final OnAccountConnectedListener accountListener = new OnAccountConnectedListener() {
        @Override
        public void onAccountConnected(String account) {
            joinPublicChat();
        }
    };

    /**
     * setupScreens runs before the account listener is added, so the chat screen under id 4
     * already exists when a lookup marks the feed active and onJoin or onLeave casts it.
     */
    public ChatInGameController(Context context, int displayMode) {
        this.context = context;
        this.displayMode = displayMode;
        publicChatId = 1;
        screensById = new HashMap<>();
        appSettings = SpringSystem.create();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        apiManager = OmlibApiManager.getInstance(this.context);
        setupScreens();
        apiManager.auth().addOnAccountConnectedListener(accountListener);
    }

    /**
     * The tornDown check runs on the main thread, inside the posted Runnable, so a connection that
     * arrives after destroy starts no lookup.
     */
    private void joinPublicChat() {
        OmlibUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!tornDown) {
                    publicChatTask = new GetPublicChatTask(context, publicChatCallback,
                            "PublicChatChannel", publicChatId);
                    publicChatTask.execute();
                }
            }
        });
    }

    public static Uri getPublicChatUri() {
        return publicChatUri;
    }

    /**
     * Stores the URI and marks the feed active only when the controller is live, the URI is
     * non-null and it is not the object already stored. The pending callback is called in every
     * case, even with a null URI.
     */
    GetPublicChatTask.OnTaskCompleted publicChatCallback = new GetPublicChatTask
            .OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Uri feedUri) {
            if (!tornDown && feedUri != null && publicChatUri != feedUri) {
                publicChatUri = feedUri;
                apiManager.feeds().markFeedActive(feedUri, feedEventListener);
            }
            if (pendingCallback != null) {
                pendingCallback.onTaskCompleted(feedUri);
            }
        }
    };

    private final RealtimeFeedEventListener feedEventListener
            = new RealtimeFeedEventListener() {
        @Override
        public void onRealtimeMessage(Uri feed, List<RealtimePushObject> message) {
        }

        // Join and leave state goes only to the persistent chat screen. Realtime messages are not
        // handled here.
        @Override
        public void onJoin(Uri feed) {
            ((GameChatViewHandler) screensById.get(4)).setJoined(true);
        }

        @Override
        public void onLeave(Uri feed) {
            ((GameChatViewHandler) screensById.get(4)).setJoined(false);
        }
    };

    /**
     * Reads the window flags once and passes the same flags to every overlay. The controller
     * starts with the chat button shown and an empty back stack.
     */
    private void setupScreens() {
        windowFlags = Utils.getWindowFlags(context);
        GameChatViewHandler chatScreen = new GameChatViewHandler(windowManager, context,
                appSettings, this, displayMode, windowFlags, this);
        MinimizedFeedBubble bubbleScreen = new MinimizedFeedBubble(windowManager, context,
                appSettings, this, displayMode, windowFlags);
        NotificationViewHandler notifyScreen = new NotificationViewHandler(windowManager, context,
                appSettings, this, displayMode, windowFlags, this);
        ChatButtonOverlay buttonScreen = new ChatButtonOverlay(windowManager, context,
                appSettings, this, displayMode, windowFlags);

        // Persistent screens, kept for the controller's whole lifetime
        screensById.put(4, chatScreen);
        screensById.put(1, bubbleScreen);
        screensById.put(13, notifyScreen);
        screensById.put(14, buttonScreen);

        // Registered here and unregistered in destroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(configChangeReceiver, filter);
        currentScreen = buttonScreen;
        currentScreen.show2();
    }

    /**
     * Reads the orientation from the controller's own context, not from the context passed to the
     * receiver.
     */
    public BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                int orientation = ChatInGameController.this.context.getResources()
                        .getConfiguration().orientation;
                onOrientationChanged(orientation);
            }
        }
    };

    /**
     * Handles device rotation/orientation changes
     */
    private void onOrientationChanged(int orientation) {
        // Each persistent overlay is told once. The shown overlay gets a second call only when it
        // is transient, so no overlay hears the change twice.
        for (Overlay screen : screensById.values()) {
            screen.onConfigurationChanged(orientation);
        }
        if (currentScreen != null && ! screensById.keySet().contains(screenIdOf(currentScreen))) {
            currentScreen.onConfigurationChanged(orientation);
        }
    }

    /**
     * Teardown order matters. tornDown is set before overlays are destroyed, so later main-thread
     * joins and pushScreen calls do nothing. Call this only once: unregisterReceiver throws for a
     * receiver that is no longer registered.
     */
    public void destroy() {
        apiManager.auth().removeOnAccountConnectedListener(accountListener);
        if (publicChatUri != null)
            apiManager.feeds().markFeedInactive(publicChatUri);
        tornDown = true;
        if (currentScreen != null) {
            currentScreen.hide();
            if(!screensById.keySet().contains(screenIdOf(currentScreen))) {
                currentScreen.onDestroy();
            }
            currentScreen = null;
        }
        if (screensById != null) {
            for (Overlay screen : screensById.values()) {
                screen.onDestroy();
            }
        }
        context.unregisterReceiver(configChangeReceiver);

    }

    /**
     * Maps each screen enum to a screen id. Cancel from the bubble goes to the base button (0),
     * and Cancel from anything else minimizes to the bubble (1). Cases that pass null get an empty
     * Bundle from pushScreen.
     */
    @Override
    public void onNavigate(Overlay.Screen screen, Overlay caller) {
        Bundle args = new Bundle();
        switch (screen) {
            case Back:
                popScreen();
                break;
            case Cancel:
                if (caller instanceof MinimizedFeedBubble) {
                    pushScreen(0, null);
                } else {
                    pushScreen(1, null);
                }
                break;
            case Close:
                pushScreen(0, null);
                break;
            case ChatScreen:
                pushScreen(4, null);
                break;
            case ContactListScreen:
                pushScreen(5, null);
                break;
            case ChatSettingsScreen:
                // currentFeed must be non-null here and in the two cases below, because its id is
                // read directly.
                args.putLong("FEED_ID_KEY", currentFeed.id);
                pushScreen(8, args);
                break;
            case QuickReplyScreen:
                pushScreen(2, null);
                break;
            case ChatMembersScreen:
                args.putLong("FEED_ID_KEY", currentFeed.id);
                pushScreen(9, args);
                break;
            case StickerScreen:
                args.putLong("FEED_ID_KEY", currentFeed.id);
                pushScreen(3, args);
        }
    }

    /**
     * Notification does not navigate: it shows a status on the persistent notification overlay and
     * leaves the back stack and currentScreen unchanged. Screens not listed are ignored.
     */
    @Override
    public void onNavigateWithArgs(Overlay.Screen screen, Overlay caller, Bundle args) {
        switch (screen) {
            case ChatScreen:
                pushScreen(4, args);
                break;
            case ProfileScreen:
                pushScreen(7, args);
                break;
            case Notification:
                ((NotificationViewHandler) screensById.get(13)).showStatus(args);
                break;
            case SideswipeGallery:
                pushScreen(12, args);
                break;
            case SetMembersScreen:
                pushScreen(10, args);
                break;
            case InviteContactScreen:
                pushScreen(11, args);
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set because the context need not be an activity. The wrapped image
     * pick uses proxyAction 1, and handlePickResult reads the same action and feedUri extra names
     * from the request intent it gets back.
     */
    @Override
    public void onNotify(int action, Uri feedUri) {
        Intent i = new Intent(context, ChatProxyActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("ActivityResultReceiver", Utils.receiverForSending(new ActivityResultReceiver()));
        i.putExtra("feedUri", feedUri);
        i.putExtra("action", action);

        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("image/*");

        i.putExtra("proxyIntent", pick);
        i.putExtra("proxyAction", 1);

        context.startActivity(i);
    }

    /**
     * Reverse map of the ids used in setupScreens and createScreen. It returns -1 for a null or
     * unknown overlay, so a null currentScreen never matches a key.
     */
    private int screenIdOf(Overlay overlay) {
        if (overlay instanceof GameChatViewHandler) {
            return 4;
        }
        if (overlay instanceof MinimizedFeedBubble) {
            return 1;
        }
        if (overlay instanceof ProfileViewHandler) {
            return 7;
        }
        if (overlay instanceof MembersViewHandler) {
            return 10;
        }
        if (overlay instanceof ContactListOverlay) {
            return 5;
        }
        if (overlay instanceof CreateChatViewHandler) {
            return 6;
        }
        if (overlay instanceof FeedChatSettings) {
            return 8;
        }
        if (overlay instanceof InviteFriendsHandler) {
            return 11;
        }
        if (overlay instanceof ChatMembersHandler) {
            return 9;
        }
        if (overlay instanceof PictureGalleryViewHandler) {
            return 12;
        }
        if (overlay instanceof StickerOverlay) {
            return 3;
        }
        if (overlay instanceof ChatInputHandler) {
            return 2;
        }
        if (overlay instanceof NotificationViewHandler) {
            return 13;
        }
        if (overlay instanceof ChatButtonOverlay) {
            return 14;
        }
        return -1;
    }

    /**
     * Only persistent overlays get the feed here. Transient overlays get it through their args, or
     * through setFeed for the quick reply in createScreen.
     */
    private void applyFeed(OMFeed feed) {
        for (Overlay overlay : screensById.values()) {
            overlay.setFeed(feed);
        }
    }


    /**
     * i counts down from the top, so 0 is the top entry. Example: with args [A, B, C], peekArgs(1)
     * returns B, and peekArgs(3) returns null.
     */
    public Bundle peekArgs(int i) {
        if (i >= backStackArgs.size()) {
            return null;
        }
        return backStackArgs.get(backStackArgs.size() - 1 - i);
    }

    /**
     * Returns 0 past the bottom. No case in onMembersSelected handles 0, so a stack of depth below
     * 2 matches nothing there.
     */
    public int peekScreenId(int i) {
        if (i >= backStackIds.size()) {
            return 0;
        }
        return backStackIds.get(backStackIds.size() - 1 - i);
    }

    /**
     * Both bundles must be non-null. They match when they have the same key set and each pair of
     * values is equal by equals.
     */
    private static boolean sameArgs(Bundle a, Bundle b) {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String k : a.keySet()) {
            Object x = a.get(k);
            Object y = b.get(k);
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A transient screen is built and pushed onto the back stack. A persistent screen is shown
     * without a stack entry, so popping it returns to the stack top. Key 0 clears the stack inside
     * createScreen and shows the button, and nothing more happens because no overlay is stored
     * under 0.
     */
    private void pushScreen(int key, Bundle args) {
        if (tornDown) {
            Log.e("ChatInGameController", "Back pressed after teardown");
            return;
        }

        if (args == null) {
            args = new Bundle();
        }

        if (!backStackIds.isEmpty()) {
            int lastScreenId = backStackIds.get(backStackIds.size() - 1);
            Bundle lastArgs = backStackArgs.get(backStackArgs.size() - 1);
            // A repeat of the top screen while it is shown, with the same args or over a top entry
            // with null args, is dropped.
            if (lastScreenId == key && screenIdOf(currentScreen) == key
                    && (lastArgs == null || sameArgs(lastArgs, args))) {
                // Don't double-push this screen
                return;
            }
        }
        // createScreen hides the current overlay even when key names a persistent screen. The else
        // branch then shows that screen.
        Overlay initializedScreen = createScreen(key, args);
        if (initializedScreen != null) {
            backStackIds.add(key);
            backStackArgs.add(args);
        } else {
            Overlay screen = screensById.get(key);
            if (screen != null) {
                // The feed id comes from args, or else from the current feed when it is not of
                // Public kind, or else is -1. Example: with empty args and a current Chat feed
                // with id 42, onChatSelected gets 42.
                if(screen instanceof GameChatViewHandler) {
                    ((GameChatViewHandler) screen).onChatSelected(args.getLong("FEED_ID_KEY", currentFeed != null
                            && !OmletFeedApi.FeedKind.Public.equals(currentFeed.kind) ? currentFeed.id : -1L));
                }
                screen.show2();
                currentScreen = screen;

            }
        }
        // Recomputed after every push. A dropped repeat or a push after teardown returns early and
        // leaves it unchanged.
        atBaseScreen = currentScreen == screensById.get(14);
    }

    // Creates a transient screen for the key; returns null for persistent screens and for key 0,
    // which clears the back stack and shows the chat button
    private Overlay createScreen(int key, Bundle args) {
        // The outgoing overlay is always hidden, and it is destroyed only if transient, because
        // persistent overlays live until destroy.
        if (currentScreen != null) {
            currentScreen.hide();
            if (!screensById.keySet().contains(screenIdOf(currentScreen))) {
                currentScreen.onDestroy();
            }
            currentScreen = null;
        }
        Overlay overlay = null;
        switch (key) {
            // Resets navigation to the base button. The button is set as current directly, so
            // overlay stays null and the caller records no stack entry.
            case 0:
                backStackIds.clear();
                backStackArgs.clear();
                currentScreen = screensById.get(14);
                currentScreen.show2();
                break;
            case 2:
                // The quick reply types into the bubble's feed, which is the current feed.
                overlay = new ChatInputHandler(windowManager, context, appSettings, this, displayMode, windowFlags);
                overlay.setFeed(currentFeed);
                break;
            case 3:
                overlay = new StickerOverlay(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 5:
                overlay = new ContactListOverlay(windowManager, context, appSettings, this, displayMode, windowFlags);
                break;
            case 6:
                overlay = new CreateChatViewHandler(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 7:
                overlay = new ProfileViewHandler(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 10:
                overlay = new MembersViewHandler(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 8:
                overlay = new FeedChatSettings(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 11:
                overlay = new InviteFriendsHandler(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 9:
                overlay = new ChatMembersHandler(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
            case 12:
                overlay = new PictureGalleryViewHandler(windowManager, context, appSettings, this, displayMode, windowFlags, args);
                break;
        }
        // Ids 1, 4, 13 and 14 match no case and return null, which tells pushScreen to show the
        // persistent overlay itself.
        if (overlay != null) {
            overlay.show2();
            currentScreen = overlay;
        }
        return overlay;
    }

    /**
     * Does nothing when no overlay is shown or when the button is shown. Only a transient overlay
     * pops a stack entry, because persistent ones were never pushed. Example: with stack [5, 6]
     * and the create-chat overlay shown, the stack becomes [5] and the contact list is rebuilt.
     */
    private void popScreen() {
        if (!isInOverlay()) return;
        currentScreen.hide();
        boolean closedTransient = !screensById.keySet().contains(screenIdOf(currentScreen));
        if (closedTransient) {
            currentScreen.onDestroy();
        }
        currentScreen = null;
        if(closedTransient && !backStackIds.isEmpty()) {
            backStackIds.remove(backStackIds.size() - 1);
            backStackArgs.remove(backStackArgs.size() - 1);
        }
        if (!backStackIds.isEmpty()) {
            int screen = backStackIds.get(backStackIds.size() - 1);
            // Uses createScreen rather than pushScreen, so the new top is shown again without
            // being added a second time.
            createScreen(screen, backStackArgs.get(backStackArgs.size() - 1));
        } else {
            // With an empty stack, closing any overlay falls back to the persistent chat screen.
            pushScreen(4, null);
        }
    }

    /**
     * Forwards the panel mode to the chat button, even while another overlay is shown.
     */
    public void setPanelMode(int panelMode) {
        ChatButtonOverlay button = (ChatButtonOverlay) screensById.get(14);
        button.onSystemUiChanged(panelMode);
    }

    /**
     * Reads the chat screen's own feed id, which can differ from currentFeed.
     */
    @Override
    public long getFeedId() {
        GameChatViewHandler chat = (GameChatViewHandler) screensById.get(4);
        return chat.getFeedId();
    }

    /**
     * A null state shows the chat screen. Otherwise the lists, feed and input text are restored,
     * and the top entry is rebuilt, or else the button or the chat screen is shown according to
     * the saved flag. Restoring EMPTY_STATE loads no feed and shows the base button.
     */
    public void restoreState(Object state) {
        if (state != null) {
            ControllerState controllerState = (ControllerState) state;
            // The saved lists are copied, so navigation does not change the given state.
            backStackIds = new ArrayList<>(controllerState.backStackIds);
            backStackArgs = new ArrayList<>(controllerState.backStackArgs);
            // With a saved id of -1 the lookup is skipped and currentFeed keeps its value.
            loadFeed(controllerState.feedId, false);

            atBaseScreen = controllerState.atBaseScreen;
            GameChatViewHandler chat = (GameChatViewHandler) screensById.get(4);
            chat.setInputText(controllerState.chatHomeState);
            if (!backStackIds.isEmpty()) {
                createScreen(backStackIds.get(backStackIds.size() - 1), backStackArgs.get
                        (backStackArgs.size() - 1));
                return;
            }
        } else {
            atBaseScreen = false;
        }
        if (atBaseScreen) {
            pushScreen(0, null);
        } else {
            pushScreen(4, null);
        }
    }

    /**
     * The base chat button does not count as an overlay, so popScreen ignores Back while only the
     * button is shown.
     */
    public boolean isInOverlay() {
        return currentScreen != null
            && screenIdOf(currentScreen) != 14;
    }

    /**
     * Restores the same fields as restoreState, but ends with no overlay current and shows
     * nothing, so a later restoreState or pushScreen must show one. loadFeed runs while the old
     * overlay is still current, so a shown chat screen first switches to the feed.
     */
    public void applyState(Object state) {
        if (state != null) {
            ControllerState controllerState = (ControllerState) state;
            backStackIds = new ArrayList<>(controllerState.backStackIds);
            backStackArgs = new ArrayList<>(controllerState.backStackArgs);
            atBaseScreen = controllerState.atBaseScreen;
            GameChatViewHandler chat = (GameChatViewHandler) screensById.get(4);
            chat.setInputText(controllerState.chatHomeState);
            loadFeed(controllerState.feedId, false);
        }
        if (currentScreen != null) {
            currentScreen.hide();
            currentScreen = null;
        }
    }

    /**
     * The state holds the live back-stack lists, not copies, so it shares them with this
     * controller until restoreState or applyState replaces them with copies. feedId is -1 when no
     * feed is loaded.
     */
    public Object saveState() {
        ControllerState state = new ControllerState();
        state.backStackIds = backStackIds;
        state.backStackArgs = backStackArgs;
        state.feedId = (currentFeed != null ? currentFeed.id : -1L);
        state.atBaseScreen = atBaseScreen;
        GameChatViewHandler chat = (GameChatViewHandler) screensById.get(4);
        state.chatHomeState = chat.getInputText();
        return state;
    }

    public void openAccountScreen(String accountKey) {
        Bundle args = new Bundle();
        args.putString("ACCOUNT_KEY", accountKey);
        // The profile screen receives the account key under ACCOUNT_KEY.
        pushScreen(7, args);
    }

    /**
     * A feedId of -1 skips the lookup and leaves currentFeed as it was. A failed lookup, whether
     * it throws or finds nothing, leaves currentFeed null and shows a toast. The chat screen, when
     * current, is switched to feedId unless skipTransition is set, even when the lookup failed.
     */
    @Override
    public void loadFeed(long feedId, boolean skipTransition) {
        if (feedId != -1) {
            Uri feedUri = OmletModel.Feeds.uriForFeed(context, feedId);
            try {
                currentFeed = OMSQLiteHelper.getInstance(context).getObjectById(OMFeed.class,
                        ContentUris.parseId(feedUri));
            } catch (Exception e) {
                currentFeed = null;
                Log.d("ChatInGameController", "Missing feed in GameChatViewHandler!");
            }
            if (currentFeed != null) {
                applyFeed(currentFeed);
            } else {
                Log.d("ChatInGameController", "Missing feed in GameChatViewHandler!");
                Toast.makeText(context, "Couldn't find this chat", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        if (currentScreen != null && currentScreen instanceof GameChatViewHandler && !skipTransition) {
            ((GameChatViewHandler) currentScreen).onChatSelected(feedId);
        }
    }

    @Override
    public void openNewChat() {
        if (!apiManager.auth().isAuthenticated()) {
            requireLogin();
        } else {
            Bundle args = new Bundle();
            // The create-chat screen gets the current feed id, or -1 when no feed is loaded.
            args.putLong("FEED_ID_KEY", currentFeed != null ? currentFeed.id : -1L);
            pushScreen(6, args);
        }
    }

    @Override
    public void openFeedList() {
        if (!apiManager.auth().isAuthenticated()) {
            requireLogin();
        } else {
            pushScreen(5, null);
        }
    }

    /**
     * proxyAction 2 wraps the sign-in activity. ActivityResultReceiver acts only on code 1, so no
     * sign-in result is handled there.
     */
    @Override
    public void requireLogin() {
        Intent i = new Intent(context, ChatProxyActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("ActivityResultReceiver", Utils.receiverForSending(new
                ActivityResultReceiver()));
        i.putExtra("proxyIntent", new Intent(context, SigninActivity.class));
        i.putExtra("proxyAction", 2);
        context.startActivity(i);
    }

    /**
     * Builds a new Chat feed from the create screen's bundle: it sets the name and adds the
     * members, which must be a non-null list. An image read failure is only logged, and the feed
     * is still kept and opened.
     */
    @Override
    public void onChatCreated(Bundle chatInfo) {
        if (!apiManager.auth().isAuthenticated()) {
            requireLogin();
            return;
        }
        ArrayList<String> members = chatInfo.getStringArrayList("MEMBERS_ACCOUNT_KEY");
        String groupName = chatInfo.getString("CHAT_NAME_KEY");
        Uri groupImage = chatInfo.getParcelable("CHAT_PIC_URI_KEY");
        Uri feedUri = apiManager.feeds().createFeed(OmletFeedApi.FeedKind.Chat);
        apiManager.feeds().setFeedName(feedUri, groupName);
        apiManager.feeds().addAccountsToFeed(feedUri,
                members.toArray(new String[members.size()]));

        try {
            if (groupImage != null) {
                ContentResolver content = context.getContentResolver();
                // The stream is closed in the finally block even if setFeedImage throws.
                InputStream feedImgStream = content.openInputStream(groupImage);
                try {
                    apiManager.feeds().setFeedImage(feedUri, feedImgStream);
                } finally {
                    if (feedImgStream != null) {
                        feedImgStream.close();
                    }
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        peekArgs(0).putLong("FEED_ID_KEY", ContentUris.parseId(feedUri));
        popScreen();
        // After the pop, a shown chat screen switches to the newly created feed.
        if(currentScreen != null && currentScreen instanceof GameChatViewHandler) {
            ((GameChatViewHandler) currentScreen).onChatSelected(ContentUris.parseId(feedUri));
        }
    }

    /**
     * The member picker is on top, and the entry below it decides what happens. Create-chat (6)
     * merges the selection into its args, so the rebuilt screen sees it after the pop. Settings
     * (8) and members (9) apply the change to the feed, whose ids must match.
     */
    @Override
    public void onMembersSelected(Bundle newMembers) {
        Bundle parentArgs = peekArgs(1);
        switch (peekScreenId(1)) {
            case 6:
                peekArgs(1).putAll(newMembers);
                break;
            case 8:
            case 9:
                if (newMembers.getLong("FEED_ID_KEY") != parentArgs.getLong("FEED_ID_KEY")) {
                    throw new IllegalStateException("internal consistency error in back stack");
                }
                // The parent args must hold a non-null MEMBERS_ACCOUNT_KEY list, because
                // updateFeedMembers iterates it.
                updateFeedMembers(newMembers.getLong("FEED_ID_KEY"), parentArgs.getStringArrayList(
                        "MEMBERS_ACCOUNT_KEY"), newMembers.getStringArrayList("MEMBERS_ACCOUNT_KEY"));
                break;
        }
        popScreen();
    }

    /**
     * Applies the difference between two member lists. Example: old [a, b] and new [b, c] remove
     * a, drop b from the list, and add the remaining [c]. The list passed as newMembers is
     * modified in place.
     */
    private void updateFeedMembers(long feedId, ArrayList<String> oldMembers, List<String> newMembers) {
        List<String> members = newMembers;
        for (String key : oldMembers) {
            if (!members.contains(key)) {
                apiManager.feeds().removeMemberFromFeed(OmletModel.Feeds.uriForFeed(context,
                        feedId), key);
            } else {
                members.remove(key);
            }
        }
        apiManager.feeds().addAccountsToFeed(OmletModel.Feeds.uriForFeed(context, feedId),
                members.toArray(new String[members.size()]));
    }

    /**
     * Acts only when the channel changes or no public feed is known yet. It marks the old feed
     * inactive, cancels a running lookup, and starts one for the new channel. A repeat request for
     * the current channel with a known feed does nothing and does not call doParseMessage.
     */
    @Override
    public void requestChannel(int channel, GetPublicChatTask.OnTaskCompleted doParseMessage) {
        if (channel != publicChatId || publicChatUri == null) {
            if (publicChatUri != null) {
                apiManager.feeds().markFeedInactive(publicChatUri);
            }
            if (publicChatTask != null) {
                publicChatTask.cancel(true);
            }

            pendingCallback = doParseMessage;
            publicChatId = channel;
            publicChatTask = new GetPublicChatTask(context, publicChatCallback,
                    "PublicChatChannel", publicChatId);
            publicChatTask.execute();
        }
    }

    /**
     * Answers at once when the feed is known. Otherwise the callback waits in pendingCallback
     * until the lookup posted to the main thread completes.
     */
    @Override
    public void requestPublicChat(GetPublicChatTask.OnTaskCompleted doParseMessage) {
        if (publicChatUri != null) {
            doParseMessage.onTaskCompleted(publicChatUri);
        } else {
            pendingCallback = doParseMessage;
            joinPublicChat();
        }
    }

    /**
     * Returns the image URI that handlePickResult stores in the top args for action 3. It is null
     * with an empty stack or when no image was stored.
     */
    @Override
    public Uri getFeedUri() {
        Bundle args = peekArgs(0);
        return args == null ? null : (Uri) args.getParcelable("capturedUri");
    }


    @SuppressLint("ParcelCreator")
    class ActivityResultReceiver extends ResultReceiver {
        public ActivityResultReceiver() {
            super(null);
        }

        /**
         * Handles only a successful image pick (code 1). The request intent returned with the
         * result supplies the action and feed URI, and resultData must be non-null.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            int code = resultData.getInt("ActivityCode");
            Intent data = resultData.getParcelable("ActivityResultData");
            Intent tag = resultData.getParcelable("ActivityRequestData");
            if (code == 1 && resultCode == Activity.RESULT_OK) {
                Intent pick = tag;
                handlePickResult(pick, data);
            }
        }

        /**
         * Action 1 on API 16 and up sends every item of non-empty clip data as a picture and
         * returns. In all other cases a single URI from getData is used, and a null URI does
         * nothing.
         */
        private void handlePickResult(Intent pick, Intent data) {
            int action = pick.getIntExtra("action", -1);
            Uri feedUri = pick.getParcelableExtra("feedUri");
            final OmletApi api = OmlibApiManager.getInstance(context);
            if (action == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() != 0) {
                    for (int i = 0, l = clip.getItemCount(); i < l; i++) {
                        ClipData.Item item = clip.getItemAt(i);
                        api.messaging().send(feedUri, SendUtils.createPicture(item.getUri()), null);
                    }
                    return;
                }
            }
            Uri imageUri = data.getData();
            if (imageUri == null) {
                return;
            }

            switch (action) {
                case 1:
                    try {
                        OmlibApiManager.getInstance(context).messaging().send(feedUri,
                                SendUtils.createPicture(imageUri),
                                null);
                    } catch (IllegalArgumentException e) {
                        Logger.error("ChatInGameController", "Error sending image", e);
                    }
                    break;
                case 2:
                    try {
                        // The stream is closed in the finally block whether or not setFeedImage
                        // succeeds.
                        InputStream imageStream = OmlibUtils.openStream(context, URI.create(imageUri.toString()));
                        try {
                            api.feeds().setFeedImage(feedUri, imageStream);
                        } finally {
                            if (imageStream != null) {
                                imageStream.close();
                            }
                        }
                    } catch (IOException e) {
                        Logger.error("ChatInGameController", "Error setting feed image", e);
                    }
                    break;
                case 3:
                    // The back stack must be non-empty here, because peekArgs(0) returns null past
                    // the bottom.
                    ChatInGameController.this.peekArgs(0).putParcelable("capturedUri", imageUri);
                    break;
            }
        }
    }
    /**
     * The defaults are empty lists, no feed (-1), the base button and no input text.
     * restoreState(EMPTY_STATE) relies on them to show the button with nothing loaded.
     */
    private static class ControllerState {

        public List<Integer> backStackIds = new ArrayList<>();
        public List<Bundle> backStackArgs = new ArrayList<>();
        public long feedId = -1L;
        public boolean atBaseScreen = true;
        /**
         * Text of the chat screen's input field, saved and put back with setInputText.
         */
        public String chatHomeState;

    }
}
