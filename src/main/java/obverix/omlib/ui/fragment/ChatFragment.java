/*
 * Runs one chat screen. Two cursor loaders read a feed's messages and members into a reversed
 * RecyclerView, and the Omlib API sends text, link stories, pictures and recorded audio to that
 * feed. An integer layout mode drives the input bar: 0 for empty text, 1 for typed text, 2 for the
 * sticker panel and 3 for voice recording. updateLayout must run after each change to that mode,
 * since it shows the matching buttons, sticker fragment and audio recorder fragment. onResume
 * connects, registers the delivery listener and marks the feed active for realtime activity
 * indicators; onPause undoes these, except that the feed stays active while the camera is open.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.RealtimeFeedEventListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.AudioSendable;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.ui.adapter.MemberInfo;
import obverix.omlib.ui.adapter.MessageAdapter;
import obverix.omlib.ui.adapter.MessageAdapterBase;
import obverix.omlib.ui.util.ColorGenerator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import obverix.imaging.Logger;

import omlet.game.sdk.R;

/**
 * Fragment for chat.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MessageAdapterBase.OnMessageAdapterListener,
        AudioRecorderHeadlessFragment.Listener {
    /**
     * Tag used for every log line written by this class.
     */
    public static final String TAG = "ChatFragment";
    /**
     * Argument key under which newInstance stores the feed URI and onCreate reads it back.
     */
    public static final String EXTRA_FEED_URI = "feedUri";
    /******************************* variables ****************************************/
    private Activity activity;

    /**
     * Content URI of the shown feed. Its trailing numeric id filters the message and member
     * queries, and every send and status indicator targets this URI.
     */
    private Uri feedUri;
    private OmlibApiManager omlib;
    /**
     * True from the camera launch in takePicture until onActivityResult gets request 1. While set,
     * onPause leaves the feed marked active.
     */
    private boolean takingPicture;
    /**
     * Input layout state: 0 no text typed, 1 text typed, 2 sticker panel, 3 voice recording. It is
     * saved under the "layout" key and applied by updateLayout.
     */
    private int layoutMode;
    /**
     * Set when the sticker button closes an open keyboard. globalLayoutListener then ignores
     * layouts until the keyboard is gone, so the sticker mode is not replaced by text mode.
     */
    private boolean waitingForKeyboard;
    /**
     * Whether the finger has moved far enough above the record button that releasing discards the
     * recording instead of sending it.
     */
    private boolean releaseToCancel;
    /* Whether the audio recorder is ready and initialized. */
    private boolean recorderReady;
    /**
     * Created lazily on the first showStickers call, then reused for later shows and hides.
     */
    private StickersFragment stickersFragment;
    /**
     * The host activity cast in onAttach and cleared in onDetach; receives navigation callbacks.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Layout root that isKeyboardOpen compares against the window's root view height.
     */
    private View rootView;
    /**
     * Container for the audio recorder fragment. It is visible while a recording runs and hidden
     * when the recording completes or updateLayout runs.
     */
    private ViewGroup chatOverlay;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton membersButton;
    private ImageButton settingButton;
    private RecyclerView messageList;
    private LinearLayoutManager layoutManager;
    private ImageButton sendButton;
    private ImageButton cameraButton;
    private ImageButton stickerButton;
    private ImageButton voiceRecordButton;
    private ImageButton textButton;
    private ImageButton textRightButton;
    private Button recordVoiceButton;
    private EditText messageEdit;
    private View stickerHolder;
    private MessageAdapter messageAdapter;
    private ProgressBar loadingProgress;
    private TextView activityText;
    /**
     * Member info keyed by account id. loadMembers fills it and passes it to the adapter for
     * sender colors and thumbnails.
     */
    private Map<Long, MemberInfo> memberDetails;
    /**
     * Upload progress from 0 to 1 keyed by object id, handed to the adapter. An entry is added
     * when an attachment transfer begins and removed when delivery completes.
     */
    private Map<Long, Float> attachmentProgress;

    /**
     * Receives other members' live activity for this feed once onResume passes it to
     * markFeedActive.
     */
    private RealtimeFeedEventListener realtimeListener;

    /******************************* public interfaces ****************************************/
    public interface OnFragmentInteractionListener {
        /**
         * Called with a tapped picture message's thumbnail hash, full-size hash and object id.
         */
        void onPictureClicked(byte[] thumbnailHash, byte[] fullsizeHash, long clickedObj);

        /**
         * Called when the members button in the title bar is pressed.
         */
        void onChatMembers();

        /**
         * Called when the settings button in the title bar is pressed.
         */
        void onChatSetting();

        /**
         * Called with the account id whose profile picture was tapped in a message.
         */
        void onFriendProfile(String ArgAcc);
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param feedUri OMFeed URI of current chat
     * @return A new instance of fragment ChatFragment.
     */
    public static ChatFragment newInstance(Uri feedUri) {
        // The feed URI travels in the arguments bundle, which the framework keeps when it
        // recreates the fragment, and onCreate reads it from there.
        final ChatFragment fragment = new ChatFragment();  // new instance

        final Bundle args = new Bundle();    // bundle the arguments
        args.putParcelable(EXTRA_FEED_URI, feedUri);
        fragment.setArguments(args);

        return fragment;
    }

    /******************************* override methods ****************************************/

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Per-activity API entry point used for connecting, sending, likes and feed status.
        omlib = OmlibApiManager.getInstance(getActivity());
        memberDetails = new HashMap<Long, MemberInfo>();
        attachmentProgress = new HashMap<Long, Float>();
        takingPicture = false;

        // With no arguments feedUri stays null and the check below closes the screen.
        if (getArguments() != null) {
            feedUri = getArguments().getParcelable(EXTRA_FEED_URI);
        }
        // Without a feed URI the host is sent back and the method returns before the adapter,
        // loaders and realtime listener exist.
        if (feedUri == null) {
            Toast.makeText(activity, R.string.no_feed_specified, Toast.LENGTH_LONG).show();
            activity.onBackPressed();
            return;
        }

        // Restores the layout mode saved by onSaveInstanceState; a fresh start leaves it at 0.
        if (savedInstanceState != null) {
            layoutMode = savedInstanceState.getInt("layout", 0);
        }

        // create and register message adapter and loader manager
        messageAdapter = new MessageAdapter(null, activity, this, activity.getLayoutInflater());
        // The members loader (id 1) starts before the messages loader (id 0). Both results arrive
        // in onLoadFinished, routed by these ids.
        getLoaderManager().initLoader(1, null, this);   // load people
        getLoaderManager().initLoader(0, null, this);   // load message
        
        // Turns realtime push objects into a status line under the messages; an empty list clears
        // it.
        realtimeListener = new RealtimeFeedEventListener() {
            @Override
            public void onRealtimeMessage(Uri feedUri, List<RealtimePushObject> pushObjs) {
                // Callbacks can arrive after onDetach has nulled the activity, and are dropped
                // then.
                if (ChatFragment.this.activity == null) {       // fragment is detached
                    return;
                }

                boolean isUserInteracting = false;

                // No push objects means nobody is active, so the status line is cleared and
                // hidden.
                if (pushObjs.size() == 0){
                    activityText.setText(null);
                    activityText.setVisibility(View.GONE);
                    return;
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Each object with a non-null action appends one line: a typing, picture or
                    // recording message with the sender's name, or nothing for other actions, and
                    // a newline either way.
                    for (RealtimePushObject pushObj:pushObjs) {
                        if (pushObj.action==null){
                            continue;
                        }
                        // The match uses contains on the action string, so any action that
                        // includes the indicator's name counts.
                        if(pushObj.action.contains(OmletFeedApi.StatusIndicator.TYPING.toString())) {
                            isUserInteracting = true;
                            sb.append(ChatFragment.this.activity.getString(R.string.someone_is_typing, pushObj.senderName));
                        } else if(pushObj.action.contains(OmletFeedApi.StatusIndicator.PICTURE.toString())) {
                            isUserInteracting = true;
                            sb.append(ChatFragment.this.activity.getString(R.string.someone_taking_picture, pushObj.senderName));
                        } else if(pushObj.action.contains(OmletFeedApi.StatusIndicator.AUDIO.toString())) {
                            isUserInteracting = true;
                            sb.append(ChatFragment.this.activity.getString(R.string.someone_recording_audio, pushObj.senderName));
                        } else {
                            Logger.debug(TAG, "Ignoring activity of type: " + pushObj.action);
                        }
                        sb.append("\n");
                    }
                    // The text is shown only if at least one object was typing, taking a picture
                    // or recording. Example: one TYPING and one unknown action give the typing
                    // line followed by two newlines. With only unknown actions the line is
                    // cleared.
                    if (isUserInteracting) {    // update user interactions and return
                        showActivityText(sb.toString());
                        return;
                    } else {
                        activityText.setText(null);
                        activityText.setVisibility(View.GONE);
                        return;
                    }
                }

            }

            @Override
            public void onJoin(Uri feedUri) {
                Logger.debug(TAG, "Joined realtime feed: " + feedUri);
            }

            @Override
            public void onLeave(Uri feedUri) {
                Logger.debug(TAG, "Left realtime feed: " + feedUri);
            }
        };
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate so the same input panel returns after recreation.
        outState.putInt("layout", layoutMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the current layout mode, including one restored from saved state.
        updateLayout();
        // Registered here and unregistered in onPause, so progress updates reach the adapter only
        // while resumed.
        omlib.messaging().registerDeliveryListener(deliveryListener);

        omlib.connect();
        // Marks the feed active with realtimeListener so activity events start arriving; onPause
        // reverses this.
        omlib.feeds().markFeedActive(feedUri, realtimeListener);

        final OMSQLiteHelper helper = OMSQLiteHelper.getInstance(activity);
        // Looks up the feed row by the URI's trailing id to set the title. An unknown feed shows a
        // toast and finishes the whole activity.
        final OMFeed feed = helper.getObjectById(OMFeed.class, ContentUris.parseId(feedUri));
        if (feed != null) {
            titleText.setText(feed.name);
        } else {
            Toast.makeText(activity, "Could not find feed", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases any clip started by playAudio.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        omlib.messaging().unregisterDeliveryListener(deliveryListener);

        omlib.disconnect();
        // Skipped while takingPicture is set, between takePicture launching the camera and
        // onActivityResult receiving request 1.
        if (!takingPicture) {
            omlib.feeds().markFeedInactive(feedUri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.oml_fragment_chat, container, false);

        loadingProgress = (ProgressBar) v.findViewById(R.id.loading);
        activityText = (TextView) v.findViewById(R.id.activity_text);
        messageEdit = (EditText) v.findViewById(R.id.text_to_send);
        // The keyboard's send action and every text change both go through listeners declared
        // below.
        messageEdit.setOnEditorActionListener(editorActionListener);
        messageEdit.addTextChangedListener(textWatcher);
        layoutManager = new LinearLayoutManager(activity);
        // Orientation 1 is LinearLayoutManager.VERTICAL. With reverse layout, adapter position 0
        // is drawn at the bottom, so the newest row of the serverTimestamp DESC query appears last
        // on screen.
        layoutManager.setOrientation(1);
        layoutManager.setReverseLayout(true);
        titleText = (TextView) v.findViewById(R.id.text_title);
        backButton = (ImageButton) v.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(backClickListener);
        membersButton = (ImageButton) v.findViewById(R.id.image_button_members);
        membersButton.setOnClickListener(membersClickListener);
        settingButton = (ImageButton) v.findViewById(R.id.image_button_setting);
        settingButton.setOnClickListener(settingClickListener);
        messageList = (RecyclerView) v.findViewById(R.id.message_list);
        messageList.setLayoutManager(layoutManager);
        // Touching the list hides the keyboard; see listTouchListener.
        messageList.setOnTouchListener(listTouchListener);

        sendButton = (ImageButton) v.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(sendClickListener);
        cameraButton = (ImageButton) v.findViewById(R.id.btn_camera);
        // A short tap on the camera button opens the image picker; a long press launches the
        // camera.
        cameraButton.setOnClickListener(cameraClickListener);
        cameraButton.setOnLongClickListener(cameraLongClickListener);
        stickerButton = (ImageButton) v.findViewById(R.id.btn_sticker);
        stickerButton.setOnClickListener(stickerClickListener);
        textButton = (ImageButton) v.findViewById(R.id.btn_text);
        // The left and right text buttons share one listener, since only one of them is visible in
        // any mode.
        textButton.setOnClickListener(textClickListener);
        textRightButton = (ImageButton) v.findViewById(R.id.btn_text_right);
        textRightButton.setOnClickListener(textClickListener);
        voiceRecordButton = (ImageButton) v.findViewById(R.id.btn_voice_record);
        voiceRecordButton.setOnClickListener(voiceClickListener);

        recordVoiceButton = (Button) v.findViewById(R.id.btn_to_record_voice);
        // Hold-to-talk is driven by raw touch events, not clicks, so press, drag and release can
        // be told apart.
        recordVoiceButton.setOnTouchListener(recordTouchListener);

        stickerHolder = v.findViewById(R.id.sticker_holder);

        // The adapter was created in onCreate and is attached once the list view exists.
        messageList.setAdapter(messageAdapter);
        // Long-pressing a message opens a context menu whose choices reach onContextItemSelected.
        registerForContextMenu(messageList);

        rootView = v.findViewById(R.id.view_root);
        // Every layout pass of the root runs globalLayoutListener, which is how keyboard opening
        // and closing are detected.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        chatOverlay = (ViewGroup) v.findViewById(R.id.chat_overlay);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned activity clears this user's status indicator, including the PICTURE
        // indicator sent by takePicture.
        omlib.feeds().sendActiveStatusIndicator(feedUri, OmletFeedApi.StatusIndicator.NOTHING);
        // Request 1 is the camera launched by takePicture. The image was written to the capture
        // file, so that file is sent rather than anything in data.
        if (requestCode == 1) {
            takingPicture = false;
            if (resultCode == Activity.RESULT_OK) {
                sendPicture(Uri.fromFile(getCaptureFile()));
            }
        }

        // Request 2 is the picker from pickImage, which allows multiple selection.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            boolean photosToSend = false;

            // On API 16 and later a multi-selection arrives as ClipData, and each item is sent as
            // its own picture message. The single data URI is used only when no ClipData items
            // were sent, so one picture is not sent twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() != 0) {
                    photosToSend = true;
                    for (int i = 0; i < clipData.getItemCount(); i++)
                        sendPicture(clipData.getItemAt(i).getUri());
                }
            }

            Uri uri = data.getData();
            if (!photosToSend && uri != null) {
                sendPicture(uri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            // Fails at attach time if the host cannot receive the navigation callbacks used by the
            // buttons.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulled so that realtime callbacks arriving later see the detached state and return.
        activity = null;
        listener = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the long-pressed message at the adapter's recorded position from the cursor the
        // adapter shares. The cursor's own position is saved first and restored before each
        // return.
        int pos = messageAdapter.getPosition();

        Cursor c = messageAdapter.getCursor();
        int save = c.getPosition();
        c.moveToPosition(pos);
        CursorReader<OMObject> reader = OMSQLiteHelper.getInstance(activity)
                .getCursorReader(OMObject.class, c);
        OMObject msg = reader.readObject(c);

        // Menu item 0 deletes the message, 1 copies it to the clipboard and 2 shares it.
        switch (item.getItemId()) {
            case 0:
                omlib.messaging().delete(msg.id, false);
                break;
            case 1:
                ClipboardManager clipboard = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Text messages copy their body and app or rdl messages copy their web callback;
                // other types leave the clipboard unchanged.
                if ("text".equals(msg.type)) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.last_message), msg.text));
                } else if ("app".equals(msg.type) || "rdl".equals(msg.type)){
                    clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.last_message), msg.webCallback));
                }
                break;
            case 2: {
                // For text, app and rdl messages the intent carries plain text. Pictures carry a
                // file stream, filled in below.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String wrapTitle = null;
                if ("text".equals(msg.type)) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg.text);
                    shareIntent.setType("text/plain");
                    wrapTitle = getString(R.string.share_text);
                } else if ("app".equals(msg.type) || "rdl".equals(msg.type)){
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg.webCallback);
                    shareIntent.setType("text/plain");
                    wrapTitle = getString(R.string.share_link);
                } else if ("picture".equals(msg.type)) {
                    // A picture is shared only when it is alone in its album, checked with the
                    // same cursor and position.
                    if (messageAdapter.getPhotosForAlbum(c, pos).size() == 1) {
                        // Uses the full-size blob when its hash is known and the thumbnail
                        // otherwise.
                        byte[] hash = msg.fullsizeHash != null ? msg.fullsizeHash : msg.thumbnailHash;
                        ParcelFileDescriptor parcelFileDescriptor = null;
                        FileOutputStream fileOutputStream = null;
                        FileInputStream fileInputStream = null;
                        try {
                            // The blob is copied in 1 KB chunks to a fixed "sharedpic.jpg" on
                            // external storage, overwriting any earlier share. That file's URI is
                            // then attached as EXTRA_STREAM.
                            parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(OmletModel.Blobs.uriForBlob(activity, hash),
                                    "r");
                            File shareFile = new File(Environment.getExternalStorageDirectory() +
                                    File.separator + "sharedpic.jpg");
                            fileOutputStream = new FileOutputStream(shareFile);
                            fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                            byte[] buffer = new byte[1024];
                            int length;
                            while((length = fileInputStream.read(buffer)) > 0){
                                fileOutputStream.write(buffer, 0, length);
                            }
                            fileOutputStream.flush();
                            fileInputStream.close();
                            fileOutputStream.close();

                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                            shareIntent.setType("image/jpeg");
                            wrapTitle = getString(R.string.share_picture);
                        } catch (Exception e) {
                            Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show();
                            c.moveToPosition(save);
                            return true;
                        } finally {
                            // Closing the AutoCloseInputStream also closes its descriptor, so the
                            // descriptor is closed directly only when the stream was never
                            // created.
                            try {
                                if (fileOutputStream != null) fileOutputStream.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (fileInputStream != null) {
                                    fileInputStream.close();
                                } else if (parcelFileDescriptor != null) {
                                    parcelFileDescriptor.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    } else {
                        Toast.makeText(activity, "Sharing multiple pictures is currently unsupported.", Toast.LENGTH_SHORT).show();
                    }
                }
                // The chooser starts only if some installed activity can handle the intent;
                // otherwise an error toast is shown.
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(Intent.createChooser(shareIntent, wrapTitle));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
            }
                break;
        }
        c.moveToPosition(save);

        return super.onContextItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loader 0 queries this feed's messages newest first, with the columns the adapter and
        // CursorReader read. Loader 1 queries the feed's members with no filter or order.
        switch (i) {
            case 0:
                return new CursorLoader(activity, OmletModel.Objects.getUri(activity),
                        new String[]{"_id", "SenderId", "type", "serverTimestamp",
                                "text", "messageStatus", "thumbnailHash", "thumbnailHeight",
                                "thumbnailWidth", "fullsizeHash", "fullsizeHeight", "fullsizeWidth",
                                "gifHash", "audioHash", "fileHash", "latitude", "longitude",
                                "encodedLikes", "encodedAggregateLikes", "displayText", "displayThumbnailHash",
                                "displayTitle", "webCallback"},
                        "feedId=?",
                        new String[]{Long.toString(ContentUris.parseId(feedUri))}, "serverTimestamp DESC");
            case 1:

                return new CursorLoader(activity, OmletModel.MembersOfFeed.uriForFeed(activity,
                        ContentUris.parseId(feedUri)), new String[]{"accountId", "owned", "lastRead", "name",
                            "thumbnailHash"},
                        null,
                        null,
                        null);
            default:
                // Only ids 0 and 1 are started in onCreate, so any other id is a programming
                // error.
                throw new IllegalArgumentException("Invalid loader requested");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            // Member rows rebuild memberDetails and redraw the adapter so existing messages pick
            // up colors and thumbnails. Message rows replace the adapter cursor and swap the
            // spinner for the list.
            case 1:
                loadMembers(cursor);
                messageAdapter.notifyDataSetChanged();
                break;
            case 0:
                messageAdapter.changeCursor(cursor);
                showMessageList();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor and shows the spinner until a new result arrives.
        messageAdapter.changeCursor(null);
        loadingProgress.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.GONE);
    }

    /**
     * Called by the host on back. Modes 2 and 3 return to mode 0 and consume the press; any other
     * mode returns false so the host handles it.
     */
    public boolean onBackPressed() {

        if (layoutMode == 2 || layoutMode == 3) {// voice recording or sticker
            layoutMode = 0;
            updateLayout();
            return true;
        }

        return false;
    }

    /******************************* audio ****************************************/

    private MediaPlayer mediaPlayer;

    /**
     * Plays audio from bytes within an Android MediaPlayer class.
     */
    private void playAudio(final byte[] hash) {
        // Captured as a local so the runnable can reach audio services and the UI thread without
        // going through the fragment.
        final Activity context = getActivity();
        // An earlier clip is released before the new one is prepared.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        omlib.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(final OmletApi api) {
                MediaPlayer player = null;
                FileInputStream input = null;
                try {
                    AudioManager manager = (AudioManager) context.getSystemService(
                            Context.AUDIO_SERVICE);

                    // Example: volume 2 of a maximum 15 gives 0.13, below 0.15. setStreamVolume is
                    // then called with the unchanged level and FLAG_SHOW_UI, which shows the
                    // system volume panel.
                    int vol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volLevel = ((float) vol) / max;
                    if (volLevel < .15)
                        manager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);

                    // Gets the local file for the audio blob from the Omlib blob store by its
                    // hash.
                    File audioFile = api.blobs().getBlobForHash(hash, true, null);
                    input = new FileInputStream(audioFile);
                    // The byte count from available() is used as the data length. The stream is
                    // closed after setDataSource has received its descriptor and before prepare.
                    long size = input.available();
                    FileDescriptor fd = input.getFD();
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(fd, 0, size);
                    input.close();
                    player.prepare();

                    player.start();
                    // The started player leaves the local so finally does not release it. On the
                    // UI thread it is kept only if the fragment is still resumed, replacing any
                    // player stored meanwhile; otherwise it is released at once.
                    final MediaPlayer started = player;
                    player = null;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ChatFragment.this.isResumed()) {
                                started.release();
                                return;
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = started;
                        }
                    });
                } catch (IOException e) {
                    // Failures are only logged. A player created but not yet handed off is
                    // released in finally.
                    Logger.warn(TAG, "Audio playback error", e);
                } catch (NetworkException e) {
                    Logger.warn(TAG, "Audio playback error", e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                    if (player != null) {
                        player.release();
                    }
                }
            }
        });
    }

    /******************************* helper methods ****************************************/
    private void showActivityText(String activityText) {
        this.activityText.setText(activityText);
        this.activityText.setVisibility(View.VISIBLE);
    }

    private void showMessageList() {
        loadingProgress.setVisibility(View.GONE);
        messageList.setVisibility(View.VISIBLE);
    }

    /**
     * Reads every member row into memberDetails keyed by accountId. A repeated id overwrites its
     * entry, and entries for members missing from the cursor stay in the map.
     */
    private void loadMembers(Cursor cursor) {
        int accountColumn = cursor.getColumnIndex("accountId");

        CursorReader<OMMemberOfFeed> r = OMSQLiteHelper.getInstance(activity)
                .getCursorReader(OMMemberOfFeed.class, cursor);
        // Starts before the first row so every row is read whatever the cursor's current position.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(accountColumn);
            MemberInfo m = new MemberInfo();
            m.member = r.readObject(cursor);
            // Color chosen by ColorGenerator from the account id. A thumbnail URI is built only
            // when the member has a thumbnail hash.
            m.color = ColorGenerator.DEFAULT.getAlternateRandomColor(id);
            if (m.member.thumbnailHash != null) {
                m.thumbnailUri = OmletModel.Blobs.uriForBlob(getActivity(), m.member.thumbnailHash);
            }
            memberDetails.put(id, m);
            // The same map object is handed to the adapter after each row.
            messageAdapter.setMemberDetails(memberDetails);
        }
    }

    /**
     * Applies layoutMode to the input bar. Each call hides the recording overlay and marks the
     * recorder not ready. Mode 3 then installs a new AudioRecorderAlertFragment in the overlay
     * container, while other modes remove an existing one.
     */
    private void updateLayout() {
        chatOverlay.setVisibility(View.GONE);
        // recordTouchListener ignores touches until the new recorder fragment reports back through
        // onRecorderInitialized.
        recorderReady = false;
        if (layoutMode == 3) {
            audioRecorderFragment = new AudioRecorderAlertFragment();
            audioRecorderFragment.setInteractionListener(this);
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.chat_overlay, audioRecorderFragment, "audio")
                    .commit();
        } else if (audioRecorderFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(audioRecorderFragment).commit();
            audioRecorderFragment = null;
        }
        // Mode 0 shows the sticker and voice buttons and 1 swaps voice for send. Mode 2 opens the
        // sticker panel with text and voice buttons, and 3 shows hold-to-talk with a right-side
        // text button. Only mode 2 shows stickers.
        switch (layoutMode) {
            case 0:
                sendButton.setVisibility(View.INVISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.INVISIBLE);
                voiceRecordButton.setVisibility(View.VISIBLE);
                textRightButton.setVisibility(View.INVISIBLE);
                recordVoiceButton.setVisibility(View.INVISIBLE);
                hideStickers();
                break;
            case 1:
                sendButton.setVisibility(View.VISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.INVISIBLE);
                voiceRecordButton.setVisibility(View.INVISIBLE);
                textRightButton.setVisibility(View.INVISIBLE);
                recordVoiceButton.setVisibility(View.INVISIBLE);
                hideStickers();
                break;
            case 2:
                sendButton.setVisibility(View.INVISIBLE);
                stickerButton.setVisibility(View.INVISIBLE);
                textButton.setVisibility(View.VISIBLE);
                voiceRecordButton.setVisibility(View.VISIBLE);
                textRightButton.setVisibility(View.INVISIBLE);
                recordVoiceButton.setVisibility(View.INVISIBLE);
                showStickers();
                break;
            case 3:
                sendButton.setVisibility(View.INVISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.INVISIBLE);
                voiceRecordButton.setVisibility(View.INVISIBLE);
                textRightButton.setVisibility(View.VISIBLE);
                recordVoiceButton.setVisibility(View.VISIBLE);
                hideStickers();
                // Resets the label, which the record touch handler changes during a press.
                recordVoiceButton.setText(getResources().getString(R.string.hold_to_talk));
                break;
        }
    }

    /**
     * Shows the stickers fragment in the sticker holder.
     */
    private void showStickers() {
        // The fragment is added to the holder only once and afterwards just shown, so the same
        // instance is kept across hides.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        if (stickersFragment == null) {
            stickersFragment = StickersFragment.getInstance(feedUri);
        }
        if (!stickersFragment.isAdded()) {
            transaction.add(R.id.sticker_holder, stickersFragment);
        }
        transaction.show(stickersFragment);
        transaction.commit();
        stickerHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the stickers fragment.
     */
    private void hideStickers() {
        // Nothing to hide if the panel was never opened, but the holder view is hidden either way.
        if (stickersFragment != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.hide(stickersFragment);
            transaction.commit();
        }
        stickerHolder.setVisibility(View.GONE);
    }

    private void sendText() {
        // Empty text is ignored, so sending needs at least one character.
        final String text = messageEdit.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            // Clearing the field fires textWatcher, which, while resumed, sends the NOTHING
            // indicator and returns to mode 0.
            messageEdit.setText("");
            omlib.run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(final OmletApi api) {
                    Sendable sendable = null;
                    // Text that is exactly one web URL is sent as a link story; a message with
                    // words around a link stays plain text. If building the story throws or gives
                    // null, plain text is sent instead.
                    if (Patterns.WEB_URL.matcher(text).matches()) {
                        try {
                            sendable = api.messaging().storyForUrl(Uri.parse(text));
                        } catch (IOException e) {
                        }
                    }
                    if (sendable == null) {
                        sendable = SendUtils.createText(text);
                    }
                    // Sent without a per-message callback; progress arrives through
                    // deliveryListener.
                    api.messaging().send(feedUri, sendable, null);
                }
            });
        }
    }

    /**
     * Detect whether the soft keyboard is open.
     */
    private boolean isKeyboardOpen() {
        // Compares the window root's height with rootView's; a gap over 100 pixels counts as open.
        // Example: 1920 minus 1100 is 820, open; 1920 minus 1880 is 40, closed.
        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
        if (heightDiff > 100) {
            return true;
        }
        return false;
    }

    /**
     * Hide the soft keyboard.
     */
    private void hideKeyboard() {
        // Uses the focused view's window token. With no focused view nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard
     */
    private void showKeyboard() {
        // The field must have focus for showSoftInput to target it.
        messageEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Start a generic image picker.
     */
    private void pickImage() {
        Intent intent = new Intent();
        // Any image type with multiple selection allowed; the result returns to onActivityResult
        // with request code 2.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                "Select Picture"), 2);
    }

    /**
     * Launches the camera to capture a picture into a fresh file.
     */
    private void takePicture() {
        Intent cameraOnly = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app, a toast is shown and the method stops before creating the file or
        // sending the indicator.
        if (cameraOnly.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, "No camera available!", Toast.LENGTH_SHORT).show();
            return;
        }

        File photoFile = null;
        try {
            // If the capture file cannot be created, the storage permission toast is shown and the
            // camera is not launched.
            photoFile = createCaptureFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Toast.makeText(activity, getString(R.string.need_storage_permission), Toast.LENGTH_SHORT).show();
        }
        if (photoFile != null) {
            // Other members see the PICTURE indicator until onActivityResult sends NOTHING.
            omlib.feeds().sendActiveStatusIndicator(feedUri, OmletFeedApi.StatusIndicator.PICTURE);
            takingPicture = true;
            // The camera writes into the capture file, which onActivityResult reads back through
            // getCaptureFile under request code 1.
            cameraOnly.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile));
            startActivityForResult(cameraOnly, 1);
        }
    }

    /**
     * Returns the file the camera writes the captured picture to.
     */
    private File getCaptureFile() {
        // Same path as createCaptureFile, so it points at the file the last capture was written
        // to.
        return new File(omlib.getLdClient().Blob.getTmpDir(), "capture.jpg");
    }

    /**
     * Returns a new fresh file.
     */
    private File createCaptureFile() throws IOException {
        File f = new File(omlib.getLdClient().Blob.getTmpDir(), "capture.jpg");
        // An earlier capture is deleted so each capture starts from a new empty file.
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();

        return f;
    }

    /**
     * Sends the given URI to chat.
     */
    private void sendPicture(final Uri uri) {
        omlib.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(final OmletApi api) {
                // Builds a picture sendable from the file or picker URI and sends it to the
                // current feed.
                api.messaging().send(feedUri, SendUtils.createPicture(uri), null);
            }
        });
    }

    /**
     * Logs each delivery step and keeps attachmentProgress in step, redrawing the adapter on each
     * progress change.
     */
    private MessageDeliveryListener deliveryListener = new MessageDeliveryListener() {
        @Override
        public void onObjectDeliveryScheduled(long objId, int attachmentCount) {
            Logger.debug(TAG, "Object scheduled for delivery: " + objId + " with " + attachmentCount
                    + " attachments");
        }

        @Override
        public void onObjectSent(long objId) {
            Logger.debug(TAG, "Object sent: " + objId);
        }

        @Override
        public void onAttachmentTransferBegin(long objId, int attachmentIndex, int attachmentCount) {
            Logger.debug(TAG, "Object blob transfer begin: " + objId + ", #"
                    + (attachmentIndex + 1) + " of " + attachmentCount);
            // Each attachment's start resets the object's progress to zero.
            attachmentProgress.put(objId, 0f);
            messageAdapter.setAttachmentProgress(attachmentProgress);
            messageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onAttachmentTransferComplete(long objId, int attachmentIndex,
                                                 int attachmentCount) {
            Logger.debug(TAG, "Object blob transfer complete: " + objId + ", #"
                    + (attachmentIndex + 1) + " of " + attachmentCount);
        }

        @Override
        public void onAttachmentTransferFailed(long objId, int attachmentIndex,
                                               int attachmentCount) {
            Logger.debug(TAG, "Object blob transfer failed: " + objId + ", #"
                    + (attachmentIndex + 1) + " of " + attachmentCount);
        }

        @Override
        public void onAttachmentProgress(long objId, int attachmentIndex, int attachmentCount,
                                         long totalBytes, long completedBytes, long cacheBytes, long streamBytes) {
            // Progress is cacheBytes divided by streamBytes. Example: 4567 of 10000 gives 0.4567;
            // (int)456.7 is 456, divided by 10f that logs 45.6%.
            float progress = (float) cacheBytes / streamBytes;
            Logger.debug(TAG, "Object blob transfer progress: " + objId + ", #"
                    + (attachmentIndex + 1) + " of " + attachmentCount + ": "
                    + (int) (progress * 1000) / 10f + "%");

            attachmentProgress.put(objId, progress);
            messageAdapter.setAttachmentProgress(attachmentProgress);
            messageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDeliveryComplete(long objId) {
            Logger.debug(TAG, "Object delivery complete! " + objId);
            // Removing the entry tells the adapter the object has no upload in progress.
            attachmentProgress.remove(objId);
            messageAdapter.setAttachmentProgress(attachmentProgress);
            messageAdapter.notifyDataSetChanged();
        }
    };

    // Listeners

    /**
     * Listener to handle keyboard callbacks.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Changes made while not resumed send no indicator and leave the layout alone.
            if (!isResumed()) {
                return;
            }
            String text = editable.toString();
            // Empty text sends NOTHING and selects mode 0; any text sends TYPING and selects mode
            // 1. This runs on every change, also from the sticker or voice modes.
            OmletFeedApi.StatusIndicator status =
                    text.isEmpty() ? OmletFeedApi.StatusIndicator.NOTHING : OmletFeedApi.StatusIndicator.TYPING;
            omlib.feeds().sendActiveStatusIndicator(feedUri, status);

            if (text.isEmpty())
                layoutMode = 0;
            else
                layoutMode = 1;
            updateLayout();
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean _return = false;
            // IME_NULL is what the Enter key reports, so Enter sends just like the keyboard's send
            // action; both are consumed.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                sendText();
                _return = true;
            }
            return _return;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Delegates to the activity so the host's back handling, including onBackPressed here,
            // applies.
            activity.onBackPressed();
        }
    };

    private View.OnClickListener membersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onChatMembers();
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onChatSetting();
        }
    };

    private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN hides the keyboard. Returning false leaves scrolling and clicks to
            // the list.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            return false;
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendText();

        }
    };

    private View.OnClickListener stickerClickListener = new View.OnClickListener() {  // sticker pressed
        @Override
        public void onClick(View view) {
            // Switches to the sticker panel. If the keyboard is open, waitingForKeyboard keeps
            // globalLayoutListener from switching back to text mode while it closes.
            layoutMode = 2;
            updateLayout();
            if (isKeyboardOpen()) { // hide the keyboard and wait for it to close
                waitingForKeyboard = true;
                hideKeyboard();
            }
        }
    };

    private View.OnClickListener textClickListener = new View.OnClickListener() {  // text pressed
        @Override
        public void onClick(View view) {
            // Opens the keyboard, then 200 ms later picks mode 0 or 1 from whether the field holds
            // text.
            showKeyboard();
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutMode = messageEdit.getText().length() == 0 ? 0 : 1;
                    updateLayout();
                }
            }, 200);
        }
    };

    private View.OnClickListener voiceClickListener = new View.OnClickListener() {  // voice recording pressed
        @Override
        public void onClick(View view) {
            // Switches to voice mode and closes the keyboard if the height check says it is open.
            layoutMode = 3;
            updateLayout();
            if (isKeyboardOpen()) {
                hideKeyboard();
            }
        }
    };

    private View.OnClickListener cameraClickListener = new View.OnClickListener() {  // camera pressed
        @Override
        public void onClick(View view) {
            pickImage();
        }
    };

    private View.OnLongClickListener cameraLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            takePicture();
            return true;
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // While waiting, layouts with the keyboard still open are skipped, and the first
            // layout with it closed ends the wait without a mode change. Otherwise any layout with
            // an open keyboard forces mode 0 or 1.
            if (waitingForKeyboard) {    // waiting for keyboard to close
                if (isKeyboardOpen()) {  // still closing
                    return;
                } else {
                    waitingForKeyboard = false;
                }
            } else if (isKeyboardOpen()) {    // Keyboard is open. We need to switch to text mode.
                layoutMode = messageEdit.getText().length() == 0 ? 0 : 1;  // Keep the text button if the user has entered text.
                updateLayout();
            }
        }
    };

    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            // Until the recorder fragment reports ready, touches are passed on unhandled.
            if (!recorderReady)
                return false;

            switch (motionEvent.getAction()) {
                // Pressing starts recording, shows the overlay and sends the AUDIO indicator.
                // Returning false passes the event on to the button's own touch handling.
                case MotionEvent.ACTION_DOWN:
                    releaseToCancel = false;
                    audioRecorderFragment.setDisplayReleaseToCancel(false);
                    chatOverlay.setVisibility(View.VISIBLE);
                    recordVoiceButton.setText(getResources().getString(R.string.release_to_send));
                    audioRecorderFragment.startRecording();
                    omlib.feeds().sendActiveStatusIndicator(feedUri, OmletFeedApi.StatusIndicator.AUDIO);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Y is relative to the button, so dragging more than 80 pixels above its top
                    // arms cancel and dragging back disarms it. Example: y = -100 arms, y = -50
                    // disarms. Label and overlay hint change only when that state flips.
                    int distance = 80;
                    boolean releaseToCancel = motionEvent.getY() < -distance;
                    if (!ChatFragment.this.releaseToCancel) {
                        if (releaseToCancel) {
                            recordVoiceButton.setText(getResources()
                                    .getString(R.string.release_to_cancel));
                            ChatFragment.this.releaseToCancel = true;
                            audioRecorderFragment.setDisplayReleaseToCancel(true);
                        }
                    } else {
                        if (!releaseToCancel) {
                            recordVoiceButton.setText(getResources()
                                    .getString(R.string.release_to_send));
                            ChatFragment.this.releaseToCancel = false;
                            audioRecorderFragment.setDisplayReleaseToCancel(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture stops the recorder with the cancel flag set.
                    audioRecorderFragment.stopRecording(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the recording is sent unless cancel was armed, and the indicator
                    // is cleared.
                    recordVoiceButton.setText(getResources().getString(R.string.hold_to_talk));
                    audioRecorderFragment.stopRecording(ChatFragment.this.releaseToCancel);
                    omlib.feeds().sendActiveStatusIndicator(feedUri, OmletFeedApi.StatusIndicator.NOTHING);
                    return false;
            }
            return true;
        }
    };

    @Override
    public void onRecorderInitialized(boolean ready) {
        // Reported by the recorder fragment that updateLayout created for mode 3.
        recorderReady = ready;
    }

    @Override
    public void onRecordingComplete(final int errorCode, final File outputPath) {
        // Code 0 sends the file as a 3GPP audio message. Codes 0 and 1 (too short) hide the
        // overlay at once; any other code leaves it visible for 2000 ms before hiding.
        final int errorNone = 0;
        if (errorCode == errorNone) {
            omlib.run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(final OmletApi api) {
                    AudioSendable sendable = new AudioSendable(Uri.fromFile(outputPath), "audio/3gpp");
                    api.messaging().send(feedUri, sendable);
                }
            });
        }

        final int errorTooShort = 1;
        if (errorCode == errorTooShort || errorCode == errorNone) {
            chatOverlay.setVisibility(View.GONE);
        } else {
            chatOverlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatOverlay.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * Set when updateLayout enters mode 3, and removed and cleared when it runs in any other mode.
     */
    private AudioRecorderAlertFragment audioRecorderFragment;

    @Override
    public void onClickItemView(OMObject object) {
        // Tapping a message first dismisses an open keyboard. With no keyboard it closes the
        // sticker or voice panel by returning to mode 0.
        if (isKeyboardOpen()) {
            hideKeyboard();
        } else {
            layoutMode = 0;
            updateLayout();
        }
    }

    @Override
    public void onClickLikeHeart(long objId) {
        // A tap on the heart adds a like through the messaging API.
        omlib.messaging().like(objId);
    }

    @Override
    public void onLongClickLikeHeart(long objId) {
        // A long press on the heart resets the message's likes.
        omlib.messaging().resetLikes(objId);
    }

    @Override
    public void onClickPicture(OMObject object) {
        // Forwards both hashes so the host can show the thumbnail while the full-size picture is
        // fetched.
        listener.onPictureClicked(object.thumbnailHash, object.fullsizeHash, object.id);
    }

    @Override
    public void onClickPlayAudioClip(byte[] hash) {
        // Playback replaces any clip already playing; see playAudio.
        playAudio(hash);
    }

    @Override
    public void onClickProfilePicture(String accountId) {
        // The host opens the profile for this account id.
        listener.onFriendProfile(accountId);
    }
}
