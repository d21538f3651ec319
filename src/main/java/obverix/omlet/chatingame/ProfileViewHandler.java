/*
 * Shows a full-screen overlay profile for one account, with a header and three tabs of posts,
 * followers and followed accounts in a single RecyclerView. initViews builds the views, resets the
 * paging state and calls loadAccount. That starts three paging fetchers and a ProfileLoadTask,
 * whose callbacks fill the lists, counts and header, while the scroll listener requests the
 * current tab's next page near the end of the list. updateOwnership switches between the user's
 * own editable profile, with name, ID and picture editing, and another person's profile with
 * follow, contact and chat actions. show2 registers a content observer that refreshes the header
 * when the account's profile version changes, and hide cancels the load and paging tasks and
 * unregisters that observer.
 */
package obverix.omlet.chatingame;

import android.support.v4.content.ContextCompat;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.view.ProfileTabWidget;
import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.helper.OmletIdHelper;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import com.facebook.rebound.SpringSystem;
import obverix.p.feed.FollowerAdapter;
import obverix.p.feed.PostAdapter;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.FetchCallback;
import obverix.asynctasks.FollowersFetcher;
import obverix.asynctasks.FollowingFetcher;
import obverix.asynctasks.PostCache;
import obverix.asynctasks.WallFetcher;
import obverix.chatsettings.Overlay;
import obverix.imaging.ImageProcessor;
import obverix.imaging.Logger;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;

import omlet.game.sdk.R;

public class ProfileViewHandler extends Overlay implements View.OnClickListener, ProfileTabWidget.TabHandler, BackHandlingRelativeLayout.BackListener, ChatControlRelativeLayout.ControlListener, PostAdapter.PostActionListener, FollowerAdapter.ProfileClickListener {

    private static final String TAG = "profileviewhandler";

    /**
     * True between show2 and hide; onConfigurationChanged uses it to decide whether the rebuilt
     * views must be shown again.
     */
    private boolean visible;
    private BackHandlingRelativeLayout rootLayout;
    private View headerView;
    private View otherPersonLayout;
    /**
     * Read by ProfileLoadTask to re-select the current tab, and told to redraw its badges through
     * updateCounts whenever a count or list changes.
     */
    ProfileTabWidget tabWidget;
    private FollowerAdapter followersAdapter;
    private FollowerAdapter followingAdapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Shared with ProfileLoadTask, which replaces it on a worker thread; the observer, the
     * ownership checks and the click handlers read it afterwards.
     */
    OMAccount account;
    OMSQLiteHelper dbHelper;
    private AsyncTask<Void, ProfileInfo, Void> profileLoadTask;
    private FollowersFetcher followersTask;
    private FollowingFetcher followingTask;
    /**
     * Total counts reported by the fetchers' onProgress. Null means not yet known; it is passed to
     * the next fetcher as count == null and returned as the tab badge.
     */
    private Integer followersCount;
    private Integer followingCount;
    /**
     * Set once a page arrives with no continuation key; the scroll listener then stops requesting
     * pages for that tab.
     */
    private boolean followersEnded;
    private boolean followingEnded;
    /**
     * True from a fetcher's onStart until its onSuccess, so scrolling does not start a second
     * request for the same tab.
     */
    private boolean followersLoading;
    private boolean followingLoading;

    private View topLayout;
    TextView nameText;
    private TextView titleText;
    TextView omlIdText;
    private ToggleButton followButton;
    private ToggleButton addFriendButton;
    private Button startChatButton;
    private ImageView myFullProfile;
    private ImageView cameraIcon;
    ProfileImageView profileImage;
    RecyclerView itemsContainer;
    private ImageButton backButton;
    private ChatControlRelativeLayout chatControl;

    private Bundle arguments;
    private LoginRequestListener loginListener;

    /**
     * Builds the whole view tree, resets all paging state, then loads the account named in the
     * arguments. It runs from the constructor and again on each orientation change, so every list,
     * cursor, count and end flag is cleared and reloaded from the first page.
     */
    private void initViews() {
        rootLayout = (BackHandlingRelativeLayout) inflater.inflate(R.layout.omo_viewhandler_profile, null);
        titleText = (TextView) rootLayout.findViewById(R.id.text_title);
        backButton    = (ImageButton) rootLayout.findViewById(R.id.image_button_back);
        tutorialView = rootLayout.findViewById(R.id.view_group_tutorial_profile_picture);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tutorialView.getLayoutParams();
        // Places the picture tutorial bubble according to orientation; the dp values are converted
        // to pixels so the position holds on any screen density.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.leftMargin = BitmapUtils.dpToPx(context, 124);
            layoutParams.topMargin = BitmapUtils.dpToPx(context, 90);
        } else {
            layoutParams.leftMargin = BitmapUtils.dpToPx(context, 88);
            layoutParams.topMargin = BitmapUtils.dpToPx(context, 56);
        }
        tutorialView.setLayoutParams(layoutParams);

        headerView = inflater.inflate(R.layout.omo_viewhandler_profile_header, null);
        otherPersonLayout = headerView.findViewById(R.id.other_person_layout);
        topLayout = headerView.findViewById(R.id.top_layout);
        tabWidget = (ProfileTabWidget) headerView.findViewById(R.id.profile_tab_widget);
        nameText = (TextView) headerView.findViewById(R.id.name);
        omlIdText = (TextView) headerView.findViewById(R.id.oml_id);
        followButton = (ToggleButton) headerView.findViewById(R.id.follow_button);
        startChatButton = (Button) otherPersonLayout.findViewById(R.id.start_chat);
        addFriendButton = (ToggleButton) otherPersonLayout.findViewById(R.id.add_friend);

        profileInfoHolder = rootLayout.findViewById(R.id.profile_info_holder);
        setProfileImage = (ProfileImageView) profileInfoHolder.findViewById(R.id.set_profile_image);
        profilePictureLabel = (TextView) profileInfoHolder.findViewById(R.id.profile_picture);
        myNameText = (TextView) profileInfoHolder.findViewById(R.id.my_name);
        omlIdValue = (TextView) profileInfoHolder.findViewById(R.id.oml_id_value);

        backButton.setOnClickListener(this);
        startChatButton.setOnClickListener(this);
        addFriendButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        // These edit-panel views forward their clicks to onClick with the header views, so the
        // shared id dispatch there treats them as a picture or name click.
        profilePictureLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileViewHandler.this.onClick(profileImage);
            }
        });
        myNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileViewHandler.this.onClick(nameText);
            }
        });
        setProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileViewHandler.this.onClick(profileImage);
            }
        });


        linearLayoutManager = new LinearLayoutManager(context);
        // Posts use a grid with a column count taken from resources, while both account lists use
        // the linear manager chosen in onTabSelected.
        int numColumns = context.getResources().getInteger(R.integer.video_column_count);
        gridLayoutManager = new GridLayoutManager(context, numColumns);
        followersList = new ArrayList<>();
        followingList = new ArrayList<>();
        postsList = new ArrayList<>();
        postsCursor = null;
        followersCursor = null;
        followingCursor = null;
        postsCount = null;
        followersCount = null;
        followingCount = null;
        postsEnded = false;
        followersEnded = false;
        followingEnded = false;
        // Each adapter gets the same header view, so the header leads the list whichever tab is
        // showing.
        postsAdapter = new PostAdapter(context, postsList, true, headerView, null, this);
        emptyAdapter = new PostAdapter(context, new ArrayList<LongdanMessages.WallPost>(), true, headerView, null, this);
        followingAdapter = new FollowerAdapter(context, followingList, headerView, null, true, 10, this);
        followersAdapter = new FollowerAdapter(context, followersList, headerView, null, true, 10, this);
        // The span lookup asks postsAdapter which rows are header, footer or loading rows; it only
        // takes effect while the grid, and so the posts tab, is active.
        gridLayoutManager.setSpanSizeLookup(new ProfileSpanSizeLookup(gridLayoutManager, postsAdapter));
        itemsContainer = (RecyclerView) rootLayout.findViewById(R.id.items_container);
        itemsContainer.addOnScrollListener(scrollListener);
        itemsContainer.setHasFixedSize(true);
        itemsContainer.setLayoutManager(gridLayoutManager);
        myFullProfile = (ImageView) headerView.findViewById(R.id.my_full_profile);
        cameraIcon = (ImageView) headerView.findViewById(R.id.camera_icon);
        profileImage = (ProfileImageView) headerView.findViewById(R.id.profile_pic);
        chatControl = (ChatControlRelativeLayout) rootLayout.findViewById(R.id.chat_control);
        chatControl.setControlListener(this);
        tabWidget.setTabHandler(this);
        // Full-screen translucent window parameters used by addView in show2; layoutType and
        // windowFlags come from the constructor through the base class.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutType, windowFlags, PixelFormat.TRANSLUCENT);
        // Selects the first tab before loading; ProfileLoadTask later re-selects the current tab
        // once the account is known.
        tabWidget.setTab(ProfileTabWidget.TabType.FIRST);
        loadAccount(arguments.getString("ACCOUNT_KEY"));

    }

    private WindowManager.LayoutParams windowParams;
    private SharedPreferences prefs;
    public ProfileViewHandler(final WindowManager manager,
                            final Context subContext,
                            final SpringSystem appSettings,
                            final OverlayHost host,
                                final int type,
                                final int flags,
                                final Bundle args) {
        super(manager, subContext, appSettings, host, type, flags);
        // The host must also implement LoginRequestListener, or this cast throws
        // ClassCastException.
        this.loginListener = (LoginRequestListener)host;
        dbHelper = OMSQLiteHelper.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The arguments and the database helper must be set before initViews, which reads
        // ACCOUNT_KEY from the arguments and starts the ProfileLoadTask that queries through
        // dbHelper.
        this.arguments = args;
        initViews();

    }

    @Override
    public void onConfigurationChanged(int newConfig) {
        super.onConfigurationChanged(newConfig);
        // While shown, the overlay is removed and re-added so the rebuilt orientation-specific
        // layout replaces the old one on screen; otherwise the views are only rebuilt, ready for
        // the next show2.
        if(visible){
            hide();
            initViews();
            show2();
        }else{
            initViews();
        }
    }

    /**
     * overlay takes fullscreen
     *
     */

    @Override
    public void show2() {
        visible = true;
        int current = context.getResources().getConfiguration().orientation;
        // The header layout carries a portrait or landscape tag. If it does not match the current
        // orientation, the views were built for the other orientation, so they are rebuilt and
        // show2 runs again through onConfigurationChanged instead of adding stale views.
        String viewTag = (String) headerView.getTag();
        if((viewTag.equals("portrait") && current != Configuration.ORIENTATION_PORTRAIT)
                || (viewTag.equals("landscape") && current != Configuration.ORIENTATION_LANDSCAPE)){

            onConfigurationChanged(current);
            return;
        }
        addView(rootLayout, windowParams);
        rootLayout.setBackListener(this);
        fadeIn(rootLayout);

        // Registered at most once per showing; hide unregisters it and clears the field so that
        // the next show2 registers it again.
        if (accountObserver == null) {
            // A handler on the main looper makes onChange run on the UI thread, where it may
            // update views.
            accountObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    if(account == null) {
                        return;
                    }
                    OMAccount chatAccount = dbHelper.getObjectByKey(OMAccount.class,
                            account.account);
                    // Any change under the accounts URI fires this, so comparing profile versions
                    // limits redraws to real profile updates of this account.
                    if (chatAccount != null && chatAccount.profileVersion != account.profileVersion) {
                        account = chatAccount;
                        ProfileInfo info = new ProfileInfo();
                        info.name = account.name;
                        info.thumbnailHash = account.thumbnailHash;
                        updateProfileUi(info);
                    }
                }
            };
            final Uri accountUri = OmletModel.Accounts.getUri(context);
            // Passing true also delivers changes made to descendant URIs, such as individual
            // account rows.
            context.getContentResolver().registerContentObserver(accountUri, true, accountObserver);
        }
    }

    /**
     * Chooses the image source in order: a blob link from a network lookup, then a stored
     * thumbnail hash, then a null image.
     */
    void updateProfileUi(ProfileInfo result){
        nameText.setText(result.name);
        if (result.pictureUrl != null) {
            profileImage.setAccountInfo(0, result.name, OmletModel.Blobs.uriForBlobLink(context, result.pictureUrl));
        } else if (result.thumbnailHash != null) {
            profileImage.setAccountInfo(0, result.name, OmletModel.Blobs.uriForBlob(context, result.thumbnailHash));
        } else {
            profileImage.setAccountInfo(0, result.name, (byte[]) null);
        }
    }

    @Override
    public void hide() {
        visible = false;
        // The load and paging tasks are cancelled and dropped here; ProfileLoadTask checks
        // isCancelled before it touches the UI.
        if (profileLoadTask != null) {
            profileLoadTask.cancel(true);
            profileLoadTask = null;
        }
        if (followingTask != null) {
            followingTask.cancel(true);
            followingTask = null;
        }
        if (followersTask != null) {
            followersTask.cancel(true);
            followersTask = null;
        }
        if (postsTask != null) {
            postsTask.cancel(true);
            postsTask = null;
        }
        hideTutorial();
        // The back listener is detached before fading out, so back presses during removal no
        // longer reach onBackPressed.
        rootLayout.setBackListener(null);
        fadeOutAndRemove(rootLayout);

        if (accountObserver != null) {
            context.getContentResolver().unregisterContentObserver(accountObserver);
            accountObserver = null;
        }
    }

    /**
     * Edits the user's own nickname, starting from the header's current text.
     */
    private void showEditNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.omp_profileFragment_enter_profile_name));
        final EditText input = new EditText(context);
        input.setText(nameText.getText());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Input is trimmed, so a name of only spaces counts as empty; it is rejected with
                // a toast and nothing is saved.
                String newName = input.getText().toString().trim();
                if (newName.length() < 1) {
                    Toast.makeText(context, "Please enter a non-empty name", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both the header name and the edit-panel name are updated locally before the
                // nickname is sent.
                nameText.setText(newName);
                myNameText.setText(newName);
                api.identity().setUserNickname(newName);
            }
        });

        builder.setNegativeButton(context.getString(R.string.omp_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Asks for an Omlet ID to link to the user's account; the field starts empty.
     */
    private void showEditOmletIdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.omp_enter_omlet_id));
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String omletId = input.getText().toString().trim();
                if (omletId.length() < 1) {
                    Toast.makeText(context, "Please enter a non-empty ID", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The ID is stored and shown only when linking succeeds; on failure nothing
                // changes.
                if (OmletIdHelper.linkOmletId(api, context, omletId).isSuccess) {
                    ProfileViewHandler.this.omlId = omletId;
                    omlIdText.setText(context.getString(R.string.omp_given_omlet_id, omlId));
                    // Refreshes the edit-panel row, which also removes its click listener now that
                    // an ID is set.
                    updateOmletIdView();
                }
            }
        });

        builder.setNegativeButton(context.getString(R.string.omp_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Omlet ID shown under the name; loadAccount and ProfileLoadTask both clear it, and only a
     * successful link in the ID dialog sets it.
     */
    String omlId;
    /**
     * Starts a fresh load of one account. It drops the cached profile so the lookup fetches it
     * again, cancels any running tasks, then starts the following, followers and posts fetchers
     * and the ProfileLoadTask in parallel on the thread pool.
     */
    public void loadAccount(String accountId) {
        api.getLdClient().Identity.invalidateCachedProfile(accountId);
        omlId = null;
        if(profileLoadTask != null) {
            profileLoadTask.cancel(true);
        }
        if(followingTask != null) {
            followingTask.cancel(true);
        }
        if(followersTask != null) {
            followersTask.cancel(true);
        }
        if(postsTask != null) {
            postsTask.cancel(true);
        }

        // Cursors and counts are passed as they stand; after initViews they are null, so each
        // fetcher begins at the first page and is told the count is still unknown.
        followingTask = new FollowingFetcher(followingListener, accountId, context, followingCount == null, followingCursor);
        followingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        followersTask = new FollowersFetcher(followersListener, accountId, context, followersCount == null, followersCursor);
        followersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        postsTask = new WallFetcher(postsListener, accountId, context, postsCount == null, postsCursor);
        postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.profileLoadTask = new ProfileLoadTask(this, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Switches the header between the user's own profile and someone else's;
     * ProfileLoadTask.onPostExecute calls it once ownership is known.
     */
    void updateOwnership(boolean owned) {
        if (owned) {
            followButton.setVisibility(View.GONE);
            otherPersonLayout.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.VISIBLE);
            // On the own profile, tapping the picture opens the upload chooser and tapping the top
            // area opens the edit panel, both through onClick.
            profileImage.setOnClickListener(this);
            topLayout.setOnClickListener(this);
            titleText.setText(context.getString(R.string.my_profile));
            // Shows the one-time picture tutorial when the user views their own profile.
            showTutorial();
        } else {
            followButton.setVisibility(View.VISIBLE);
            otherPersonLayout.setVisibility(View.VISIBLE);
            cameraIcon.setVisibility(View.GONE);
            profileImage.setOnClickListener(null);
            topLayout.setOnClickListener(null);
            // ProfileLoadTask assigns account before calling this, so its name is available for
            // the title.
            titleText.setText(context.getString(R.string.someone_profile, account.name));
        }
    }
    @Override
    public boolean onBackPressed() {
        // While the edit panel is open, back closes it and restores the list; otherwise it leaves
        // the screen. Either way it returns true, so the back event is consumed.
        if(profileInfoHolder.getVisibility()==View.VISIBLE){
            fadeOut(profileInfoHolder);
            fadeIn(itemsContainer);
        }else{
            navigate(Screen.Back);
        }
        return true;
    }
    @Override
    public void onCloseClicked() {
        // The chat control's close button ends the overlay with Screen.Close, while minimize uses
        // Screen.Cancel.
        navigate(Screen.Close);
    }

    @Override
    public void onMinimizeClicked() {
        navigate(Screen.Cancel);
    }

    public void onNameChanged(String currentName) {

    }

    public void onReset() {

    }

    /**
     * Routes clicks by view id; the name and picture branches are reached through the forwarding
     * listeners in initViews and the listeners set in updateOwnership.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.name) {
            showEditNameDialog();
        } else if (v.getId() == R.id.image_button_back) {
            onBackPressed();
        } else if (v.getId() == R.id.top_layout) {
            enterEditMode();
        }else if (v.getId() == R.id.start_chat) {
            // Starting a chat needs an authenticated session; otherwise the host is asked for a
            // login and nothing else happens.
            if(!api.auth().isAuthenticated()){
                loginListener.requireLogin();
                return;
            }
            // Finds or creates a feed with just this account and passes its row id, parsed from
            // the end of the feed URI, to the chat screen.
            Uri feedUri = api.feeds().getOrCreateFeedWithAccounts(Collections.singletonList(account.account));
            Bundle args = new Bundle();
            args.putLong("FEED_ID_KEY", ContentUris.parseId(feedUri));
            navigateWithArgs(Screen.ChatScreen, args);
        } else if (v.getId() == R.id.profile_pic) {
            Utils.showUploadChooserDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chooser position selects the request. Position 0 captures a photo into
                    // the capture file with action 5, position 1 picks an existing image with
                    // action 6, and position 2 closes the dialog. These action codes must match
                    // the cases in ProxyResultReceiver.
                    int action = 0;
                    Intent intent = null;
                    switch (which) {
                        case 0: {
                            // Without camera permission the choice does nothing.
                            if (!Utils.checkCameraPermission(context)) {
                                return;
                            }
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureUri());
                            action = 5;
                            break;
                        }
                        case 1: {
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            action = 6;
                            break;
                        }
                        case 2: {
                            dialog.dismiss();
                            return;
                        }
                    }

                    // The capture or pick intent is handed to ChatProxyActivity together with a
                    // receiver for the result. FLAG_ACTIVITY_NEW_TASK is required to start an
                    // activity from a context that is not an Activity.
                    Intent startIntent = new Intent(context, ChatProxyActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("ActivityResultReceiver", Utils.receiverForSending(new ProxyResultReceiver()));
                    startIntent.putExtra("proxyIntent", intent);
                    startIntent.putExtra("proxyAction", action);
                    context.startActivity(startIntent);
                }
            });
        } else if (v.getId() == R.id.follow_button) {
            if(!api.auth().isAuthenticated()){
                loginListener.requireLogin();
                return;
            }
            // A ToggleButton flips its checked state before the click listener runs, so this is
            // the state the user just chose.
            boolean following = followButton.isChecked();
            final String accountId = api.auth().getAccount();
            // The followers list is updated locally without waiting for the server. Unfollowing
            // removes the user's own entry, and following looks up the user's profile and appends
            // it.
            if(!following){
                int existingIndex = -1;
                for (int i = 0; i < followersList.size(); i++) {
                    if (followersList.get(i).account.equals(accountId)) {
                        followersList.remove(i);
                        existingIndex = i;
                        break;
                    }
                }
                if (existingIndex != -1) {
                    // The header row sits ahead of the list, so list index i is adapter position i
                    // + 1; for example, removing list index 2 notifies position 3.
                    followersAdapter.notifyItemRemoved(existingIndex + 1);
                    if (followersCount != null) {
                        followersCount--;
                    }
                    tabWidget.updateCounts();
                }
            } else {
                new AsyncTask<Void, Void, AccountProfile>() {
                    @Override
                    protected AccountProfile doInBackground(Void... params) {
                        // accountId is the signed-in user's account, so this fetches the user's
                        // own profile; a network failure yields null.
                        try {
                            return api.identity().lookupProfile(accountId);
                        } catch (NetworkException e) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(AccountProfile profile) {
                        // Skipped if the overlay was destroyed or the lookup failed; in either
                        // case the list gets no entry for the new follow.
                        if (!destroyed && profile != null) {
                            LongdanMessages.FollowedAccount followedAccount = new LongdanMessages.FollowedAccount();
                            followedAccount.account = accountId;
                            followedAccount.name = profile.name;
                            followedAccount.picture = profile.profilePictureLink;
                            followersList.add(followedAccount);
                            // After the add, the new entry is at list index size - 1, which is
                            // adapter position size once the header row is counted.
                            followersAdapter.notifyItemInserted(followersList.size());
                            if (followersCount != null) {
                                followersCount++;
                            }
                            tabWidget.updateCounts();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The server change is queued as a job with the chosen state whether or not the local
            // list changed, and the post cache version is bumped.
            api.getLdClient().Games.followUserAsJob(account.account, following);
            PostCache.bumpVersion();
        } else if (v.getId() == R.id.add_friend) {
            if(!api.auth().isAuthenticated()){
                loginListener.requireLogin();
                return;
            }
            // Captured before the background work, so the chosen state is both what is sent and
            // what is reverted on failure.
            final boolean checked = addFriendButton.isChecked();
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    if (checked) {
                        try {
                            api.getLdClient().Identity.addContact(account.account);
                        } catch (NetworkException e) {
                            Logger.error(TAG, "add contact failed", e);
                            return false;
                        }
                    } else {
                        try {
                            api.getLdClient().Identity.removeContact(account.account);
                        } catch (NetworkException e) {
                            Logger.error(TAG, "remove contact failed", e);
                            return false;
                        }
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // On a network failure the toggle is set back to its previous state and a
                    // toast names the operation that failed.
                    if (!success) {
                        Toast.makeText(context, context.getString(checked ? R.string.omp_contact_add_operation_failed : R.string.omp_contact_remove_operation_failed), Toast.LENGTH_SHORT).show();
                        setAddFriendChecked(!checked);
                    }
                }
            }.execute();

        } else if (v.getId() == R.id.oml_id_value) {
            // Only reachable while no ID is set, because updateOmletIdView removes this listener
            // once one exists.
            showEditOmletIdDialog();
        }
    }

    void setFollowChecked(boolean checked) {
        followButton.setChecked(checked);
    }

    void setAddFriendChecked(boolean checked) {
        addFriendButton.setChecked(checked);
    }


    @SuppressWarnings("ResourceType")
    @Override
    public void onOpenDetails(Bundle bundle) {

        // The adapter's bundle selects the detail page: a video post opens video details, a
        // screenshot post opens screenshot details, and any other bundle is ignored.
        if (bundle.get("extraVideoPost") != null) {
            Intent intent = new Intent(context, OmplayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("show_screen", OmplayActivity.OmplayPage.VIDEODETAILS.name());
            intent.putExtra("bundle", bundle);
            context.startActivity(intent);
        } else if (bundle.get("extraScreenshotPost") != null) {
            Intent intent = new Intent(context, OmplayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("show_screen", OmplayActivity.OmplayPage.SCREENSHOT_DETAILS.name());
            intent.putExtra("bundle", bundle);
            context.startActivity(intent);
        }
    }

    @Override
    public void onShare(LongdanMessages.FeedItem feedItem) {
        BitmapUtils.openFeedLink(feedItem, context);
    }

    @Override
    public void onProfileSelected(String account) {
        Bundle profileBundle = new Bundle();
        // Own posts are reported with a null account.
        profileBundle.putString("ACCOUNT_KEY", account != null ? account : api.auth().getAccount());
        navigateWithArgs(Screen.ProfileScreen, profileBundle);
    }

    @Override
    public void onShareToPeople() {
        // The overlay has no share-to-people screen; the post's share panel keeps its other targets.
    }

    @Override
    public void onProfileClick(Bundle bundle) {
        Bundle profileBundle = new Bundle();
        // Follower rows supply the account under extraUserAccount, and a new profile screen opens
        // for it.
        profileBundle.putString("ACCOUNT_KEY", bundle.getString("extraUserAccount"));
        navigateWithArgs(Screen.ProfileScreen, profileBundle);
    }

    public interface LoginRequestListener{
        void requireLogin();
    }


    /**==============================================ImagePICK/CAPTURE==================================================================== */

    private Uri getCaptureUri() {
        // Every capture uses the same file name, so each new photo overwrites the last one, and
        // ProxyResultReceiver uploads from this same URI.
        return Uri.fromFile(new File(api.getLdClient().Blob.getTmpDir(), "capture.jpg"));
    }

    /**
     * Receives the capture or pick result sent back with the proxy intent; it is created with a
     * null handler, so onReceiveResult is not posted to any particular thread.
     */
    class ProxyResultReceiver extends ResultReceiver {

        public ProxyResultReceiver() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // ActivityCode holds the action chosen in the upload dialog, 5 for capture and 6 for
            // pick; a result other than RESULT_OK uploads nothing.
            int action = resultData.getInt("ActivityCode");
            Intent data = resultData.getParcelable("ActivityResultData");
            switch (action) {
                case 5: {
                    if (resultCode == Activity.RESULT_OK) {
                        uploadProfileImage(getCaptureUri());
                    }
                    break;
                }

                case 6: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = getPickedUri(data);
                        uploadProfileImage(uri);
                    }
                    break;
                }
            }
        }

        /**
         * On Jelly Bean and later, a multi-item result returns the first clip item whose path
         * exists as a file; otherwise, or if no such item exists, the intent's data URI is used.
         */
        private Uri getPickedUri(Intent data) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final ClipData imageData = data.getClipData();
                if (imageData != null && imageData.getItemCount() != 0) {
                    int itemCount = imageData.getItemCount();
                    for (int i = 0; i < itemCount; i++){
                        ClipData.Item item = imageData.getItemAt(i);
                        File file = new File(item.getUri().getPath());
                        if (file.exists()){
                            return item.getUri();
                        }
                    }
                }
            }
            return data.getData();
        }

        private void uploadProfileImage(Uri uri) {
            if (uri != null){
                new AsyncTask<Uri, Void, Exception>() {
                    Uri fileUri;
                    @Override
                    protected Exception doInBackground(Uri... uris) {
                        try {
                            // The image goes through resizeImageSquare with 540 as the size, and a
                            // null output file is treated as a read failure.
                            ImageProcessor.ImageInfo imageInfo = ImageProcessor.resizeImageSquare(context, uris[0], 540, true);
                            if (imageInfo.file == null) {
                                throw new IOException("Couldn't read file, bad path or permissions? " + uris[0]);
                            }
                            fileUri = Uri.fromFile(imageInfo.file);
                            InputStream is = context.getContentResolver().openInputStream(fileUri);
                            try {
                                // The stream is closed in the finally block even when the upload
                                // throws.
                                api.identity().setUserProfileImage(is);
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                            }
                            // Errors are returned instead of thrown so onPostExecute can log them
                            // on the UI thread; success returns null.
                            return null;
                        } catch (Exception e) {
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Exception e) {
                        if (e != null) {
                            Logger.error(TAG, "profile picture upload failed", e);
                        }
                    }
                }.execute(uri);
            }
        }
    }

    /**
     * Opens the edit panel for the own profile. It fills the panel from the stored account and the
     * header name, refreshes the ID row and swaps the panel in for the list; onBackPressed swaps
     * them back.
     */
    private void enterEditMode() {
        setProfileImage.setAccountInfo(account.id, account.name,
                account.thumbnailHash);

        myNameText.setText(nameText.getText());
        updateOmletIdView();
        fadeOut(itemsContainer);
        fadeIn(profileInfoHolder);

    }

    /**
     * With no ID, the row prompts the user to set one and is clickable, opening the ID dialog
     * through onClick; with an ID, it shows the ID in normal text and ignores clicks.
     */
    private void updateOmletIdView() {
        if (omlId == null) {
            omlIdValue.setText(context.getString(R.string.omp_set_omlet_id));
            omlIdValue.setTextColor(ContextCompat.getColor(context, R.color.oml_omlet_blue));
            omlIdValue.setOnClickListener(this);
        } else {
            omlIdValue.setText(omlId);
            omlIdValue.setTextColor(ContextCompat.getColor(context, R.color.oml_chat_pane_text));
            omlIdValue.setOnClickListener(null);
        }
    }
    private boolean postsEnded;
    private boolean postsLoading;
    private Integer postsCount;
    /**
     * Continuation key for the next posts page; it is null before the first page and again once
     * the last page arrives.
     */
    byte[] postsCursor = null;
    WallFetcher postsTask;
    private final FetchCallback<LongdanMessages.WallResponse> postsListener = new FetchCallback<LongdanMessages.WallResponse>() {
        @Override
        public void onStart() {
            postsLoading = true;
            postsAdapter.setLoading(true);
        }

        @Override
        public void onProgress(int result) {
            // Total post count, returned as the first tab's badge.
            postsCount = result;
            tabWidget.updateCounts();
        }

        @Override
        public void onSuccess(LongdanMessages.WallResponse response) {
            postsLoading = false;
            postsAdapter.setLoading(false);
            // A null response clears the loading flag but keeps the cursor, so a later scroll
            // retries the same page.
            if (response != null) {
                postsCursor = response.wall.continuationKey;
                if (postsCursor == null) {
                    postsEnded = true;
                }
                // New rows go after the adapter's existing rows, using the item count taken before
                // the list grows.
                int itemCount = postsAdapter.getItemCount();
                postsList.addAll(response.wall.posts);
                postsAdapter.notifyItemRangeInserted(itemCount, response.wall.posts.size());
                tabWidget.updateCounts();
            }
        }
    };

    private byte[] followersCursor;
    /**
     * Follows the same paging rules as the posts callback, applied to the followers tab.
     */
    private final FetchCallback<LongdanMessages.FollowersResponse> followersListener = new FetchCallback<LongdanMessages.FollowersResponse>() {
        @Override
        public void onStart() {
            followersLoading = true;
            followersAdapter.setLoadingVisible(true);
        }

        @Override
        public void onProgress(int result) {
            followersCount = result;
            tabWidget.updateCounts();
        }

        @Override
        public void onSuccess(LongdanMessages.FollowersResponse response) {
            followersLoading = false;
            followersAdapter.setLoadingVisible(false);
            if (response != null) {
                followersCursor = response.continuationKey;
                if (followersCursor == null) {
                    followersEnded = true;
                }
                int itemCount = followersAdapter.getItemCount();
                followersList.addAll(response.accounts);
                followersAdapter.notifyItemRangeInserted(itemCount, response.accounts.size());
                tabWidget.updateCounts();
            }
        }
    };
    private byte[] followingCursor;
    /**
     * Follows the same paging rules as the posts callback, applied to the followed-accounts tab.
     */
    private final FetchCallback<LongdanMessages.AccountsFollowedResponse> followingListener = new FetchCallback<LongdanMessages.AccountsFollowedResponse>() {
        @Override
        public void onStart() {
            followingLoading = true;
            followingAdapter.setLoadingVisible(true);
        }

        @Override
        public void onProgress(int result) {
            followingCount = result;
            tabWidget.updateCounts();
        }

        @Override
        public void onSuccess(LongdanMessages.AccountsFollowedResponse response) {
            followingLoading = false;
            followingAdapter.setLoadingVisible(false);
            if (response != null) {
                followingCursor = response.continuationKey;
                if (followingCursor == null) {
                    followingEnded = true;
                }
                int itemCount = followingAdapter.getItemCount();
                followingList.addAll(response.accounts);
                followingAdapter.notifyItemRangeInserted(itemCount, response.accounts.size());
                tabWidget.updateCounts();
            }
        }
    };

    //===================LOAD COMPLETE MORE ITEM==========================
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls request more. The active manager is checked because the posts
            // tab uses the grid and the account tabs use the linear list.
            if (dy > 0) {
                int lastCompletelyVisibleItemPosition;
                int itemCount;
                int visibleItemCount;
                if (itemsContainer.getLayoutManager() == gridLayoutManager) {
                    lastCompletelyVisibleItemPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                    itemCount = gridLayoutManager.getItemCount();
                    visibleItemCount = gridLayoutManager.getChildCount();
                } else {
                    lastCompletelyVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    itemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                }
                // Loads ahead when the last fully visible position plus the visible row count plus
                // 10 reaches the item count; for example, with last position 20, 8 visible rows
                // and 38 items, 20 + 8 + 10 = 38 starts a fetch.
                if (lastCompletelyVisibleItemPosition + visibleItemCount + 10 >= itemCount) {
                    // Only the current tab's list is extended, and only if it has not ended and is
                    // not already loading; the previous fetcher is cancelled before the next one
                    // starts from the stored cursor.
                    switch (tabWidget.getCurrentTab()) {
                        case FIRST: {
                            if (!postsEnded && !postsLoading) {
                                if (postsTask != null) {
                                    postsTask.cancel(true);
                                }
                                postsTask = new WallFetcher(postsListener, account.account, context, postsCount == null, postsCursor);
                                postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        }
                        case SECOND: {
                            if (!followersEnded && !followersLoading) {
                                if (followersTask != null) {
                                    followersTask.cancel(true);
                                }
                                followersTask = new FollowersFetcher(followersListener, account.account, context, followersCount == null, followersCursor);
                                followersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        }
                        case THIRD: {
                            if (!followingEnded && !followingLoading) {
                                if (followingTask != null) {
                                    followingTask.cancel(true);
                                }
                                followingTask = new FollowingFetcher(followingListener, account.account, context, followingCount == null, followingCursor);
                                followingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        }
                    }

                }
            }
        }
    };

    /**
     * Lists backing the adapters; fetcher callbacks append to them, and the follow button edits
     * followersList in place.
     */
    List<LongdanMessages.WallPost> postsList;
    private PostAdapter postsAdapter;
    private PostAdapter emptyAdapter;
    List<LongdanMessages.FollowedAccount> followersList;
    List<LongdanMessages.FollowedAccount> followingList;

    @Override
    public void onTabSelected(int index) {
        // Index 0 shows posts in the grid, and 1 and 2 show followers and followed accounts in the
        // linear list. These indexes match getBadgeCount and the title order in getTabTitles.
        switch (index) {
            case 0: {
                itemsContainer.setAdapter(postsAdapter);
                itemsContainer.setLayoutManager(gridLayoutManager);
                itemsContainer.addOnScrollListener(scrollListener);
                break;
            }
            case 1: {
                itemsContainer.setAdapter(followersAdapter);
                itemsContainer.setLayoutManager(linearLayoutManager);
                itemsContainer.addOnScrollListener(scrollListener);
                break;
            }
            case 2: {
                itemsContainer.setAdapter(followingAdapter);
                itemsContainer.setLayoutManager(linearLayoutManager);
                itemsContainer.addOnScrollListener(scrollListener);
                break;
            }
        }
    }

    @Override
    public Integer getBadgeCount(int index) {
        // Returns null for a count not yet known or for an index outside 0 to 2.
        switch (index) {
            case 0: {
                return postsCount;
            }
            case 1: {
                return followersCount;
            }
            case 2: {
                return followingCount;
            }
        }
        return null;
    }

    @Override
    public List<String> getTabTitles() {
        List<String> titles = new ArrayList<>();
        titles.add(context.getString(R.string.omp_upload));
        titles.add(context.getString(R.string.omp_profile_tab_followers));
        titles.add(context.getString(R.string.omp_profile_tab_following));
        return titles;
    }

    ContentObserver accountObserver;
    View profileInfoHolder;
    View tutorialView;
    /**
     * Header values published by ProfileLoadTask and by the account observer; updateProfileUi
     * prefers pictureUrl over thumbnailHash.
     */
    static class ProfileInfo {
        public String name;
        public String pictureUrl;
        public byte[] thumbnailHash;
    }

    private TextView profilePictureLabel;
    private TextView myNameText;
    private ProfileImageView setProfileImage;
    private TextView omlIdValue;

    private void showTutorial() {
        // The preference is written as soon as the tutorial starts, so it appears only once even
        // if dismissed straight away.
        if (!prefs.getBoolean("firsttutorialpicture", false)) {
            itemsContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the list hides the tutorial; returning false lets the list
                    // still handle the touch.
                    hideTutorial();
                    return false;
                }
            });
            tutorialView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.omp_tutorial_right_to_left);
            tutorialView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The tutorial also hides itself when its slide animation ends.
                    hideTutorial();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            prefs.edit().putBoolean("firsttutorialpicture", true).apply();
        }
    }

    /**
     * Also called from hide, so leaving the screen removes the bubble and stops its animation.
     */
    private void hideTutorial() {
        tutorialView.clearAnimation();
        tutorialView.setVisibility(View.GONE);
    }

    // Header, footer and loading rows span the whole grid width.
    static class ProfileSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private GridLayoutManager layoutManager;
        private PostAdapter adapter;

        ProfileSpanSizeLookup(GridLayoutManager layoutManager, PostAdapter adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }
        @Override
        public int getSpanSize(int position) {
            // For example, with three columns the header takes 3 spans and each post takes 1,
            // giving three posts per row.
            return adapter.isLoadingPosition(position) || adapter.isHeaderPosition(position) || adapter.isFooterPosition(position) ? layoutManager.getSpanCount() : 1;
        }
    }

}
