/*
 * Runs a full-screen chat overlay where the user switches between public channel chat and private
 * chats, reads messages and sends text, stickers and voice clips. The constructor builds the views
 * through initViews; show2 attaches the window, starts the chat-list loader and connects the api,
 * and hide undoes these steps. Choosing a feed passes through onChatSelected, selectFeed and
 * bindFeed, which reset and restart the per-feed loaders whose cursors come back in
 * onLoadComplete. currentFeedUri, publicChat and inputMode are shared by most handlers, and
 * updateInputBar redraws the input buttons from them after each change.
 */
package obverix.chatsettings;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.facebook.rebound.SpringSystem;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.OpenPostTask;
import obverix.asynctasks.SendToPublicChatTask;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.omlet.chatingame.ChatInGameController;
import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.GameChatControlRelativeLayout;
import obverix.omlet.overlaychat.widgets.RecordingIndicatorLayout;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.RealtimeFeedEventListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.model.ChatMember;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.AudioSendable;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.sendable.TextSendable;
import obverix.omlib.ui.adapter.FeedTabAdapter;
import obverix.omlib.ui.adapter.MemberInfo;
import obverix.omlib.ui.adapter.MessageAdapter;
import obverix.omlib.ui.adapter.MessageAdapterBase;
import obverix.omlib.ui.adapter.PublicMessageAdapter;
import obverix.omlib.ui.dialog.GetPublicChatTask;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import obverix.omlib.ui.view.TextDrawable;

import omlet.game.sdk.R;

/**
 * Implements the loader, back-key, control-bar, recorder, sync-state and adapter callbacks itself,
 * so each of those components calls straight back into this handler.
 */
public class GameChatViewHandler extends Overlay implements Loader.OnLoadCompleteListener, BackHandlingRelativeLayout.BackListener, GameChatControlRelativeLayout.ControlListener, RecordingIndicatorLayout.RecorderControlListener, SyncStateListener, FeedTabAdapter.OnFeedTabAdapterListener, MessageAdapterBase.OnMessageAdapterListener {
    static final String TAG = "GameChatViewHandler";

    /**
     * Input bar states; updateInputBar shows a different set of buttons for each of the three
     * values.
     */
    static final int INPUT_MODE_CLOSED = 0;
    static final int INPUT_MODE_KEYBOARD = 1;
    static final int INPUT_MODE_RECORD_VOICE = 3;

    /**
     * Loader ids used both by createLoader to pick the query and by onLoadComplete to route
     * results, since the id passed to registerListener is what Loader.getId later returns.
     */
    private static final int LOADER_ID_CHATS = 0;
    private static final int LOADER_ID_OBJECTS = 1;
    private static final int LOADER_ID_MEMBERS = 2;

    private WindowManager.LayoutParams windowParams;

    /**
     * Public channel currently shown, counted from 1; ChannelPickerClickListener changes it and
     * bindFeed writes it into channelNameText.
     */
    int channelNumber = 1;

    /**
     * publicChatUri is the public chat feed once a request has returned one; currentFeedUri is the
     * feed whose messages are shown and stays null while nothing is selected, including while the
     * public chat request is pending.
     */
    private Uri publicChatUri;
    private Uri currentFeedUri;
    private final ChatViewCallbacks callbacks;
    /**
     * chatRoot is the window's root view; its tag names the orientation the layout was inflated
     * for, which show2 compares with the device orientation.
     */
    private BackHandlingRelativeLayout chatRoot;
    private View rootView;
    private GameChatControlRelativeLayout chatControl;
    private RelativeLayout contentFrame;
    private RecyclerView feedList;
    private LinearLayoutManager feedLayoutManager;
    private FeedTabAdapter feedTabAdapter;
    private ProgressBar loadingProgress;
    private ProgressBar syncingProgress;
    private ImageButton createChatButton;
    private RecyclerView messageList;
    private LinearLayoutManager messageLayoutManager;
    /**
     * Two message adapters are kept alive; activeAdapter points at the one matching publicChat and
     * is the one that receives the objects cursor, member details and attachment progress.
     */
    private GameChatMessageAdapter messageAdapter;
    private PublicMessageAdapter publicMessageAdapter;
    private MessageAdapterBase activeAdapter;

    private ProfileImageView chatPicture;
    private View channelSelectView;
    TextView channelNameText;
    TextView channelPeopleText;
    private TextView activityText;
    TextView titleText;

    ImageButton notiButton;
    private ImageButton membersButton;
    private ImageButton settingButton;

    /**
     * chatOverlay hosts the recording indicator while voice mode is active and is hidden again
     * after a clip ends.
     */
    private ViewGroup chatOverlay;
    EditText messageInput;
    private ImageButton sendButton;
    private ImageButton cameraButton;
    private ImageButton stickerButton;
    private ImageButton textButton;
    private ImageButton textButtonRight;
    private ImageButton voiceRecordButton;
    private Button holdToRecordButton;
    private RecordingIndicatorLayout recordOverlay;

    /**
     * reconnectView appears when the public chat request returns no uri; tapping it repeats the
     * request.
     */
    private View reconnectView;

    private View tutorialView;
    private View tutorialProfileView;
    /**
     * True while show2 has registered this handler on chatsLoader, so hide unregisters only in
     * that case.
     */
    private boolean overlayShown = false;

    /**
     * The chats loader lives from show2 to hide; the objects and members loaders live from
     * bindFeed until the next selectFeed or hide, and each is set to null once torn down.
     */
    private Loader<Cursor> chatsLoader;
    private Loader<Cursor> objectsLoader;
    private Loader<Cursor> membersLoader;
    /**
     * Filter for the chat list query, wrapped in % wildcards by createLoader.
     */
    private String searchQuery;

    /**
     * memberInfoMap maps account id to display details and is replaced with a fresh map on each
     * bindFeed; attachmentProgressMap maps object id to an upload fraction between 0 and 1 while
     * its attachments are in transit.
     */
    private Map<Long, MemberInfo> memberInfoMap;
    private Map<Long, Float> attachmentProgressMap;

    /**
     * One of the INPUT_MODE values; written by the listeners, onBackPressed and
     * TextButtonClickListener, then applied by updateInputBar.
     */
    int inputMode;

    /**
     * Set when the sticker button hides the keyboard; while set, keyboardListener skips its mode
     * update until the keyboard is gone and then clears it.
     */
    private boolean keyboardPending;

    /**
     * Display size in pixels captured by readScreenSize; isKeyboardShown compares screenHeight
     * with the root view's height.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * True only after the recorder reports successful initialisation; recordTouchListener ignores
     * touches until then, and updateInputBar resets it on every call.
     */
    private boolean recording;
    private RealtimeFeedEventListener feedEventListener;
    private MediaPlayer mediaPlayer;
    /**
     * Whether the shown feed is the public chat; starts true and is recomputed from the stored
     * feed kind in selectFeed, bindFeed and MemberCountTask.
     */
    boolean publicChat = true;

    /**
     * releaseToCancel tracks whether the finger has been dragged far enough up to discard the
     * recording; chatJoined is set by setJoined and canSend requires it for public chats.
     */
    private boolean releaseToCancel;
    private boolean chatJoined;

    /**
     * True until setJoined is first called; while set, updateInputBar never shows the dimmed
     * no-feed input bar.
     */
    private boolean loadPending;

    ChatViewListener chatListener;

    SharedPreferences prefs;

    private GestureDetector gestureDetector;

    /**
     * True between show2 and hide; onConfigurationChanged uses it to decide whether to show again,
     * and getFeedId reports -2 while it is false.
     */
    private boolean visible;

    /**
     * Implemented by the OverlayHost passed to the constructor, which casts the host to this type,
     * so a host without it fails with ClassCastException at construction.
     */
    public interface ChatViewCallbacks {
        void openNewChat();
        void openFeedList();
        void loadFeed(long feedId,boolean showChatList);
        void requireLogin();
    }
    /**
     * Supplies the public chat feed; each request reports back through a
     * GetPublicChatTask.OnTaskCompleted, which here is always taskCompletedListener.
     */
    public interface ChatViewListener {
        void requestPublicChat(GetPublicChatTask.OnTaskCompleted listener);
        void requestChannel(int channelNumber, GetPublicChatTask.OnTaskCompleted listener);
    }

    /**
     * chatListener and callbacks are assigned before initViews, which wires listeners that call
     * them.
     */
    public GameChatViewHandler(WindowManager windowManager, Context context, SpringSystem settings, OverlayHost host, int layoutType, int flags, ChatViewListener chatListener) {
        super(windowManager, context, settings, host, layoutType, flags);
        this.chatListener = chatListener;
        callbacks = (ChatViewCallbacks) host;
        initViews();
    }

    /**
     * Builds the whole view tree and resets per-view state. onConfigurationChanged calls it again
     * to re-inflate for a new orientation, so it replaces every view reference and adapter while
     * keeping fields such as channelNumber, publicChat and currentFeedUri.
     */
    private void initViews() {
        searchQuery = "";
        loadPending = true;
        inputMode = INPUT_MODE_CLOSED;
        memberInfoMap = new HashMap<Long, MemberInfo>();
        attachmentProgressMap = new HashMap<Long, Float>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        chatRoot = (BackHandlingRelativeLayout) LayoutInflater.from(context).
                inflate(R.layout.omo_viewhandler_game_chat, null);

        rootView = chatRoot.findViewById(R.id.view_root);
        // Layout passes of this root view are how keyboardListener notices the soft keyboard
        // opening or closing.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        rootView.setOnTouchListener(rootTouchListener);
        chatControl = chatRoot.findViewById(R.id.chat_control);
        chatControl.setControlListener(this);
        contentFrame = chatRoot.findViewById(R.id.content_frame);

        createChatButton = chatRoot.findViewById(R.id.image_button_create_chat);
        createChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.openNewChat();
            }
        });

        syncingProgress = chatRoot.findViewById(R.id.syncing_data);
        loadingProgress = chatRoot.findViewById(R.id.loading);

        feedList = chatRoot.findViewById(R.id.feed_list);
        // Orientation 0 is horizontal, so the chat tabs scroll sideways.
        feedLayoutManager = new LinearLayoutManager(context, 0, false);
        feedList.setLayoutManager(feedLayoutManager);
        // -2 means no saved highlight; when initViews runs again the old adapter still exists, and
        // its highlighted tab is carried over to the new adapter.
        long tabHighlight = -2;
        if (feedTabAdapter != null) {
            tabHighlight = feedTabAdapter.getTabHighlight();
        }
        feedTabAdapter = new FeedTabAdapter(null, context, this);
        if (tabHighlight != -2) {
            feedTabAdapter.setTabHighlight(tabHighlight);
            feedTabAdapter.notifyDataSetChanged();
        }
        feedList.setAdapter(feedTabAdapter);
        publicChatUri = ChatInGameController.getPublicChatUri();

        messageList = chatRoot.findViewById(R.id.message_list);
        messageLayoutManager = new LinearLayoutManager(context);
        // Orientation 1 is vertical; stackFromEnd makes items fill the list from its bottom edge.
        messageLayoutManager.setOrientation(1);
        messageLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(messageLayoutManager);
        messageList.setOnTouchListener(listTouchListener);
        messageAdapter = new GameChatMessageAdapter(null, context, this, LayoutInflater.from(context));
        publicMessageAdapter = new PublicGameChatMessageAdapter(null, context, this, LayoutInflater.from(context));
        // The list starts on the public adapter whatever publicChat holds; bindFeed attaches
        // activeAdapter once a feed is bound.
        activeAdapter = publicChat ? publicMessageAdapter : messageAdapter;
        messageAdapter.setAggregatePictures(false);
        messageList.setAdapter(publicMessageAdapter);

        activityText = chatRoot.findViewById(R.id.activity_text);

        chatPicture = chatRoot.findViewById(R.id.chat_picture);
        chatPicture.setOnClickListener(chatPictureClickListener);
        channelSelectView = chatRoot.findViewById(R.id.view_group_select_channel);
        channelSelectView.setOnClickListener(channelClickListener);
        channelNameText = chatRoot.findViewById(R.id.text_channel_name);
        channelNameText.setText(context.getString(R.string.omp_channel, channelNumber));
        channelPeopleText = chatRoot.findViewById(R.id.text_channel_people);
        titleText = chatRoot.findViewById(R.id.text_title);
        titleText.setOnClickListener(titleClickListener);

        notiButton = chatRoot.findViewById(R.id.image_button_noti);
        notiButton.setOnClickListener(notiClickListener);
        membersButton = chatRoot.findViewById(R.id.image_button_members);
        membersButton.setOnClickListener(membersClickListener);
        settingButton = chatRoot.findViewById(R.id.image_button_setting);
        settingButton.setOnClickListener(settingsClickListener);

        chatOverlay = chatRoot.findViewById(R.id.chat_overlay);

        messageInput = chatRoot.findViewById(R.id.text_to_send);
        messageInput.setOnEditorActionListener(editorActionListener);
        messageInput.addTextChangedListener(textWatcher);
        sendButton = chatRoot.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(sendClickListener);
        cameraButton = chatRoot.findViewById(R.id.btn_camera);
        cameraButton.setOnClickListener(cameraClickListener);

        stickerButton = chatRoot.findViewById(R.id.btn_sticker);
        stickerButton.setOnClickListener(stickerClickListener);

        textButton = chatRoot.findViewById(R.id.btn_text);
        textButton.setOnClickListener(textClickListener);
        textButtonRight = chatRoot.findViewById(R.id.btn_text_right);
        textButtonRight.setOnClickListener(textClickListener);

        voiceRecordButton = chatRoot.findViewById(R.id.btn_voice_record);
        voiceRecordButton.setOnClickListener(voiceClickListener);
        holdToRecordButton = chatRoot.findViewById(R.id.btn_to_record_voice);
        holdToRecordButton.setOnTouchListener(recordTouchListener);

        reconnectView = chatRoot.findViewById(R.id.view_group_reconnect);
        reconnectView.setOnClickListener(reconnectClickListener);

        tutorialView = chatRoot.findViewById(R.id.view_group_tutorial);
        tutorialProfileView = chatRoot.findViewById(R.id.view_group_tutorial_profile);

        // A single tap that reaches rootView closes the overlay, through rootTouchListener.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                navigate(Screen.Close);
                return true;
            }
        });

        // Turns realtime status pushes into the activity line: each typing, picture or audio
        // action for the current feed adds a line naming the sender. Pushes for other feeds and
        // actions without a known status add no text, and an empty or all-skipped batch hides the
        // line. bindFeed registers this listener only for private feeds.
        feedEventListener = new RealtimeFeedEventListener() {
            @Override
            public void onRealtimeMessage(Uri feedUri, List<RealtimePushObject> rtObjs) {
                if (context == null) return;
                if (rtObjs.size() == 0) {
                    activityText.setText(null);
                    activityText.setVisibility(View.GONE);
                    return;
                }

                StringBuilder sb = new StringBuilder();
                boolean hasActivity = false;
                // The current feed id is parsed per batch so pushes for a feed the user has since
                // left are filtered out.
                long feedId = ContentUris.parseId(currentFeedUri);
                for (RealtimePushObject rtObj : rtObjs) {
                    if (rtObj.action == null) continue;
                    if (feedId != rtObj.feedId) continue;
                    if (rtObj.action.contains(OmletFeedApi.StatusIndicator.TYPING.toString())) {
                        hasActivity = true;
                        sb.append(context.getString(R.string.someone_is_typing, rtObj.senderName));
                    } else if (rtObj.action.contains(OmletFeedApi.StatusIndicator.PICTURE.toString())) {
                        hasActivity = true;
                        sb.append(context.getString(R.string.someone_taking_picture, rtObj.senderName));
                    } else if (rtObj.action.contains(OmletFeedApi.StatusIndicator.AUDIO.toString())) {
                        hasActivity = true;
                        sb.append(context.getString(R.string.someone_recording_audio, rtObj.senderName));
                    } else {
                        Logger.debug(TAG, "Ignoring activity of type: " + rtObj.action);
                    }
                    sb.append("\n");
                }

                if (hasActivity) {
                    showActivity(sb.toString());
                } else {
                    activityText.setText(null);
                    activityText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onJoin(Uri feedUri) {
            }

            @Override
            public void onLeave(Uri feedUri) {
            }
        };

        // The chat control gets 68% of the screen width, but no less than the game_chat_view_width
        // dimension and no more than the screen; the remainder becomes extra right margin. On a
        // 1920-pixel screen 68% is 1305, so with a 1000-pixel dimension the control keeps 1305
        // pixels and gains a 615-pixel margin.
        readScreenSize();

        int minContentWidth = (int) (screenWidth * 0.68f);
        int chatViewWidth = (int) context.getResources().getDimension(R.dimen.game_chat_view_width);
        if (minContentWidth < chatViewWidth) {
            minContentWidth = chatViewWidth;
            if (minContentWidth > screenWidth) {
                minContentWidth = screenWidth;
                // When the control must fill the whole screen no area is left to tap outside it,
                // so tap-to-close is removed.
                rootView.setOnTouchListener(null);
            }
        }
        RelativeLayout.LayoutParams chatControlParams = (RelativeLayout.LayoutParams) chatControl.getLayoutParams();
        chatControlParams.rightMargin += screenWidth - minContentWidth;
        chatControl.setLayoutParams(chatControlParams);

        // Full-screen translucent window using the overlay's layoutType and flags; dimAmount 0.5
        // takes effect when those flags ask for dimming behind.
        windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                layoutType,
                windowFlags,
                PixelFormat.TRANSLUCENT);
        windowParams.dimAmount =0.5f;
        windowParams.gravity = Gravity.START;

        // Rebinds the current feed when initViews runs after a rotation; on first construction
        // currentFeedUri is null and bindFeed returns at once.
        bindFeed();
    }

    /**
     * Puts the overlay on screen. If the layout's orientation tag no longer matches the device, it
     * rebuilds through onConfigurationChanged instead, which calls show2 again with matching
     * views. Otherwise it adds the window, starts the chat-list loader, connects the api,
     * registers delivery and sync listeners, requests the public chat when it is selected but
     * unknown, refreshes the input bar and may show the first-run tutorial.
     */
    @Override
    public void show2() {
        visible = true;

        int currentOrientation = context.getResources().getConfiguration().orientation;
        String tag = (String) chatRoot.getTag();
        if (tag.equals("portrait") && currentOrientation != Configuration.ORIENTATION_PORTRAIT ||
                tag.equals("landscape") && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            onConfigurationChanged(currentOrientation);
            return;
        }
        addView(chatRoot, windowParams);

        chatRoot.setBackListener(this);
        fadeIn(chatRoot);

        // The listener is registered under LOADER_ID_CHATS and overlayShown is set before loading
        // starts, so the first cursor is routed correctly and hide knows to unregister.
        chatsLoader = createLoader(LOADER_ID_CHATS);
        chatsLoader.registerListener(0, this);
        overlayShown = true;
        chatsLoader.startLoading();

        api.messaging().registerDeliveryListener(deliveryListener);
        api.connect();
        api.messaging().registerSyncStateListener(this);

        if (publicChat && currentFeedUri == null) {
            chatListener.requestPublicChat(taskCompletedListener);
        }
        updateInputBar();
        feedList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        showTutorial();
    }

    /**
     * A visible overlay is hidden, rebuilt and shown again so loaders and listeners restart
     * against the new views; a hidden one is only rebuilt.
     */
    @Override
    public void onConfigurationChanged(int newOrientation) {
        super.onConfigurationChanged(newOrientation);

        if (visible) {
            hide();
            initViews();
            show2();
        } else {
            initViews();
        }
    }

    /**
     * Each loader is unregistered, stopped, detached from its adapter and reset, then nulled so a
     * later show2 or bindFeed creates fresh ones. Audio playback, the delivery listener and the
     * api connection are released, and a private feed is marked inactive, pairing the
     * markFeedActive call in bindFeed.
     */
    @Override
    public void hide() {
        visible = false;

        hideTutorial();
        chatRoot.setBackListener(null);
        fadeOutAndRemove(chatRoot);

        if (chatsLoader != null) {
            if (overlayShown) {
                chatsLoader.unregisterListener(this);
            }
            overlayShown = false;
            chatsLoader.stopLoading();
            // The adapter lets go of its cursor before reset, since resetting a CursorLoader
            // closes the cursor it delivered.
            feedTabAdapter.changeCursor(null);
            chatsLoader.reset();
            chatsLoader = null;
        }

        if (objectsLoader != null) {
            objectsLoader.unregisterListener(this);
            objectsLoader.stopLoading();
            activeAdapter.changeCursor(null);
            objectsLoader.reset();
            objectsLoader = null;
        }

        if (membersLoader != null) {
            membersLoader.unregisterListener(this);
            membersLoader.stopLoading();
            membersLoader.reset();
            membersLoader = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        api.messaging().unregisterDeliveryListener(deliveryListener);
        api.disconnect();
        if (currentFeedUri != null && !publicChat) {
            api.feeds().markFeedInactive(currentFeedUri);
        }
        feedList.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * From closed or keyboard mode Back closes the overlay; from voice mode it returns to keyboard
     * mode when text is typed and to closed mode otherwise. The key is consumed in every case.
     */
    @Override
    public boolean onBackPressed() {
        if (inputMode == INPUT_MODE_KEYBOARD || inputMode == INPUT_MODE_CLOSED) {
            navigate(Screen.Close);
        } else {
            inputMode = (messageInput.getText().length() == 0 ? INPUT_MODE_CLOSED : INPUT_MODE_KEYBOARD);
            updateInputBar();
        }
        return true;
    }

    @Override
    public void onQuitClicked() {
        navigate(Screen.Close);
    }

    /**
     * Minimizing needs a selected feed; without one a toast asks the user to wait.
     */
    @Override
    public void onMinimizeClicked() {
        if (currentFeedUri != null) {
            navigate(Screen.Cancel);
        } else {
            Toast.makeText(context, R.string.omp_wait_for_chat_load, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onContactsClicked() {
        callbacks.openFeedList();
    }

    /**
     * The spinner change is posted to the main thread because the sync callback is not assumed to
     * arrive there.
     */
    @Override
    public void onSyncStateChanged(final SyncState state) {
        OmlibUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                syncingProgress.setVisibility(state == SyncState.Running ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds the CursorLoader for one of the three ids: the chat list filtered by name with newest
     * activity first, the messages of currentFeedUri newest first, or the members of
     * currentFeedUri. The objects and members queries parse currentFeedUri, so it must be set
     * before they are created; any other id throws IllegalArgumentException.
     */
    public Loader<Cursor> createLoader(int loaderId) {
        switch (loaderId) {
            case LOADER_ID_CHATS:
                // searchQuery is bound as a parameter inside % wildcards, matching names that
                // contain it anywhere; for ab the pattern is %ab%.
                return new CursorLoader(
                        context,
                        OmletModel.Chats.getUri(context),
                        new String[]{
                                "_id",
                                "name",
                                "thumbnailHash",
                                "renderableTime",
                                "numUnread",
                                "memberCount",

                                "lastSenderName",
                                "lastSenderId",
                                "lastSenderOwned",
                                "lastSenderThumbnailHash",
                                "lastRenderableType",
                                "lastRenderableText"
                        },
                        "name LIKE ?",
                        new String[]{ "%" + searchQuery + "%" },
                        "renderableTime DESC"
                );

            case LOADER_ID_OBJECTS:
                return new CursorLoader(
                        context,
                        OmletModel.Objects.getUri(context),
                        new String[]{
                                "_id",
                                "SenderId",
                                "type",
                                "serverTimestamp",
                                "serverMetadata",

                                "text",
                                "messageStatus",

                                "thumbnailHash",
                                "thumbnailHeight",
                                "thumbnailWidth",
                                "fullsizeHash",
                                "fullsizeHeight",
                                "fullsizeWidth",
                                "gifHash",
                                "audioHash",
                                "fileHash",

                                "latitude",
                                "longitude",

                                "encodedLikes",
                                "encodedAggregateLikes",

                                "displayText",
                                "displayThumbnailHash",
                                "displayTitle",

                                "webCallback"
                        },
                        "feedId=?",
                        new String[]{
                                Long.toString(ContentUris.parseId(currentFeedUri))
                        },
                        "serverTimestamp DESC"
                );

            case LOADER_ID_MEMBERS:
                return new CursorLoader(
                        context,
                        OmletModel.MembersOfFeed.uriForFeed(context, ContentUris.parseId(currentFeedUri)),
                        new String[]{
                                "accountId",
                                "owned",
                                "lastRead",
                                "name",
                                "thumbnailHash"
                        },
                        null,
                        null,
                        null
                );
        }
        throw new IllegalArgumentException("Invalid loader requested");
    }

    /**
     * Chats go to the tab adapter followed by its section header item, messages replace the active
     * adapter's cursor and reveal the list, and members fill memberInfoMap before the messages are
     * redrawn with their details.
     */
    @Override
    public void onLoadComplete(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_CHATS:
                feedList.setVisibility(View.VISIBLE);
                feedTabAdapter.changeCursor((Cursor) data);
                feedTabAdapter.addSectionHeaderItem();
                break;

            case LOADER_ID_OBJECTS:
                activeAdapter.changeCursor((Cursor) data);
                showMessages();
                break;

            case LOADER_ID_MEMBERS:
                loadMembers((Cursor) data);
                activeAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Records whether the recorder started; recordTouchListener ignores touches while this is
     * false.
     */
    @Override
    public void onRecorderInitialized2(boolean success) {
        recording = success;
    }

    @Override
    public void onRecordingComplete2(int resultCode, File audioFile) {
        // Result 0 carries a finished recording; 0 and 1 hide the overlay at once
        if (resultCode == 0) {
            sendMessage(new AudioSendable(Uri.fromFile(audioFile), "audio/3gpp"));
        }

        if (resultCode == 1 || resultCode == 0) {
            chatOverlay.setVisibility(View.GONE);
        } else {
            // Other result codes leave the overlay up for two seconds before hideOverlayRunnable
            // hides it; a new press cancels that pending hide.
            chatOverlay.postDelayed(hideOverlayRunnable, 2000);
        }
    }

    /**
     * Sending needs a signed-in account, and in the public chat also a joined channel; private
     * feeds need only the login.
     */
    private boolean canSend() {
        return api.auth().isAuthenticated() &&
                (!publicChat || chatJoined);
    }

    /**
     * When sending is not possible the connection dialog offers a retry that calls sendMessage
     * again with the same sendable, so canSend is checked afresh on each attempt.
     */
    private void sendMessage(final Sendable sendable) {
        if (canSend()) {
            api.messaging().send(currentFeedUri, sendable);
        } else {
            showConnectionDialog(new Runnable() {
                public void run() {
                    sendMessage(sendable);
                }
            });
        }
    }

    /**
     * -2 means no feed is on screen, either because the overlay is hidden or because none is
     * selected.
     */
    public long getFeedId() {
        return currentFeedUri != null && visible ? ContentUris.parseId(currentFeedUri) : -2;
    }

    private void showMessages() {
        loadingProgress.setVisibility(View.GONE);
        messageList.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.GONE);
    }

    /**
     * Reads each member row into a MemberInfo keyed by account id, with a colour derived from the
     * id and a blob uri for the thumbnail when one exists. The map is the one bindFeed last
     * created, so members of an earlier feed are not carried over. The cursor is rewound first and
     * closed at the end, so it cannot be read again after this call.
     */
    private void loadMembers(Cursor cursor) {
        int idIdx = cursor.getColumnIndex("accountId");
        CursorReader cursorReader = OMSQLiteHelper.getInstance(context).getCursorReader(OMMemberOfFeed.class, cursor);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long accountId = cursor.getLong(idIdx);
            MemberInfo m = new MemberInfo();
            m.member = (OMMemberOfFeed) cursorReader.readObject(cursor);
            m.color = ColorGenerator.DEFAULT.getAlternateRandomColor(accountId);
            m.active = true;
            if (m.member.thumbnailHash != null) {
                m.thumbnailUri = OmletModel.Blobs.uriForBlob(context, m.member.thumbnailHash);
            }
            memberInfoMap.put(accountId, m);
            activeAdapter.setMemberDetails(memberInfoMap);
        }
        cursor.close();
    }

    /**
     * The first call also clears loadPending, which lets updateInputBar show the dimmed bar when
     * no feed is bound.
     */
    public void setJoined(boolean joined) {
        this.chatJoined = joined;
        loadPending = false;
        updateInputBar();
    }

    /**
     * Rebuilds the input bar from inputMode, publicChat, loadPending and currentFeedUri. It first
     * drops any recording overlay and, in voice mode, creates a new recorder, so every call
     * restarts recording state. When loading has finished with no feed, the inputs are shown
     * dimmed and disabled and the method stops; otherwise the buttons are reset and set per mode:
     * closed shows sticker and voice, keyboard shows send and sticker, voice shows hold-to-talk
     * and the right-hand text button.
     */
    final void updateInputBar() {
        chatOverlay.setVisibility(View.GONE);
        recording = false;
        if (recordOverlay != null) {
            chatOverlay.removeAllViews();
            recordOverlay = null;
        }
        if (inputMode == INPUT_MODE_RECORD_VOICE) {
            recordOverlay = new RecordingIndicatorLayout(context);
            recordOverlay.setControlListener(this);
            recordOverlay.initRecorder();
            chatOverlay.addView(recordOverlay);
        }

        // The camera button is only offered in private chats.
        cameraButton.setVisibility(publicChat ? View.GONE : View.VISIBLE);

        if (!loadPending && currentFeedUri == null) {
            sendButton.setVisibility(View.INVISIBLE);
            stickerButton.setVisibility(View.VISIBLE);
            stickerButton.setEnabled(false);
            stickerButton.setAlpha(0.5f);
            textButton.setVisibility(View.INVISIBLE);
            voiceRecordButton.setVisibility(View.VISIBLE);
            voiceRecordButton.setEnabled(false);
            voiceRecordButton.setAlpha(0.5f);
            textButtonRight.setVisibility(View.INVISIBLE);
            holdToRecordButton.setVisibility(View.INVISIBLE);
            messageInput.setEnabled(false);
            messageInput.setAlpha(0.5f);
            return;
        } else {
            voiceRecordButton.setEnabled(true);
            voiceRecordButton.setAlpha(1.0f);
            stickerButton.setEnabled(true);
            stickerButton.setAlpha(1.0f);
        }
        reconnectView.setVisibility(View.GONE);
        reconnectView.setVisibility(View.INVISIBLE);

        sendButton.setVisibility(View.INVISIBLE);
        stickerButton.setVisibility(View.VISIBLE);
        textButton.setVisibility(View.INVISIBLE);
        voiceRecordButton.setVisibility(View.INVISIBLE);
        textButtonRight.setVisibility(View.INVISIBLE);
        holdToRecordButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        messageInput.setEnabled(true);
        messageInput.setAlpha(1f);
        switch (inputMode) {
            case INPUT_MODE_CLOSED:
                sendButton.setVisibility(View.INVISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.INVISIBLE);
                voiceRecordButton.setVisibility(View.VISIBLE);
                textButtonRight.setVisibility(View.INVISIBLE);
                holdToRecordButton.setVisibility(View.INVISIBLE);
                break;

            case INPUT_MODE_KEYBOARD:
                sendButton.setVisibility(View.VISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.INVISIBLE);
                voiceRecordButton.setVisibility(View.INVISIBLE);
                textButtonRight.setVisibility(View.INVISIBLE);
                holdToRecordButton.setVisibility(View.INVISIBLE);
                break;

            case INPUT_MODE_RECORD_VOICE:
                sendButton.setVisibility(View.INVISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.INVISIBLE);
                voiceRecordButton.setVisibility(View.INVISIBLE);
                textButtonRight.setVisibility(View.VISIBLE);
                holdToRecordButton.setVisibility(View.VISIBLE);
                holdToRecordButton.setText(context.getResources().getString(R.string.hold_to_talk));
                holdToRecordButton.setTextColor(Color.parseColor("#6d6d6c"));
                break;
        }
    }

    private void openStickers() {
        navigate(Screen.StickerScreen);
    }

    private void showActivity(String text) {
        activityText.setText(text);
        activityText.setVisibility(View.VISIBLE);
    }

    private void showNotConnected() {
        showConnectionDialog(null);
    }

    /**
     * Without a login the host is asked to sign in and no dialog is shown. With a retry action the
     * dialog offers Retry and Cancel; without one it shows only OK, whose click just closes the
     * dialog.
     */
    private void showConnectionDialog(final Runnable retry) {
        if (!api.auth().isAuthenticated()) {
            callbacks.requireLogin();
            return;
        }

        String negativeTitle = (retry == null) ? context.getString(R.string.omp_ok) : context.getString(R.string.omp_cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.omp_not_connected))
                .setMessage(context.getString(R.string.omp_check_network))
                .setCancelable(true)
                .setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        if (retry != null) {
            builder.setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    retry.run();
                }
            });
        }
        builder.show();
    }

    public String getInputText() {
        return messageInput.getText().toString();
    }

    /**
     * Null or empty text leaves the current input untouched rather than clearing it.
     */
    public void setInputText(String inputText) {
        if (inputText == null || inputText.isEmpty()) return;
        messageInput.setText(inputText);
    }

    /**
     * Sends the typed text to currentFeedUri after clearing the field, which through textWatcher
     * returns the bar to closed mode. Text that as a whole matches a web URL goes through
     * SendToPublicChatTask; any other text goes as a plain text message. Empty input sends
     * nothing.
     */
    private void sendInput() {
        if (!canSend()) {
            showNotConnected();
            return;
        }

        if (currentFeedUri == null) return;

        String body = messageInput.getText().toString();
        if (!TextUtils.isEmpty(body)) {
            messageInput.setText("");
            if (Patterns.WEB_URL.matcher(body).matches()) {
                SendToPublicChatTask sendToPublicChatTask = new SendToPublicChatTask(context, currentFeedUri, null);
                sendToPublicChatTask.execute(body);
            } else {
                TextSendable s = SendUtils.createText(body);
                api.messaging().send(currentFeedUri, s, null);
            }


            messageList.scrollToPosition(0);
        }
    }

    /**
     * Feed id -1 stands for the public chat, any other id for a private feed. The previous private
     * feed is marked inactive first. If the public chat uri is not yet known, currentFeedUri
     * becomes null, selectFeed does nothing, and taskCompletedListener later selects the chat once
     * the requested uri arrives.
     */
    @Override
    public void onChatSelected(long feedId) {
        if (currentFeedUri != null && !publicChat) {
            api.feeds().markFeedInactive(currentFeedUri);
        }
        if (feedId == -1) {
            publicChat = true;
            currentFeedUri = publicChatUri;
            if (publicChatUri == null) {
                chatListener.requestPublicChat(taskCompletedListener);
            }
        } else {
            publicChat = false;
            currentFeedUri = OmletModel.Feeds.uriForFeed(context, feedId);
        }

        selectFeed();

        feedTabAdapter.setTabHighlight(feedId);
        feedTabAdapter.notifyDataSetChanged();

        // Scroll the tab list to this feed
        Cursor cursor = feedTabAdapter.getCursor();
        // The cursor is scanned for the row whose first column equals feedId and its position is
        // restored afterwards; a feed not found leaves row 0. The scroll target is one past that
        // row, so a feed at cursor row 2 scrolls the list to position 3.
        if (cursor != null) {

            int oldPos = cursor.getPosition();
            cursor.moveToPosition(-1);

            int desiredPosition = 0;
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) == feedId) {
                    desiredPosition = cursor.getPosition();
                    break;
                }
            }
            cursor.moveToPosition(oldPos);

            feedList.smoothScrollToPosition(desiredPosition + 1);
        }
    }

    /**
     * Requests for any feed other than this.feed are ignored. For that feed a confirmation dialog
     * removes the signed-in account from its members and then falls back to the public chat with
     * the tab list scrolled to the start.
     */
    @Override
    public void onQuitChat(final long feedId) {
        if (feedId != this.feed.id) {
            return;
        }

        // Confirm removal
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.leave_chat);
        builder.setMessage(context.getString(R.string.leave_chat_confirm, titleText.getText()));

        builder.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Uri uri = OmletModel.Feeds.uriForFeed(context, feedId);
                api.feeds().removeMemberFromFeed(uri, api.auth().getAccount());
                dialog.dismiss();
                onChatSelected(-1);
                feedList.scrollToPosition(0);
            }
        });

        builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog leaveDialog = builder.create();
        leaveDialog.getWindow().setType(layoutType);
        leaveDialog.show();
    }

    /**
     * Recomputes publicChat from the stored feed kind and picks the matching adapter after
     * tearing down the objects loader. The teardown follows the same order as in hide. The
     * loadFeed callback is posted to the main thread.
     */
    private void selectFeed() {
        // Nothing can be bound while no feed uri is known, for example while the public chat
        // request is pending.
        if (currentFeedUri == null) return;

        OMFeed feed = OMSQLiteHelper.getInstance(context).getObjectById(OMFeed.class, ContentUris.parseId(currentFeedUri));

        publicChat = feed != null && OmletFeedApi.FeedKind.Public.equals(feed.kind);
        if (objectsLoader != null) {
            objectsLoader.unregisterListener(this);
            objectsLoader.stopLoading();
            activeAdapter.changeCursor(null);
            objectsLoader.reset();
            objectsLoader = null;
        }
        // The adapter is switched only after the old objects loader has detached its cursor from
        // the previous adapter.
        activeAdapter = publicChat ? publicMessageAdapter : messageAdapter;
        if (membersLoader != null) {
            membersLoader.unregisterListener(this);
            membersLoader.stopLoading();
            membersLoader.reset();
            membersLoader = null;
        }
        bindFeed();

        OmlibUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callbacks.loadFeed(ContentUris.parseId(currentFeedUri), true);
            }
        });
    }

    /**
     * Clears the activity line, starts realtime events for a private feed, reads the stored feed
     * to set publicChat and the header views, then starts the members and objects loaders. It
     * returns at once when no feed is known, including a public chat whose uri has not arrived,
     * and a feed missing from the database sends the user back to the public chat.
     */
    private void bindFeed() {
        if ((publicChat && publicChatUri == null) || currentFeedUri == null) return;

        activityText.setText(null);
        activityText.setVisibility(View.GONE);
        OMFeed feed = OMSQLiteHelper.getInstance(context).getObjectById(OMFeed.class, ContentUris.parseId(currentFeedUri));
        if (currentFeedUri != null && !publicChat) {
            api.feeds().markFeedActive(currentFeedUri, feedEventListener);
        }
        if (feed == null) {
            // The feed is gone; fall back to the public chat
            onChatSelected(-1);
            return;
        }
        // publicChat is derived from the stored feed kind, whatever value it held before.
        publicChat = OmletFeedApi.FeedKind.Public.equals(feed.kind);

        if (publicChat) {
            // The channel head count is fetched in the background only for public chats.
            new MemberCountTask().execute(currentFeedUri);
        }

        // A fresh member map for each feed keeps members of the previous feed out of the new
        // message list.
        memberInfoMap = new HashMap<Long, MemberInfo>();
        showLoading();
        messageList.setAdapter(activeAdapter);

        if (publicChat) {
            // The public chat picture is a round badge showing the first letter of the public_chat
            // string in upper case.
            chatPicture.setImageDrawable(TextDrawable.builder().buildRound(context.getString(R.string.public_chat).substring(0, 1).toUpperCase(), Color.parseColor("#2eacd4")));
            channelSelectView.setVisibility(View.VISIBLE);
            channelNameText.setText(context.getString(R.string.omp_channel, channelNumber));
            titleText.setText("");
            membersButton.setVisibility(View.GONE);
            settingButton.setVisibility(View.GONE);
        } else {
            chatPicture.setAccountInfo(feed.id, feed.name, feed.thumbnailHash);
            channelSelectView.setVisibility(View.GONE);
            titleText.setText(feed.name);
            membersButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
        }

        // Notifications default to on; the stored notifenabled flag for this feed id is inverted,
        // so a selected button means muted.
        notiButton.setSelected(!prefs.getBoolean("notifenabled" + feed.id, true));

        updateInputBar();

        // Each loader is registered under its own id, which onLoadComplete switches on.
        membersLoader = createLoader(LOADER_ID_MEMBERS);
        membersLoader.startLoading();
        membersLoader.registerListener(LOADER_ID_MEMBERS, this);
        objectsLoader = createLoader(LOADER_ID_OBJECTS);
        objectsLoader.startLoading();
        objectsLoader.registerListener(LOADER_ID_OBJECTS, this);
    }

    private void readScreenSize() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * The keyboard counts as open when the root view is more than 100 pixels shorter than the
     * screen: on a 1080-pixel screen a 700-pixel root counts as open, a 1000-pixel root does not.
     */
    private boolean isKeyboardShown() {
        return screenHeight - rootView.getHeight() > 100;
    }

    private void hideKeyboard() {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * Package-visible so TextButtonClickListener can open the keyboard on the message field.
     */
    final void showKeyboard() {
        messageInput.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Releases any earlier player, then plays the audio blob for the hash through a file
     * descriptor. When media volume is under 15% of its maximum, for example 2 of 15, the volume
     * is set to its current level with the volume panel shown. IO and network errors are only
     * logged.
     */
    private void playAudio(byte[] audioHash) {
        Context context = this.context;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        FileInputStream fileInputStream = null;
        try {
            int streamType = AudioManager.STREAM_MUSIC;
            AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            int curVolume = am.getStreamVolume(streamType);
            int maxVolume = am.getStreamMaxVolume(streamType);
            float percentage = ((float) curVolume) / maxVolume;
            if (percentage < 0.15) {
                am.setStreamVolume(streamType, curVolume, AudioManager.FLAG_SHOW_UI);
            }

            File f = api.blobs().getBlobForHash(audioHash, true, null);
            fileInputStream = new FileInputStream(f);
            // available on a freshly opened local file stream gives its byte count, used as the
            // data length from offset 0.
            long length = fileInputStream.available();
            FileDescriptor fileDescriptor = fileInputStream.getFD();
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setDataSource(fileDescriptor,0,length);
            // The stream is closed once setDataSource holds the descriptor; the finally block
            // closes it again on error paths, and closing an already closed stream has no effect.
            fileInputStream.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The field is set only after start succeeds, so hide and the next playAudio release
            // only a player that was started.
            this.mediaPlayer = mediaPlayer;
        } catch (IOException e) {
            Logger.warn(TAG, "Audio playback error", e);
        } catch (NetworkException e) {
            Logger.warn(TAG, "Audio playback error", e);

        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Tapping a message hides the keyboard when it is open; otherwise it collapses the input bar
     * to closed mode.
     */
    @Override
    public void onClickItemView(OMObject item) {
        if (isKeyboardShown()) {
            hideKeyboard();
        } else {
            inputMode = INPUT_MODE_CLOSED;
            updateInputBar();
        }
    }

    /**
     * Liking and resetting likes need the same login and join checks as sending.
     */
    @Override
    public void onClickLikeHeart(long objectId) {
        if (!canSend()) {
            showNotConnected();
            return;
        }
        api.messaging().like(objectId);
    }

    @Override
    public void onLongClickLikeHeart(long objectId) {
        if (!canSend()) {
            showNotConnected();
            return;
        }
        api.messaging().resetLikes(objectId);
    }

    /**
     * The gallery screen receives the feed id, the object id and both image hashes; currentFeedUri
     * must be set for the feed id to parse.
     */
    @Override
    public void onClickPicture(OMObject item) {
        Bundle bundle = new Bundle();
        bundle.putLong("FEED_ID_KEY", ContentUris.parseId(currentFeedUri));
        bundle.putLong("PIC_ID_KEY", item.id);
        bundle.putByteArray("PIC_THUMBNAIL_HASH_KEY", item.thumbnailHash);
        bundle.putByteArray("PIC_FULLSIZE_HASH_KEY", item.fullsizeHash);
        navigateWithArgs(Screen.SideswipeGallery, bundle);
    }

    @Override
    public void onClickPlayAudioClip(byte[] audioHash) {
        playAudio(audioHash);
    }

    @Override
    public void onClickProfilePicture(String profileId) {
        Bundle bundle = new Bundle();
        bundle.putString("ACCOUNT_KEY", profileId);
        navigateWithArgs(Screen.ProfileScreen, bundle);
    }

    private final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            chatOverlay.setVisibility(View.GONE);
        }
    };

    /**
     * Places the create-chat button just right of the tabs by allowing 84 dp per tab item, capped
     * at the tab list's measured width; with 3 items the left margin is the pixel size of 252 dp.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int measuredWidth = feedList.getMeasuredWidth();
            int calculatedWidth = BitmapUtils.dpToPx(context, feedTabAdapter.getItemCount() * 84);
            if (calculatedWidth > measuredWidth) calculatedWidth = measuredWidth;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) createChatButton.getLayoutParams();
            // Setting the same margin again would request another layout, and so on for ever.
            if (params.leftMargin == calculatedWidth) return;
            params.leftMargin = calculatedWidth;
            createChatButton.setLayoutParams(params);
        }
    };

    /**
     * Tracks upload progress per object: a transfer start records 0, progress events record
     * bytesDone divided by bytesTotal, and delivery completion removes the entry, with each change
     * pushed to the active adapter. Completion or failure of a single attachment is only logged.
     */
    private MessageDeliveryListener deliveryListener = new MessageDeliveryListener() {
        @Override
        public void onObjectDeliveryScheduled(long objId, int numAttachments) {
            Logger.debug(TAG, "Object scheduled for delivery: " + objId + " with " + numAttachments + " attachments");
        }

        @Override
        public void onObjectSent(long objId) {
            Logger.debug(TAG, "Object sent: " + objId);
        }

        @Override
        public void onAttachmentTransferBegin(long objectId, int attachmentIndex, int numAttachments) {
            Logger.debug(TAG, "Object blob transfer begin: " + objectId + ", #" + (attachmentIndex + 1) + " of " + numAttachments);
            attachmentProgressMap.put(objectId, 0.0f);
            refreshAttachmentProgress();
        }

        @Override
        public void onAttachmentTransferComplete(long objectId, int attachmentIndex, int numAttachments) {
            Logger.debug(TAG, "Object blob transfer complete: " + objectId + ", #" + (attachmentIndex + 1) + " of " + numAttachments);
        }

        @Override
        public void onAttachmentTransferFailed(long objId, int attachmentIndex, int numAttachments) {
            Logger.debug(TAG, "Object blob transfer failed: " + objId + ", #" + (attachmentIndex + 1) + " of " + numAttachments);
        }

        @Override
        public void onAttachmentProgress(long objectId, int attachmentIndex, int numAttachments, long bytesPerSecond, long msLeft, long bytesDone, long bytesTotal) {
            // For 256000 of 1024000 bytes progress is 0.25, logged as 25.0%.
            float progress = (float) bytesDone / bytesTotal;
            Logger.debug(TAG, "Object blob transfer progress: " + objectId + ", #" + (attachmentIndex + 1) + " of " + numAttachments + ": " + ((int) (progress * 1000f)) / 10f + "%");
            attachmentProgressMap.put(objectId, progress);
            refreshAttachmentProgress();
        }

        @Override
        public void onDeliveryComplete(long objectId) {
            Logger.debug(TAG, "Object delivery complete! " + objectId);
            attachmentProgressMap.remove(objectId);
            refreshAttachmentProgress();
        }

        private void refreshAttachmentProgress() {
            MessageAdapterBase adapter = activeAdapter;
            if (adapter != null) {
                adapter.setAttachmentProgress(attachmentProgressMap);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Sends on the keyboard's Send action and also when actionId equals KeyEvent.ACTION_DOWN,
     * whose value 0 is the same as IME_ACTION_UNSPECIFIED. The bar collapses to closed mode only
     * when the keyboard is already gone.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == KeyEvent.ACTION_DOWN) {
                sendInput();
                handled = true;
                if (!isKeyboardShown()) {
                    inputMode = INPUT_MODE_CLOSED;
                    updateInputBar();
                    hideKeyboard();
                }
            }
            return handled;
        }
    };

    /**
     * Every edit reports a typing or nothing status to the current feed and switches between
     * closed and keyboard modes by whether any text remains.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (currentFeedUri != null) {
                if (text.isEmpty()) {
                    api.feeds().sendActiveStatusIndicator(currentFeedUri, OmletFeedApi.StatusIndicator.NOTHING);
                } else {
                    api.feeds().sendActiveStatusIndicator(currentFeedUri, OmletFeedApi.StatusIndicator.TYPING);
                }
            }
            if (text.isEmpty()) {
                inputMode = INPUT_MODE_CLOSED;
            } else {
                inputMode = INPUT_MODE_KEYBOARD;
            }
            updateInputBar();
        }
    };

    /**
     * Repeats the public chat request after an earlier one returned no uri.
     */
    private View.OnClickListener reconnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chatListener.requestPublicChat(taskCompletedListener);
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendInput();
        }
    };

    private View.OnClickListener textClickListener = new TextButtonClickListener(this);

    /**
     * Without audio record permission nothing changes; otherwise the bar switches to voice mode,
     * which makes updateInputBar create and initialise a recorder.
     */
    private View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Utils.checkAudioRecordPermission(context)) {
                return;
            }

            inputMode = INPUT_MODE_RECORD_VOICE;
            updateInputBar();
            if (isKeyboardShown()) {
                hideKeyboard();
            }
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNotConnected();
        }
    };

    /**
     * Pressing starts recording and sends an audio status; dragging more than 80 pixels above the
     * button switches to release-to-cancel and back; lifting stops the recorder, keeping or
     * discarding the clip by that flag; a cancelled gesture discards it. Touches are ignored until
     * the recorder reports success.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!recording) return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    releaseToCancel = false;
                    recordOverlay.setDisplayReleaseToCancel(releaseToCancel);
                    // A new press cancels any delayed hide still pending from the previous clip.
                    chatOverlay.removeCallbacks(hideOverlayRunnable);
                    chatOverlay.setVisibility(View.VISIBLE);

                    holdToRecordButton.setText(context.getResources().getString(R.string.release_to_send));
                    holdToRecordButton.setTextColor(Color.WHITE);

                    recordOverlay.startRecording();
                    api.feeds().sendActiveStatusIndicator(currentFeedUri, OmletFeedApi.StatusIndicator.AUDIO);
                    // DOWN and UP return false so the button's own touch handling still runs; MOVE
                    // and CANCEL return true.
                    return false;

                case MotionEvent.ACTION_MOVE:
                    // getY is relative to the button, so a negative value is above its top edge:
                    // -81 cancels, -80 does not.
                    boolean shouldCancel = event.getY() < -80;
                    if (releaseToCancel) {
                        if (!shouldCancel) {
                            holdToRecordButton.setText(context.getResources().getString(R.string.release_to_send));
                            holdToRecordButton.setTextColor(Color.WHITE);
                            releaseToCancel = false;
                            recordOverlay.setDisplayReleaseToCancel(releaseToCancel);
                        }
                    } else {
                        if (shouldCancel) {
                            holdToRecordButton.setText(context.getResources().getString(R.string.release_to_cancel));
                            holdToRecordButton.setTextColor(Color.WHITE);
                            releaseToCancel = true;
                            recordOverlay.setDisplayReleaseToCancel(releaseToCancel);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    holdToRecordButton.setText(context.getResources().getString(R.string.hold_to_talk));
                    holdToRecordButton.setTextColor(Color.parseColor("#6d6d6c"));
                    recordOverlay.stopRecording(releaseToCancel);
                    api.feeds().sendActiveStatusIndicator(currentFeedUri, OmletFeedApi.StatusIndicator.NOTHING);
                    messageList.scrollToPosition(0);
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    recordOverlay.stopRecording(true);
                    break;
            }

            return true;
        }
    };

    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.onNotify(1, currentFeedUri);
        }
    };

    /**
     * Stickers need the same checks as sending; the keyboard is hidden with keyboardPending set so
     * keyboardListener leaves the input mode alone while it closes.
     */
    private View.OnClickListener stickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!canSend()) {
                showNotConnected();
                return;
            }

            openStickers();
            if (isKeyboardShown()) {
                keyboardPending = true;
                hideKeyboard();
            }
        }
    };

    private View.OnClickListener channelClickListener = new ChannelPickerClickListener(this);

    /**
     * Receives the public chat uri from chatListener requests. A null uri hides the spinner and
     * the list and shows the reconnect view; a real uri is stored and, only while the public chat
     * is still the selected kind, made the current feed and bound through selectFeed.
     */
    final GetPublicChatTask.OnTaskCompleted taskCompletedListener = new GetPublicChatTask.OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Uri uri) {
            publicChatUri = uri;
            if (publicChatUri == null) {
                loadingProgress.setVisibility(View.GONE);
                messageList.setVisibility(View.INVISIBLE);
                reconnectView.setVisibility(View.VISIBLE);
            } else if (publicChat) {
                currentFeedUri = publicChatUri;
                selectFeed();
            }
        }
    };

    private View.OnClickListener chatPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The public chat has no chat picture action.
            if (publicChat) return;

            host.onNotify(2, currentFeedUri);
        }
    };

    private View.OnClickListener titleClickListener = new RenameChatClickListener(this);

    private View.OnClickListener notiClickListener = new NotificationToggleClickListener(this);

    private View.OnClickListener membersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigate(Screen.ChatMembersScreen);
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigate(Screen.ChatSettingsScreen);
        }
    };

    /**
     * Fetches the public chat's members off the main thread and shows their count in
     * channelPeopleText. The uri is compared with currentFeedUri both before and after the fetch,
     * so a result for a feed the user has since left is dropped.
     */
    private class MemberCountTask extends AsyncTask<Uri, Void, List<ChatMember>> {
        Uri uri;

        @Override
        protected void onPreExecute() {
            channelPeopleText.setText("");
        }

        @Override
        protected List<ChatMember> doInBackground(Uri... params) {
            uri = params[0];
            if (!uri.equals(currentFeedUri)) return null;

            final OMFeed feed = OMSQLiteHelper.getInstance(context).getObjectById(OMFeed.class, ContentUris.parseId(uri));
            publicChat = OmletFeedApi.FeedKind.Public.equals(feed.kind);

            List<ChatMember> members;
            try {
                members = api.getLdClient().Feed.getPublicChatMembers(feed);
            } catch (NetworkException e) {
                Logger.error(TAG, "Couldnt get public chat members", e);
                members = null;
            }
            return members;
        }

        @Override
        protected void onPostExecute(List<ChatMember> members) {
            if (!uri.equals(currentFeedUri)) return;

            if (members == null) {
                members = Collections.emptyList();
            }

            int count = members.size();
            // A count of 0, also used when the request failed, leaves the label empty.
            String text = count > 0 ? String.valueOf(count) : "";
            channelPeopleText.setText(text);
        }
    }

    /**
     * Touching the message list hides the keyboard and returns false so the list still scrolls.
     */
    private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            return false;
        }
    };

    /**
     * Consumes every touch on the root so that only the gesture detector decides what a tap does.
     */
    private View.OnTouchListener rootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * After the sticker button hid the keyboard this waits until the keyboard is gone and clears
     * the pending flag; otherwise, while the keyboard is open, it sets keyboard mode when text is
     * present and closed mode when not.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (keyboardPending) {
                if (isKeyboardShown()) return;
                keyboardPending = false;
            } else if (isKeyboardShown()) {
                inputMode = (messageInput.getText().length() == 0 ? INPUT_MODE_CLOSED : INPUT_MODE_KEYBOARD);
                updateInputBar();
            }
        }
    };

    /**
     * Private chat adapter that makes story items clickable: post links open through OpenPostTask,
     * other links through an ACTION_VIEW intent, and items without a link show a toast. Post links
     * hide the url line and show a play badge only for video posts.
     */
    class GameChatMessageAdapter extends MessageAdapter {
        public GameChatMessageAdapter(Cursor c, Context context, OnMessageAdapterListener listener, LayoutInflater inflater) {
            super(c, context, listener, inflater);
        }

        @Override
        protected void bindStory(MessageAdapterBase.StoryHolder holder, OMObject obj) {
            super.bindStory(holder, obj);

            // webCallback is parsed once per bind and captured by the click listener, so a null
            // uri selects the toast branch.
            final Uri uri = obj.webCallback != null ? Uri.parse(obj.webCallback) : null;

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OpenPostTask.isPostUri(uri)) {
                        OpenPostTask openPostTask = new OpenPostTask(context, uri.toString(), false);
                        openPostTask.execute();
                    } else if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "No url to open", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if (OpenPostTask.isPostUri(uri)) {
                if (OpenPostTask.isVideoUri(uri)) {
                    holder.contentDecoration.setVisibility(View.VISIBLE);
                    holder.contentDecoration.setImageResource(R.drawable.omp_btn_play);
                } else {
                    holder.contentDecoration.setVisibility(View.GONE);
                }
                holder.url.setVisibility(View.GONE);
            } else {
                holder.contentDecoration.setVisibility(View.GONE);
                holder.url.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same story handling as GameChatMessageAdapter, plus the public chat text colour on title and
     * caption.
     */
    class PublicGameChatMessageAdapter extends PublicMessageAdapter {
        public PublicGameChatMessageAdapter(Cursor c, Context context, OnMessageAdapterListener listener, LayoutInflater inflater) {
            super(c, context, listener, inflater);
        }

        @Override
        protected void bindStory(MessageAdapterBase.StoryHolder holder, OMObject obj) {
            super.bindStory(holder, obj);

            holder.title.setTextColor(ContextCompat.getColor(context, R.color.oml_public_chat_text));
            holder.caption.setTextColor(ContextCompat.getColor(context, R.color.oml_public_chat_text));

            final Uri uri = obj.webCallback != null ? Uri.parse(obj.webCallback) : null;

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OpenPostTask.isPostUri(uri)) {
                        OpenPostTask openPostTask = new OpenPostTask(context, uri.toString(), false);
                        openPostTask.execute();
                    } else if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "No url to open", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if (OpenPostTask.isPostUri(uri)) {
                if (OpenPostTask.isVideoUri(uri)) {
                    holder.contentDecoration.setVisibility(View.VISIBLE);
                    holder.contentDecoration.setImageResource(R.drawable.omp_btn_play);
                } else {
                    holder.contentDecoration.setVisibility(View.GONE);
                }
                holder.url.setVisibility(View.GONE);
            } else {
                holder.contentDecoration.setVisibility(View.GONE);
                holder.url.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the profile tutorial only while the firsttutorialprofile flag is unset, and sets the
     * flag at once, so it appears on one show2 only. A touch on the tutorial, the end of its
     * animation or hide dismisses it.
     */
    private void showTutorial() {
        if (!prefs.getBoolean("firsttutorialprofile", false)) {
            tutorialView.setVisibility(View.VISIBLE);
            tutorialProfileView.setVisibility(View.VISIBLE);
            tutorialView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideTutorial();
                    return false;
                }
            });
            Animation upDown = AnimationUtils.loadAnimation(context, R.anim.omp_tutorial_down_to_up);
            tutorialProfileView.startAnimation(upDown);
            upDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideTutorial();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            prefs.edit().putBoolean("firsttutorialprofile", true).apply();
        }
    }

    private void hideTutorial() {
        // The running animation is stopped before the views are hidden so its end callback is not
        // left pending on a hidden view.
        tutorialProfileView.clearAnimation();
        tutorialView.setVisibility(View.GONE);
        tutorialProfileView.setVisibility(View.GONE);
    }
}
