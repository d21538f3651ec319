/*
 * Shows a profile with a header and three paged tabs (uploads, followers and followed accounts)
 * that share one RecyclerView, whose adapter and layout manager change on tab selection.
 * onCreateView picks owner or visitor mode from the arguments, builds three list and adapter pairs
 * over the same header and footer views, and starts one fetcher per tab. Each fetch callback
 * appends a page, keeps its continuation key and marks the tab ended when the key is null, and
 * scrolling near the end fetches the next page. The header name and picture come from cached
 * values, the local account row and a background UserProfileLoader, and a content observer
 * refreshes them while the fragment is resumed.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obverix.asynctasks.BitmapLoader;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.FetchCallback;
import obverix.asynctasks.FollowersFetcher;
import obverix.asynctasks.FollowingFetcher;
import obverix.asynctasks.PostCache;
import obverix.asynctasks.WallFetcher;
import obverix.imaging.ImageProcessor;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.view.ProfileTabWidget;
import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.util.Utils;
import android.support.v7.widget.RecyclerView;
import obverix.omlib.ui.view.TextDrawable;
import obverix.p.feed.FollowerAdapter;
import obverix.p.feed.PostAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.GridLayoutManager;

import omlet.game.sdk.R;

public class ProfileFragment extends MediaItemFragment implements
        OmplayActivity.Resumable, ProfileTabWidget.TabHandler {

    /**
     * onTabSelected maps widget indexes 0, 1 and 2 to UPLOAD, FANS and FOLLOW in that order, and
     * currentTab holds the last tab selected.
     */
    public enum ProfileTab {
        UPLOAD, FANS, FOLLOW
    }

    /**
     * OWNER when no arguments were given or the passed account is the signed-in one, USER
     * otherwise. The type picks the header layout and which header controls get wired.
     */
    private enum ProfileType {
        OWNER, USER
    }

    private static final String TAG = "ProfileFragment";

    /**
     * Bundle keys for the cached name, picture hash and picture link. They are written in
     * onSaveInstanceState and read back in onViewStateRestored.
     */
    private static final String EXTRA_CACHED_PROFILE_NAME =
            "extraCachedProfileName";
    private static final String EXTRA_CACHED_PROFILE_PICTURE_HASH =
            "extraCachedProfilePictureHash";
    private static final String EXTRA_CACHED_PROFILE_PICTURE_LINK =
            "extraCachedProfilePictureLink";

    /**
     * Passed to startActivityForResult and matched in onActivityResult to tell a camera capture
     * from a gallery pick.
     */
    private static final int REQUEST_PICTURE_CAPTURE = 5;
    private static final int REQUEST_PICTURE_CHOOSE = 6;

    /**
     * How many rows before the end of the list a downward scroll starts fetching the next page of
     * the current tab.
     */
    private static final int FOOTER_PREFETCH = 10;

    ImageButton backButton;

    /**
     * One list serves all three tabs. selectTab swaps its adapter and layout manager.
     */
    private RecyclerView itemsContainer;
    /**
     * Both managers are created once in onCreateView. The scroll listener compares against them by
     * identity to find which one is active.
     */
    private GridLayoutManager videoLayoutManager;
    private LinearLayoutManager listLayoutManager;
    /**
     * Current fetcher for each tab. Before a new one starts, the old one is cancelled and
     * replaced.
     */
    private FollowingFetcher followingLoader;
    private FollowersFetcher fansLoader;
    private WallFetcher uploadsLoader;

    /**
     * Continuation keys from the last page of each tab. A key is null both before the first page
     * and after the last, so the ended flags are needed to tell those cases apart.
     */
    private byte[] followingPageKey;
    private byte[] fansPageKey;
    private byte[] uploadsPageKey;

    /**
     * Set when a page comes back without a continuation key. From then on, scrolling fetches no
     * more pages for that tab.
     */
    private boolean followingEnded;
    private boolean fansEnded;
    private boolean uploadsEnded;

    /**
     * True from a fetcher's onStart until its onSuccess. While it is set, the scroll listener
     * starts no new fetch for that tab.
     */
    private boolean fansLoading;
    private boolean followingLoading;
    private boolean uploadsLoading;

    /**
     * Backing lists held by the adapters. Callbacks append to them in place, and onCreateView
     * replaces each one together with its adapter.
     */
    List<LongdanMessages.WallPost> uploadsList;
    List<LongdanMessages.FollowedAccount> fansList;
    List<LongdanMessages.FollowedAccount> followingList;

    /**
     * All three adapters are built over the same headerView and footerView, so the header and
     * footer move with whichever adapter the list shows.
     */
    PostAdapter uploadsAdapter;
    FollowerAdapter fansAdapter;
    FollowerAdapter followingAdapter;

    /**
     * Totals from each fetcher's onProgress, shown as tab badges. They stay null until the first
     * report, and each new fetcher gets count == null as its fourth argument (reloadFeeds passes
     * true instead).
     */
    private Integer uploadsCount = null;
    Integer fansCount = null;
    private Integer followingCount = null;

    View headerView;
    View footerView;
    TextView emptyText;

    /**
     * The account observer compares this with the stored account's profileVersion. A mismatch
     * clears the cached header values and refreshes them.
     */
    long profileVersion;
    TextView titleText;
    View findUserView;
    ImageView profileImage;
    EditText nameEdit;
    TextView omletIdText;

    View omletIdSection;

    private View otherPersonLayout;
    ToggleButton followToggle;
    ToggleButton friendToggle;
    private Button startChatButton;

    View tutorialView;
    ProfileTabWidget tabWidget;

    /**
     * Last name and picture source shown in the header, kept across recreation through the
     * saved-state bundle. refreshProfile and UserProfileLoader compare new values against them to
     * decide what to replace.
     */
    private String cachedName;
    private byte[] cachedPictureHash;
    private String cachedPictureLink;

    /**
     * The account being shown, taken from the extraUserAccount argument or, without arguments,
     * from the signed-in account.
     */
    String accountId;
    String userName;
    ProfileType profileType;
    ProfileTab currentTab;

    Context context;
    OmlibApiManager omlibManager;
    private FollowerAdapter.ProfileClickListener profileClickListener;

    /**
     * Set through setPendingVideo. The next time the fragment is shown, the first upload posted by
     * a matching user is dropped and this is cleared.
     */
    private LongdanMessages.UserRef pendingVideo;

    /**
     * A null accountId gives false, so a missing account argument never counts as the user's own
     * profile.
     */
    public boolean isOwnProfile() {
        return (accountId != null && accountId.equals(omlibManager.auth().getAccount()));
    }

    /**
     * Keeps the activity both as context and as the click target for follower rows. The cast
     * throws ClassCastException if the activity does not implement
     * FollowerAdapter.ProfileClickListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.profileClickListener = (FollowerAdapter.ProfileClickListener) activity;
    }

    /**
     * Indexes outside 0 to 2 are ignored, and the current tab stays as it was.
     */
    @Override
    public void onTabSelected(int index) {
        switch (index) {
            case 0:
                selectTab(ProfileTab.UPLOAD);
                break;
            case 1:
                selectTab(ProfileTab.FANS);
                break;
            case 2:
                selectTab(ProfileTab.FOLLOW);
                break;
        }
    }

    /**
     * Uses the same index order as onTabSelected. Null means no count has arrived yet, and unknown
     * indexes also get null.
     */
    @Override
    public Integer getBadgeCount(int index) {
        switch (index) {
            case 0:
                return uploadsCount;
            case 1:
                return fansCount;
            case 2:
                return followingCount;
        }
        return null;
    }

    /**
     * Titles are listed in widget index order, so they line up with onTabSelected and
     * getBadgeCount.
     */
    @Override
    public List<String> getTabTitles() {
        List<String> result = new ArrayList<>();
        result.add(getString(R.string.omp_upload));
        result.add(getString(R.string.omp_profile_tab_followers));
        result.add(getString(R.string.omp_profile_tab_following));
        return result;
    }

    /**
     * Resets both account tabs to their first page and fetches them again. Uploads keep their list
     * and page key and are only refreshed in place through BitmapUtils.
     */
    @Override
    public void onResumed() {
        BitmapUtils.refreshPosts(uploadsAdapter, uploadsList);
        // The lists, adapters and keys are cleared before reloadFeeds, so the new fetchers start
        // at the first page and do not append after old rows.
        fansList.clear();
        followingList.clear();
        fansAdapter.notifyDataSetChanged();
        followingAdapter.notifyDataSetChanged();
        fansPageKey = null;
        followingPageKey = null;
        fansEnded = false;
        followingEnded = false;
        reloadFeeds();
    }

    /**
     * Cancels any fetcher running for any of the three tabs, but starts new ones only for
     * followers and following, each with the count request set to true and the current page keys.
     */
    private void reloadFeeds() {
        if (fansLoader != null) {
            fansLoader.cancel(true);
        }
        if (followingLoader != null) {
            followingLoader.cancel(true);
        }
        if (uploadsLoader != null) {
            uploadsLoader.cancel(true);
        }

        fansLoader = new FollowersFetcher(fansCallback, accountId, context, true, fansPageKey);
        fansLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        followingLoader = new FollowingFetcher(followingCallback, accountId, context, true, followingPageKey);
        followingLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * omlibManager is set here, before any view exists, because onCreateView and the click
     * listeners use it for auth and API calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        omlibManager = OmlibApiManager.getInstance(getActivity());
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after onCreate has set omlibManager. It builds the header controls, three adapters
     * and three first-page fetchers, and leaves the uploads grid as the initial layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With arguments, the profile belongs to someone else unless the passed account is the
        // signed-in one. Without arguments, it is always the owner's own profile.
        Bundle extras = getArguments();
        if (extras != null) {
            accountId = getArguments().getString("extraUserAccount");
            userName = getArguments().getString("extraUserName", "");
            profileType = (isOwnProfile()) ? ProfileType.OWNER : ProfileType.USER;
        } else {
            accountId = omlibManager.auth().getAccount();
            profileType = ProfileType.OWNER;
        }

        View rootView = inflater.inflate(R.layout.omp_fragment_profile, container, false);
        titleText = (TextView) rootView.findViewById(R.id.title);

        backButton = (ImageButton)rootView.findViewById(R.id.image_button_back);

        // Only a profile opened with arguments shows a back button, and the button hands off to
        // the activity's back handling.
        if(extras != null){
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getActivity().onBackPressed();
                }
            });
        }

        itemsContainer = (RecyclerView) rootView.findViewById(R.id.items_container);
        itemsContainer.addOnScrollListener(scrollListener);
        // The uploads grid takes its column count from resources and starts as the list's layout.
        int spanCount = getResources().getInteger(R.integer.video_column_count);
        videoLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        listLayoutManager = new LinearLayoutManager(getActivity());
        itemsContainer.setLayoutManager(videoLayoutManager);
        itemsContainer.setHasFixedSize(true);

        // A single footer holds the empty-state text and the find-user group for every tab, so
        // each tab's empty-state method rewrites the same views.
        footerView = inflater.inflate(R.layout.omp_profile_footer, null);
        emptyText = (TextView) footerView.findViewById(R.id.empty_text);
        findUserView = footerView.findViewById(R.id.view_group_find_user);

        // The header layout depends on the profile type. Both layouts must contain the image,
        // name, id, id section and tab widget views looked up below.
        if (profileType == ProfileType.OWNER) {
            headerView = inflater.inflate(R.layout.omp_profile_header, null);
        } else {
            headerView = inflater.inflate(R.layout.omp_profile_user_header, null);
        }
        profileImage = (ImageView) headerView.findViewById(R.id.user_profile_image);

        // A placeholder picture is shown until refreshProfile or UserProfileLoader sets the real
        // one.
        Bitmap profileHolderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.omp_btn_loadingheadpic_onpost, null);
        profileImage.setImageBitmap(BitmapUtils.processBitmap(profileHolderBitmap));
        nameEdit = (EditText) headerView.findViewById(R.id.user_profile_name);
        omletIdText = (TextView) headerView.findViewById(R.id.user_omlet_id);
        omletIdSection = headerView.findViewById(R.id.omlet_id_section);

        // The owner can change the picture by tapping the camera group or the image. A visitor
        // gets follow, friend and chat controls instead, so followToggle and friendToggle stay
        // null on the owner's own profile.
        if (profileType == ProfileType.OWNER) {
            titleText.setText(getString(R.string.omp_profileFragment_me));
            clearNameHint();
            headerView.findViewById(R.id.cam_view_group).setOnClickListener(pictureClickListener);
            profileImage.setOnClickListener(pictureClickListener);
            tutorialView = headerView.findViewById(R.id.view_group_tutorial_profile_picture);
        } else if (profileType == ProfileType.USER) {
            titleText.setText(userName == null ? "" : getString(R.string.omp_profileFragment_profile, userName));
            followToggle = (ToggleButton) headerView.findViewById(R.id.follow_button);
            otherPersonLayout = headerView.findViewById(R.id.other_person_layout);
            startChatButton = (Button) otherPersonLayout.findViewById(R.id.start_chat);
            friendToggle = (ToggleButton) otherPersonLayout.findViewById(R.id.add_friend);

            followToggle.setOnClickListener(followClickListener);
            friendToggle.setOnClickListener(friendClickListener);
            startChatButton.setOnClickListener(startChatListener);
        }
        tabWidget = (ProfileTabWidget) headerView.findViewById(R.id.profile_tab_widget);

        // An adapter left over from an earlier view is notified before it is replaced by a new
        // adapter over a fresh, empty list.
        if (uploadsAdapter != null) {
            uploadsAdapter.notifyDataSetChanged();
        }
        uploadsList = new ArrayList<>();
        uploadsAdapter = new PostAdapter(getActivity(), uploadsList, true, headerView, footerView, itemActionListener);
        if (fansAdapter != null) {
            fansAdapter.notifyDataSetChanged();
        }
        fansList = new ArrayList<>();
        fansAdapter = new FollowerAdapter(getActivity(), fansList, headerView, footerView, false, 0, profileClickListener);
        if (followingAdapter != null) {
            followingAdapter.notifyDataSetChanged();
        }
        followingList = new ArrayList<>();
        followingAdapter = new FollowerAdapter(getActivity(), followingList, headerView, footerView, true, 0, profileClickListener);

        tabWidget.setTabHandler(this);

        // The lists above are new and empty, so each fetcher starts again from the first page.
        fansPageKey = null;
        followingPageKey = null;
        uploadsPageKey = null;
        fansEnded = false;
        followingEnded = false;
        uploadsEnded = false;
        // A tab's first fetch asks for a count only when none is known yet. Counts kept from an
        // earlier view make the flag false.
        fansLoader = new FollowersFetcher(fansCallback, accountId, context, fansCount == null, fansPageKey);
        fansLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        followingLoader = new FollowingFetcher(followingCallback, accountId, context, followingCount == null, followingPageKey);
        followingLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        uploadsLoader = new WallFetcher(uploadsCallback, accountId, context, uploadsCount == null, uploadsPageKey);
        uploadsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * Both results lead to uploadProfilePicture. Cancelled or failed pickers give a result code
     * other than RESULT_OK and are ignored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera writes to the fixed capture file that showPictureChooser prepared, so the
        // picture is read from that file, not from data.
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == Activity.RESULT_OK) {
            uploadProfilePicture(Uri.fromFile(getCaptureFile()));
        } else if (requestCode == REQUEST_PICTURE_CHOOSE && resultCode == Activity.RESULT_OK) {
            // A gallery pick returns its URI in data. A null URI is skipped by
            // uploadProfilePicture.
            uploadProfilePicture(data.getData());
        }
    }

    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPictureChooser();
        }
    };

    /**
     * In the background, the picture goes through ImageProcessor.resizeImageSquare with 540, the
     * resulting file is opened and streamed to the identity service. Any exception is returned
     * rather than thrown, so onPostExecute can report it.
     */
    private void uploadProfilePicture(Uri pictureUri) {
        if (pictureUri != null) {
            new AsyncTask<Uri, Void, Exception>() {
                Uri pictureUri;

                @Override
                protected Exception doInBackground(Uri... uris) {
                    try {
                        ImageProcessor.ImageInfo info = ImageProcessor.resizeImageSquare(
                                context,
                                uris[0],
                                540, true);
                        // A result with no file is turned into an IOException so it takes the same
                        // failure path as other errors.
                        if (info.file == null) {
                            throw new IOException("Couldn't read file, bad path or permissions? " +
                                    uris[0]);
                        }
                        pictureUri = Uri.fromFile(info.file);
                        InputStream stream = context.getContentResolver().openInputStream(pictureUri);
                        // The stream is closed whether or not setUserProfileImage throws.
                        try {
                            omlibManager.identity().setUserProfileImage(stream);
                        } finally {
                            stream.close();
                        }
                    } catch (Exception e) {
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception e) {
                    // Failures are always logged. The toast appears only while the fragment is
                    // attached, because Fragment.getString throws once it is detached.
                    if (e != null) {
                        Log.w(TAG, "failed to set profile picture", e);
                        if (isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.omp_check_network), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }.execute(pictureUri);
        }
    }

    /**
     * These listeners are package classes that read and change this fragment's package-private
     * fields, such as the toggles, fansList and fansCount.
     */
    private View.OnClickListener followClickListener = new FollowClickListener(this);
    private View.OnClickListener friendClickListener = new FriendClickListener(this);

    /**
     * Opens or creates a feed with just the viewed account, after the sign-in check, then finishes
     * the hosting activity.
     */
    private View.OnClickListener startChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ensureSignedIn()) return;
            omlibManager.feeds()
                    .getOrCreateFeedWithAccounts(Collections.singletonList(accountId));
            getActivity().finish();
        }
    };

    /**
     * Returns true when the user is authenticated. Otherwise it opens the sign-in screen and
     * returns false, so the caller's action stops there.
     */
    final boolean ensureSignedIn() {
        if (!omlibManager.auth().isAuthenticated()) {
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            getActivity().startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * The toggle becomes visible only when a profile load sets its state, so it never appears with
     * a guessed value.
     */
    private void setFollowChecked(boolean checked) {
        followToggle.setVisibility(View.VISIBLE);
        followToggle.setChecked(checked);
    }

    /**
     * Package-visible, like ensureSignedIn, so it can be called from outside this class.
     */
    void setFriendChecked(boolean checked) {
        friendToggle.setVisibility(View.VISIBLE);
        friendToggle.setChecked(checked);
    }

    /**
     * Swaps the adapter and layout manager for the tab. The shared empty text is refreshed only if
     * the tab has loaded at least one page (a key is set or the tab has ended); before that it is
     * left as it is.
     */
    private void selectTab(ProfileTab tab) {
        currentTab = tab;
        switch (tab) {
            case UPLOAD:
                itemsContainer.setLayoutManager(videoLayoutManager);
                itemsContainer.setAdapter(uploadsAdapter);
                // Header, footer and loading rows take the whole grid width.
                videoLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // For example, with 3 columns a post takes 1 span, while a header, loading
                        // or footer row takes all 3 and fills its own line.
                        return !(uploadsAdapter.isHeaderPosition(position)
                                || uploadsAdapter.isLoadingPosition(position)
                                || uploadsAdapter.isFooterPosition(position)) ? 1 : videoLayoutManager.getSpanCount();
                    }
                });
                // The find-user group is hidden on uploads and followers. On the following tab it
                // is left as it is, and only updateFollowingEmpty hides it, when the list is not
                // empty.
                findUserView.setVisibility(View.GONE);
                if (uploadsPageKey != null || uploadsEnded) {
                    updateUploadsEmpty();
                }
                break;
            case FANS:
                itemsContainer.setLayoutManager(listLayoutManager);
                itemsContainer.setAdapter(fansAdapter);
                findUserView.setVisibility(View.GONE);
                if (fansPageKey != null || fansEnded) {
                    updateFansEmpty();
                }
                break;
            case FOLLOW:
                itemsContainer.setLayoutManager(listLayoutManager);
                itemsContainer.setAdapter(followingAdapter);
                if (followingPageKey != null || followingEnded) {
                    updateFollowingEmpty();
                }
                break;
        }
    }

    /**
     * An empty following list shows its message. A non-empty one hides both the message and the
     * find-user group.
     */
    private void updateFollowingEmpty() {
        if (followingList.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.omp_profileFragment_following_no_one_yet));
        } else {
            emptyText.setVisibility(View.GONE);
            findUserView.setVisibility(View.GONE);
        }
    }

    /**
     * Also called by FollowClickListener after it removes the signed-in account. On another user's
     * profile the message names them when userName is non-empty, and falls back to a generic text
     * otherwise.
     */
    final void updateFansEmpty() {
        if (fansList.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            if (profileType.equals(ProfileType.USER)) {
                if (userName == null || userName.isEmpty()) {
                    emptyText.setText(getString(R.string.omp_profileFragment_unknown_no_followers_yet));
                } else {
                    emptyText.setText(getString(R.string.omp_profileFragment_x_has_no_followers, userName));
                }
            } else {
                emptyText.setText(getString(R.string.omp_profileFragment_no_followers_yet));
            }
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Called when uploads are showing, from selectTab and from the uploads callback.
     */
    private void updateUploadsEmpty() {
        if (uploadsList.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.omp_profileFragment_no_videos_yet));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Pages the current tab when a downward scroll brings the list near its end, using the stored
     * page key for that tab.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerKit, int i, int offset) {
            // Only downward scrolls (a positive vertical offset) can trigger paging.
            if (offset <= 0)
                return;

            int firstVisibleItem;
            int totalItemCount;
            int visibleItemCount;

            // The active manager is found by identity. Any layout other than listLayoutManager is
            // treated as the uploads grid.
            if (itemsContainer.getLayoutManager() == listLayoutManager) {
                firstVisibleItem = listLayoutManager.findFirstVisibleItemPosition();
                totalItemCount = listLayoutManager.getItemCount();
                visibleItemCount =listLayoutManager.getChildCount();
            } else {
                firstVisibleItem = videoLayoutManager.findFirstVisibleItemPosition();
                totalItemCount = videoLayoutManager.getItemCount();
                visibleItemCount = videoLayoutManager.getChildCount();
            }

            // Load the next page of the current tab when nearing the end of the list.
            if (firstVisibleItem + visibleItemCount + FOOTER_PREFETCH >= totalItemCount) {
                // Worked case: with first visible row 35, 8 rows visible and a prefetch of 10, the
                // sum is 53, so a list of 53 rows or fewer fetches its next page. The tab is read
                // from the widget, not from currentTab.
                switch (tabWidget.getCurrentTab()) {
                    case FIRST:
                        // An ended tab, or one with a fetch already running, returns before
                        // anything is cancelled. Otherwise the new fetcher continues from the
                        // stored page key.
                        if (uploadsEnded || uploadsLoading)
                            return;
                        if (null != uploadsLoader) {
                            uploadsLoader.cancel(true);
                        }

                        uploadsLoader = new WallFetcher(uploadsCallback, accountId, context, uploadsCount == null, uploadsPageKey);
                        uploadsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case SECOND:
                        if (fansEnded || fansLoading)
                            return;
                        if (null != fansLoader) {
                            fansLoader.cancel(true);
                        }

                        fansLoader = new FollowersFetcher(fansCallback, accountId, context, fansCount == null, fansPageKey);
                        fansLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case THIRD:
                        if (followingEnded || followingLoading)
                            return;
                        if (null != followingLoader) {
                            followingLoader.cancel(true);
                        }

                        followingLoader = new FollowingFetcher(followingCallback, accountId, context, followingCount == null, followingPageKey);
                        followingLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }
        }
    };

    /**
     * Loading flags are cleared before the isAdded check. This way a result that arrives after the
     * fragment is detached still ends the loading state and does not block later paging.
     */
    private final FetchCallback<LongdanMessages.WallResponse> uploadsCallback = new FetchCallback<LongdanMessages.WallResponse>() {
        @Override
        public void onStart() {
            uploadsAdapter.setLoading(true);
            uploadsLoading = true;
        }

        @Override
        public void onProgress(int count) {
            uploadsCount = count;
            tabWidget.updateCounts();
        }

        @Override
        public void onSuccess(LongdanMessages.WallResponse wallResponse) {
            uploadsLoading = false;
            if (!isAdded())
                return;

            uploadsAdapter.setLoading(false);

            if (null != wallResponse) {
                // Video and screenshot posts are stored in PostCache. Other post kinds are only
                // added to the list.
                for (LongdanMessages.WallPost msg : wallResponse.wall.posts) {
                    if (msg.videoPost != null) {
                        PostCache.put(msg.videoPost);
                    }
                    else if (msg.screenshotPost != null){
                        PostCache.put(msg.screenshotPost);
                    }
                }

                // A null continuation key marks the last page, and the scroll listener stops
                // paging this tab.
                uploadsPageKey = wallResponse.wall.continuationKey;
                if (null == uploadsPageKey) {
                    uploadsEnded = true;
                }
                // The insert position is read from the adapter before the list grows, so the new
                // range starts after the rows it already has.
                int startPosition = uploadsAdapter.getItemCount();
                uploadsList.addAll(wallResponse.wall.posts);
                uploadsAdapter.notifyItemRangeInserted(startPosition, wallResponse.wall.posts.size());
                tabWidget.updateCounts();
            }

            // Because emptyText is shared by all tabs, it is updated only while this tab is
            // showing.
            if (currentTab == ProfileTab.UPLOAD) {
                updateUploadsEmpty();
            }
        }
    };

    /**
     * Follows the same flow as uploadsCallback, but for followed accounts, and without caching the
     * results.
     */
    private final FetchCallback<LongdanMessages.AccountsFollowedResponse> followingCallback = new FetchCallback<LongdanMessages.AccountsFollowedResponse>() {
        @Override
        public void onStart() {
            followingLoading = true;
            followingAdapter.setLoadingVisible(true);
        }

        @Override
        public void onProgress(int count) {
            followingCount = count;
            tabWidget.updateCounts();
        }

        @Override
        public void onSuccess(LongdanMessages.AccountsFollowedResponse accountsFollowedResponse) {
            followingLoading = false;

            if (!isAdded())
                return;
            followingAdapter.setLoadingVisible(false);

            if (null != accountsFollowedResponse) {
                followingPageKey = accountsFollowedResponse.continuationKey;
                if (null == followingPageKey) {
                    followingEnded = true;
                }
                int startPosition = followingAdapter.getItemCount();
                followingList.addAll(accountsFollowedResponse.accounts);
                followingAdapter.notifyItemRangeInserted(startPosition, accountsFollowedResponse.accounts.size());
                tabWidget.updateCounts();
            }

            if (currentTab == ProfileTab.FOLLOW) {
                updateFollowingEmpty();
            }
        }
    };

    /**
     * Follows the same flow for followers. FollowClickListener also edits fansList and fansCount
     * outside these callbacks.
     */
    private final FetchCallback<LongdanMessages.FollowersResponse> fansCallback = new FetchCallback<LongdanMessages.FollowersResponse>() {
        @Override
        public void onStart() {
            fansLoading = true;
            fansAdapter.setLoadingVisible(true);
        }

        @Override
        public void onProgress(int count) {
            fansCount = count;
            tabWidget.updateCounts();
        }

        @Override
        public void onSuccess(LongdanMessages.FollowersResponse followersResponse) {
            fansLoading = false;
            if (!isAdded())
                return;

            fansAdapter.setLoadingVisible(false);

            if (null != followersResponse) {
                fansPageKey = followersResponse.continuationKey;
                if (null == fansPageKey) {
                    fansEnded = true;
                }
                int startPosition = fansAdapter.getItemCount();
                fansList.addAll(followersResponse.accounts);
                fansAdapter.notifyItemRangeInserted(startPosition, followersResponse.accounts.size());
                tabWidget.updateCounts();
            }

            if (currentTab == ProfileTab.FANS) {
                updateFansEmpty();
            }
        }
    };

    /**
     * On the owner's first visit, the picture tutorial slides in. It hides when the animation ends
     * or when the list is touched. The done flag is saved right away, so the tutorial shows only
     * once even if it is cut short.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!AppPrefs.isProfileTutorialDone(getActivity()) && profileType == ProfileType.OWNER) {
            itemsContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideTutorial();
                    // Returning false leaves the touch to the list, so scrolling works as usual.
                    return false;
                }
            });

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.omp_tutorial_right_to_left);
            tutorialView.setVisibility(View.VISIBLE);
            tutorialView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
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

            AppPrefs.setProfileTutorialDone(getActivity(), true);
        }
    }

    /**
     * clearAnimation stops a slide that is still running, so a touch hides the tutorial at once.
     */
    private void hideTutorial() {
        tutorialView.clearAnimation();
        tutorialView.setVisibility(View.GONE);
    }

    /**
     * Saves only the cached header values. Lists, page keys and counts are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_CACHED_PROFILE_NAME, cachedName);
        outState.putByteArray(EXTRA_CACHED_PROFILE_PICTURE_HASH, cachedPictureHash);
        outState.putString(EXTRA_CACHED_PROFILE_PICTURE_LINK, cachedPictureLink);
    }

    /**
     * Cached values are restored only when the fragment is recreated. A null bundle keeps the
     * current values.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            cachedName = savedInstanceState.getString(EXTRA_CACHED_PROFILE_NAME);
            cachedPictureHash = savedInstanceState.getByteArray(EXTRA_CACHED_PROFILE_PICTURE_HASH);
            cachedPictureLink = savedInstanceState.getString(EXTRA_CACHED_PROFILE_PICTURE_LINK);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The scroll listener is removed together with the view. A new view from onCreateView adds it
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        itemsContainer.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // context is cleared on detach, and setUserName checks it and returns early when it is
        // null.
        this.profileClickListener = null;
        this.context = null;
    }

    /**
     * A null name keeps the current text but still clears the hint. Nothing happens once the
     * fragment is detached.
     */
    private void setUserName(String name) {
        if (context == null) return;
        if (name != null) {
            this.userName = name;
            nameEdit.setText(userName);
            if (profileType == ProfileType.OWNER) {
                titleText.setText(getString(R.string.omp_profileFragment_me));
            } else if( profileType == ProfileType.USER) {
                titleText.setText(getString(R.string.omp_profileFragment_profile, name));
            }
        }
        clearNameHint();
    }

    private void clearNameHint() {
        nameEdit.setHint("");
    }

    /**
     * Shows the cached values first, then checks them against the local account row. A different
     * name replaces the cached name, and a different thumbnail hash replaces the hash and drops
     * the link. Finally a UserProfileLoader fetches the server copy.
     */
    private void refreshProfile() {
        if (!isAdded())
            return;

        setUserName(cachedName);
        if (cachedPictureLink != null) {
            BitmapLoader.loadBlobLink(cachedPictureLink, profileImage, context, null);
        } else {
            BitmapLoader.loadBlob(cachedPictureHash, profileImage, context, null);
        }

        // Reads the stored account for accountId from the local database.
        OMAccount account = omlibManager.getLdClient().getDbHelper().getObjectByKey(OMAccount.class, accountId);
        if (cachedName == null) {
            cachedName = account.name;
            setUserName(account.name);
        } else if (!cachedName.equals(account.name)) {
            cachedName = account.name;
            setUserName(account.name);
        }

        if (cachedPictureHash == null) {
            cachedPictureLink = null;
            cachedPictureHash = account.thumbnailHash;
        } else if (!Arrays.equals(cachedPictureHash, account.thumbnailHash)) {
            cachedPictureLink = null;
            cachedPictureHash = account.thumbnailHash;
        }

        // Without a thumbnail, a round letter avatar is drawn instead. For example, the name "zed"
        // gives "Z", and an empty or missing name gives ":D".
        if (account.thumbnailHash != null) {
            BitmapLoader.loadBlob(account.thumbnailHash, profileImage, context, null);
        } else {
            String firstName;
            if (account.name != null && !account.name.isEmpty()) {
                firstName = account.name.substring(0, 1).toUpperCase();
            } else {
                firstName = ":D";
            }

            TextDrawable drawable = TextDrawable.builder().buildRound(
                    firstName
                    , ColorGenerator.DEFAULT.getAlternateRandomColor(0));
            profileImage.setImageDrawable(drawable);
        }
        new UserProfileLoader().execute();

    }

    /**
     * The image is dropped while the fragment is stopped. refreshProfile or UserProfileLoader sets
     * it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        profileImage.setImageBitmap(null);
    }

    private ContentObserver accountObserver;

    /**
     * Invalidates the cached server profile before loading it again. Then it listens for account
     * table changes until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        omlibManager.getLdClient().Identity.invalidateCachedProfile(accountId);
        new UserProfileLoader().execute();
        if (accountObserver == null) {
            // A handler on the main looper delivers onChange on the UI thread, where
            // refreshProfile touches views.
            accountObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    if (accountId == null)
                        return;
                    OMAccount account = OMSQLiteHelper.getInstance(context)
                            .getObjectByKey(OMAccount.class, accountId);
                    // A changed profile version clears all cached values, so refreshProfile takes
                    // the name and picture from the stored row.
                    if (account != null && account.profileVersion != profileVersion) {
                        cachedName = null;
                        cachedPictureLink = null;
                        cachedPictureHash = null;
                        refreshProfile();
                    }
                }
            };
            context.getContentResolver().registerContentObserver(
                    OmletModel.Accounts.getUri(context),
                    true, accountObserver);
        }
    }

    /**
     * Unregisters the observer and sets it to null, so the next onResume registers a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (accountObserver != null) {
            context.getContentResolver().unregisterContentObserver(accountObserver);
            accountObserver = null;
        }
    }

    /**
     * When shown with a pending post, removes the first upload whose screenshot, video or message
     * poster matches it by string form, lowers a known upload count by one, and clears
     * pendingVideo so this runs only once.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, drop the pending post from the uploads list.
        if (!hidden && pendingVideo != null) {
            int removePosition = -1;
            for (int i = 0; i < uploadsList.size(); i++) {
                LongdanMessages.WallPost post = uploadsList.get(i);
                if (post.screenshotPost != null && post.screenshotPost.user.toString().equals(pendingVideo.toString())
                        || post.videoPost != null && post.videoPost.user.toString().equals(pendingVideo.toString())
                        || post.messagePost != null && post.messagePost.user.toString().equals(pendingVideo.toString())) {
                    removePosition = i;
                    break;
                }
            }
            if (removePosition >= 0) {
                uploadsList.remove(removePosition);
                uploadsAdapter.notifyDataSetChanged();
            }
            if (removePosition >= 0 && uploadsCount != null) {
                uploadsCount = uploadsCount.intValue() - 1;
            }
            tabWidget.updateCounts();
            pendingVideo = null;
        }
    }

    /**
     * Loads the server profile in the background. For another user's profile it also reads the
     * local display flag and asks whether the signed-in account follows them. Results are kept in
     * fields that onProfileLoaded reads on the UI thread.
     */
    class UserProfileLoader extends AsyncTask<Void, Void, Exception> {
        Context appContext;
        private boolean isExplicitShow;
        private boolean isFollowing;
        private LongdanMessages.Profile loadedProfile;

        @Override
        protected void onPreExecute() {
            // The application context is taken on the UI thread before the task starts, so the
            // background query does not depend on the fragment's context field, which onDetach
            // clears.
            appContext = context.getApplicationContext();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                if (profileType == ProfileType.USER) {
                    final String[] EXPLICIT_SHOW_PROJECTION = {
                            "Display"
                    };

                    // The friend state comes from the Display column of the account row and is
                    // true only when it equals the ExplicitShow value. A missing row or a null
                    // cursor leaves it false.
                    isExplicitShow = false;
                    final Cursor profileShowCursor = appContext.getContentResolver().query(
                            OmletModel.Accounts.getUri(appContext),
                            EXPLICIT_SHOW_PROJECTION,
                            "account=?",
                            new String[]{ accountId },
                            null);
                    if (profileShowCursor != null) {
                        try {
                            if (profileShowCursor.moveToFirst()) {
                                isExplicitShow = profileShowCursor.getInt(0) ==
                                        OmletModel.DisplayIdentityType.ExplicitShow.getVal();
                            }
                        } finally {
                            profileShowCursor.close();
                        }
                    }

                    // A failed follow check is only printed. isFollowing stays false, and the
                    // profile lookup still runs.
                    try {
                        isFollowing = omlibManager.getLdClient().Games.amIFollowing(accountId);
                    } catch (LongdanException e) {
                        e.printStackTrace();
                    }
                }

                // An exception from this lookup or the cursor query ends the task, and the
                // exception is returned to onPostExecute.
                loadedProfile = omlibManager.getLdClient().Identity.lookupProfileForAccount(accountId);
                return null;
            } catch (Exception e) {
                Log.w(TAG, "failed to load user profile", e);
                return e;
            }
        }

        /**
         * Does nothing after detach. Any failure, or no profile for the account, shows a network
         * toast and leaves the header unchanged.
         */
        protected void onProfileLoaded(Exception e) {
            if (!isAdded())
                return;

            if (e != null || loadedProfile == null) {
                Toast.makeText(appContext, getString(R.string.omp_check_network), Toast.LENGTH_LONG).show();
                return;
            }

            // The toggles exist only on USER profiles, so they are set only there.
            if (profileType == ProfileType.USER) {
                setFollowChecked(isFollowing);
                setFriendChecked(isExplicitShow);
            }

            ClientBlobUtils blob = omlibManager.getLdClient().Blob;
            blob.hashFromLongdanUrl(loadedProfile.profilePictureLink);
            // The name is applied when nothing is cached yet or when the server name differs from
            // the cached one.
            if (cachedName == null) {
                cachedName = loadedProfile.name;
                setUserName(loadedProfile.name);
            } else if (!cachedName.equals(loadedProfile.name)) {
                cachedName = loadedProfile.name;
                setUserName(loadedProfile.name);
            }

            // A new link clears the cached hash, so a later restore or refresh goes by the link.
            if (cachedPictureLink == null) {
                cachedPictureHash = null;
                cachedPictureLink = loadedProfile.profilePictureLink;
            } else if (!cachedPictureLink.equals(loadedProfile.profilePictureLink)) {
                cachedPictureHash = null;
                cachedPictureLink = loadedProfile.profilePictureLink;
            }

            if (loadedProfile.profilePictureLink != null) {
                BitmapLoader.loadBlobLink(loadedProfile.profilePictureLink, profileImage, context, null);
            } else {
                String firstName2;
                if (loadedProfile.name != null && !loadedProfile.name.isEmpty()) {
                    firstName2 = loadedProfile.name.substring(0, 1).toUpperCase();
                } else {
                    firstName2 = ":D";
                }

                TextDrawable drawable = TextDrawable.builder().buildRound(
                        firstName2
                        , ColorGenerator.DEFAULT.getAlternateRandomColor(0));
                profileImage.setImageDrawable(drawable);
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            onProfileLoaded(e);
        }
    }

    public void setPendingVideo(LongdanMessages.UserRef pendingVideo) {
        this.pendingVideo = pendingVideo;
    }

    /**
     * The camera path prepares a fresh capture file first. The gallery path asks for any image
     * type. Both results come back through onActivityResult.
     */
    private void showPictureChooser() {
        Utils.showUploadChooserDialog(getActivity(), new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;

                // Dialog item 0 takes a photo, 1 picks from the gallery, and 2 closes the dialog.
                int requestCode = 0;

                switch (which) {
                    case 0:
                        // Without camera permission, the tap stops here.
                        if (!Utils.checkCameraPermission(context))
                            return;

                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                            // The camera is told to write into a newly created capture file. If
                            // the file cannot be created, a storage toast is shown and nothing is
                            // launched.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createCaptureFile()));
                            requestCode = REQUEST_PICTURE_CAPTURE;
                        } catch (IOException e) {
                            Toast.makeText(
                                    getActivity(), getString(R.string.omp_need_storage_permission), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case 1:
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        requestCode = REQUEST_PICTURE_CHOOSE;
                        break;
                    case 2:
                        dialog.dismiss();
                        return;
                    default:
                        break;
                }

                // The intent is launched only when some installed app can handle it. Otherwise a
                // not-found toast is shown.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, requestCode);
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.omp_intent_handler_app_not_found,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Uses the same path as createCaptureFile, so onActivityResult finds the photo the camera
     * wrote.
     */
    private File getCaptureFile() {
        return new File(omlibManager.getLdClient().Blob.getTmpDir(), "capture.jpg");
    }

    /**
     * Deletes any earlier capture before creating the file, so each request starts with an empty
     * file.
     */
    private File createCaptureFile() throws IOException {
        File f = new File(omlibManager.getLdClient().Blob.getTmpDir(), "capture.jpg");
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        return f;
    }
}
