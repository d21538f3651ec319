/*
 * Shows one screenshot post with its author, app, title, description, counts and tags, and hosts
 * the actions that this package's listener classes perform on it. onCreate reads the post from the
 * arguments and decides ownership; onCreateView binds the views, then calls populateViews and
 * loadPostImages. The listener classes reach back into its package-private fields. onStop cancels
 * and clears the preview image and onStart reloads it, while onResumed refreshes the like state
 * from PostCache.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.util.ScreenshotPost;
import obverix.omlet.overlaybar.util.VideoTag;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.view.FlowLayout;
import obverix.omlib.ui.view.TextDrawable;
import obverix.asynctasks.BitmapLoader;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.DeletePostTask;
import obverix.asynctasks.PostCache;
import obverix.imaging.Logger;
import obverix.util.cancel.BlobListener;

import omlet.game.sdk.R;

public class PostDetailFragment extends Fragment implements OmplayActivity.Resumable {
    ImageView gameImage;
    TextView gameName;
    TextView userIdText;
    TextView postTimeText;
    TextView downloadButton;
    private ToggleButton followButton;
    private ImageView gameIcon;
    private TextView gameAppName;
    ImageView screenshotPreview;
    TextView videoTitle;
    TextView videoDescription;
    TextView likeCountText;
    TextView viewCountText;
    FlowLayout tagFlowLayout;
    ScrollView contentScrollView;
    ImageView scrollDownHint;
    /**
     * Owners open their own profile page; for anyone else the poster's account and the displayName
     * worked out in populateViews are passed to the profile screen.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isOwnPost) {
                ((OmplayActivity) getActivity()).openScreen(OmplayActivity.OmplayPage.PROFILE);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("extraUserAccount", screenshotPost.getAccount());
                bundle.putString("extraUserName", displayName);
                ((OmplayActivity) getActivity()).showScreen(OmplayActivity.OmplayPage.PROFILE, bundle);
            }
        }
    };
    ImageButton backButton;
    ViewGroup topBar;
    TextView topBarTitle;
    ViewGroup scrollContentContainer;
    ViewGroup videoInfoContainer;
    ViewGroup videoPostInfoContainer;
    ImageButton shareButton;
    ImageButton likeButton;
    ImageButton moreButton;
    LinearLayout detailsContainer;
    ViewGroup moreMenuContainer;
    /**
     * Inflated lazily by MoreMenuClickListener on the first open and reused for every later open.
     */
    ViewGroup moreMenu;
    View moreBackground;
    OmlibApiManager apiManager;
    /**
     * Written on the background thread of the follow lookup and read in its onPostExecute on the
     * main thread.
     */
    List<LongdanMessages.FollowedAccount> followedAccounts;

    /**
     * Handle for the current preview load; onStop cancels it and onStart replaces it.
     */
    BlobListener imageLoadRequest;
    /**
     * Set by onStop once the preview bitmap is dropped, so onStart knows it must load the preview
     * again.
     */
    boolean previewCleared;

    ScreenshotPost screenshotPost;

    String blobLink;
    /**
     * Boxed flag taken from the post in populateViews and refreshed in onResumed; it picks the
     * pressed or normal like icon.
     */
    Boolean liked;
    long likeCount;
    boolean isOwnPost;
    String displayName;

    /**
     * The host activity when it implements the deletion callback, otherwise null; it is cleared on
     * detach.
     */
    DeletePostTask.OnPostDeletedListener postListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not of the callback type is allowed: the cast failure is only logged,
            // and postListener stays null.
            postListener = (DeletePostTask.OnPostDeletedListener) activity;
        } catch (ClassCastException ex) {
            Logger.debug("ScreenshotDetails", activity.toString() + " does not implement OnProfileItemsChangedListener and PostCacheHolder");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        postListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The post arrives as a Parcelable under extraScreenshotPost, and its blob link is
            // copied into blobLink for the save action.
            screenshotPost = getArguments().getParcelable("extraScreenshotPost");
            blobLink = screenshotPost.getBlobLink();
        }
        if (blobLink != null) Log.d("ScreenshotDetails", "BlobLink " + blobLink);

        apiManager = OmlibApiManager.getInstance(getActivity());
        String accountName = apiManager.auth().getAccount();
        // Ownership is an exact string match of the post's account against the signed-in account.
        // For example, account "a" viewing a post by "a" gives true; with no account signed in, it
        // is false.
        isOwnPost = (accountName != null && screenshotPost.getAccount().compareTo(accountName) == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.omp_fragment_screenshot_details, container, false);

        topBarTitle = (TextView) v.findViewById(R.id.top_bar_title);
        backButton = (ImageButton) v.findViewById(R.id.image_button_back);
        topBar = (ViewGroup) v.findViewById(R.id.relative_layout_top_bar);
        scrollContentContainer = (ViewGroup) v.findViewById(R.id.view_group_scroll_view_content_container);
        moreBackground = v.findViewById(R.id.more_background);
        videoInfoContainer = (ViewGroup) v.findViewById(R.id.view_group_video_info);
        videoPostInfoContainer = (ViewGroup) v.findViewById(R.id.view_group_video_post_info);
        shareButton = (ImageButton) v.findViewById(R.id.share);
        likeButton = (ImageButton) v.findViewById(R.id.like);
        moreButton = (ImageButton) v.findViewById(R.id.more);
        detailsContainer = (LinearLayout) v.findViewById(R.id.linear_layout_details_container);

        gameImage = (ImageView) v.findViewById(R.id.image_view_game);
        gameName = (TextView) v.findViewById(R.id.text_view_game_name);
        userIdText = (TextView) v.findViewById(R.id.text_view_user_id);
        postTimeText = (TextView) v.findViewById(R.id.text_view_post_time);
        gameIcon = (ImageView) v.findViewById(R.id.image_view_game_icon);
        gameAppName = (TextView) v.findViewById(R.id.text_view_game_app_name);
        downloadButton = (TextView) v.findViewById(R.id.text_view_download_button);
        followButton = (ToggleButton) v.findViewById(R.id.follow_button);
        screenshotPreview = (ImageView) v.findViewById(R.id.screenshot_preview);

        videoTitle = (TextView) v.findViewById(R.id.text_view_video_title);
        videoDescription = (TextView) v.findViewById(R.id.text_view_video_description);
        likeCountText = (TextView) v.findViewById(R.id.text_view_like_count);
        viewCountText = (TextView) v.findViewById(R.id.text_view_view_count);
        tagFlowLayout = (FlowLayout) v.findViewById(R.id.tag_flowlayout);
        contentScrollView = (ScrollView) v.findViewById(R.id.scrollview_content);
        scrollDownHint = (ImageView) v.findViewById(R.id.scrolldownhint);
        moreMenuContainer = (ViewGroup) v.findViewById(R.id.view_group_more_menu);

        // A touch on the backdrop behind the open menu closes the menu, and returning true
        // consumes the event so it does not reach the views underneath.
        moreBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMoreMenu();
                return true;
            }
        });

        gameAppName.setText(screenshotPost.getAppName());

        // Only owners get tap targets for editing the title and description; for everyone else the
        // edit buttons are hidden.
        if (isOwnPost) {
            ViewGroup title = (ViewGroup) v.findViewById(R.id.edit_title_area);
            title.setOnClickListener(new EditTitleClickListener(this));
            ViewGroup description = (ViewGroup) v.findViewById(R.id.edit_description_area);
            description.setOnClickListener(new EditDescriptionClickListener(this));
        } else {
            v.findViewById(R.id.edit_description_button).setVisibility(View.GONE);
            v.findViewById(R.id.edit_title_button).setVisibility(View.GONE);
        }

        // Both calls read the view fields bound above, so they must stay after the findViewById
        // block.
        populateViews();

        loadPostImages(apiManager);

        // Scrolls to the bottom only on a fresh creation, not when the fragment is recreated from
        // saved state. The scroll is deferred with post because the scroll view has not been laid
        // out while onCreateView runs.
        if (savedInstanceState == null) {
            if (getArguments().getBoolean("scroll_to_edit", false)) {
                contentScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        contentScrollView.scrollTo(0, contentScrollView.getBottom());
                    }
                });
            }
        }

        return v;
    }

    private void populateViews() {
        // Held in fields so that onResumed can replace liked later without re-reading the whole
        // post.
        liked = screenshotPost.isLiked();
        likeCount = screenshotPost.getLikeCount();

        topBarTitle.setText(screenshotPost.getTitle());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        shareButton.setOnClickListener(new ShareClickListener(this));
        likeButton.setImageResource(liked ? R.drawable.omp_btn_onepage_like_press : R.drawable.omp_btn_onepage_like_normal);
        likeButton.setOnClickListener(new LikeClickListener(this));
        moreButton.setOnClickListener(moreMenuClickListener);

        postTimeText.setText(BitmapUtils.getTimeString(getActivity(), screenshotPost.getPostTime()));
        // An empty user name falls back to the account; for example, user name "" and account
        // "acc1" shows acc1. The same value is sent to the profile screen.
        displayName = screenshotPost.getUserName().isEmpty() ? screenshotPost.getAccount() : screenshotPost.getUserName();
        gameName.setText(displayName);
        // Placeholder circular avatar, which loadPostImages replaces right after populateViews
        // returns.
        Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.omp_btn_loadingheadpic_onpost, null);
        gameImage.setImageBitmap(BitmapUtils.getCircleBitmap(defaultIcon));
        gameImage.setOnClickListener(profileClickListener);
        detailsContainer.setOnClickListener(profileClickListener);

        userIdText.setVisibility(View.GONE);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when onClick fires, so isChecked is the requested
                // state. The follow change is queued as a job rather than awaited.
                boolean follow = followButton.isChecked();
                apiManager.getLdClient().Games.followUserAsJob(screenshotPost.getAccount(), follow);
                PostCache.bumpVersion();
            }
        });

        // Owners keep empty title and description views visible so they can tap them to edit,
        // while viewers have empty ones hidden. Note that only the title is checked for null.
        if (screenshotPost.getTitle() != null && !screenshotPost.getTitle().isEmpty()) {
            videoTitle.setText(screenshotPost.getTitle());
        } else if (!isOwnPost) {
            videoTitle.setVisibility(View.GONE);
        }

        if (!screenshotPost.getDescription().isEmpty()) {
            videoDescription.setText(screenshotPost.getDescription());
        } else if (!isOwnPost) {
            videoDescription.setVisibility(View.GONE);
        }
        likeCountText.setText(screenshotPost.getLikeCount() + "");
        viewCountText.setText(screenshotPost.getViewCount() + "");

        tagFlowLayout.removeAllViews();
        // Only tags whose type is non-null and not "Game" become chips; for example, types Game,
        // null and Custom give a single chip. Tapping a chip opens the latest page filtered by
        // that tag's name.
        for (int i = 0; i < screenshotPost.getTags().size(); ++i) {
            if (screenshotPost.getTags().get(i).getType() != null && !screenshotPost.getTags().get(i).getType().equals("Game")) {
                ViewGroup tagContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.omp_video_item_tag_selected_button, null);
                TextView tagText = (TextView) tagContainer.findViewById(R.id.video_tag_text);
                final VideoTag tag = screenshotPost.getTags().get(i);
                tagText.setText(tag.getName());
                tagContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("custom_tag", tag.getName());
                        ((OmplayActivity) getActivity()).showScreen(OmplayActivity.OmplayPage.LATEST, args);
                    }
                });
                tagFlowLayout.addView(tagContainer);
            }
        }

        // One-shot check after the first layout, which removes itself either way. If the content
        // fits, the scroll hint is hidden; for example, content 800 high in a 1000 high view hides
        // it, while 1200 keeps it.
        contentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (contentScrollView.getChildAt(0).getHeight() <= contentScrollView.getHeight()) {
                    scrollDownHint.clearAnimation();
                    scrollDownHint.setVisibility(View.GONE);
                }
                contentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The hint also disappears at the first scroll below the top, and the listener then
        // removes itself; scroll events that leave scrollY at 0 keep the hint.
        contentScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                if (contentScrollView.getScrollY() > 0) {
                    scrollDownHint.clearAnimation();
                    scrollDownHint.setVisibility(View.GONE);
                    contentScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                }
            }
        });
    }

    private View.OnClickListener moreMenuClickListener = new MoreMenuClickListener(this);

    /**
     * Closes the more menu the same way a second tap on the more button does, so the two paths
     * leave the same state.
     */
    final void hideMoreMenu() {
        moreBackground.setVisibility(View.GONE);
        moreMenuContainer.removeAllViews();
        moreButton.setSelected(false);
    }

    /**
     * The follow button stays out of view until the follow state is known, and then shows with
     * that state.
     */
    private void setFollowChecked(boolean isChecked) {
        followButton.setVisibility(View.VISIBLE);
        followButton.setChecked(isChecked);
    }

    /**
     * Each call starts a fresh BlobListener for the preview and resets previewCleared, because a
     * new preview load begins here.
     */
    public void loadPostImages(OmletApi api) {
        imageLoadRequest = new BlobListener();
        previewCleared = false;
        if (screenshotPost.getProfilePictureLink() != null) {
            BitmapLoader.loadBlobLink(screenshotPost.getProfilePictureLink(), gameImage, getActivity(), null);
        } else {
            // Without a picture link, a round avatar shows the first letter of the user name in
            // upper case (for example, "bob" gives B); a null or empty name keeps the fixed
            // fallback text.
            String initial = ":D";
            if (screenshotPost.getUserName() != null && !screenshotPost.getUserName().isEmpty()) {
                initial = screenshotPost.getUserName().substring(0, 1).toUpperCase();
            }
            gameImage.setImageDrawable(TextDrawable.builder().buildRound(initial, ColorGenerator.DEFAULT.getAlternateRandomColor(0)));
        }
        if (screenshotPost.getAppIconLink() != null) {
            BitmapLoader.loadBlobLinkWithShape(screenshotPost.getAppIconLink(), gameIcon, getActivity(), BitmapLoader.ImageShape.BITMAP_TRANSPARENT_SQUARE, null);
        } else {
            // With no app icon link, the icon view is removed from the layout rather than left
            // empty.
            gameIcon.setVisibility(View.GONE);
        }

        BitmapLoader.loadBlobLinkSquare(screenshotPost.getBlobLink(), screenshotPreview, getActivity(), imageLoadRequest);
        screenshotPreview.setBackgroundColor(Color.BLACK);

        // Follow state is looked up only for other people's posts; for owners the follow button is
        // hidden instead.
        if (!isOwnPost) {
            new AsyncTask<Void, Void, Boolean>() {
                public boolean following;

                protected Boolean doInBackground(Void... arg0) {
                    String account = apiManager.auth().getAccount();
                    if (account == null) {
                        return false;
                    }
                    try {
                        // A single request is made, and the accounts list it returns is the only
                        // set searched in onPostExecute. A LongdanException makes the task return
                        // false, and the button then stays hidden.
                        LongdanMessages.AccountsFollowedResponse follows =
                                apiManager.getLdClient().Games.getAccountsFollowed(account, null, 100);
                        followedAccounts = new ArrayList<LongdanMessages.FollowedAccount>();
                        followedAccounts = follows.accounts;
                    } catch (LongdanException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // A result that arrives after the fragment has left the resumed state is
                        // dropped, so it does not change views of a screen no longer in front.
                        if (!isResumed()) return;
                        for (LongdanMessages.FollowedAccount account : followedAccounts) {
                            // Exact string match on account names; the first match stops the scan,
                            // and with no match the button shows unchecked.
                            if (account.account.compareTo(screenshotPost.getAccount()) == 0) {
                                following = true;
                                break;
                            }
                        }
                        setFollowChecked(following);
                    }
                }
            }.execute();
        } else {
            followButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The scroll hint animation starts again each time the fragment starts.
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.omp_hint_fade_out_fade_in);
        scrollDownHint.startAnimation(shake);
        // The preview is reloaded only when onStop dropped it, using a new BlobListener because
        // the old one was cancelled.
        if (previewCleared) {
            previewCleared = false;
            imageLoadRequest = new BlobListener();
            BitmapLoader.loadBlobLinkSquare(screenshotPost.getBlobLink(), screenshotPreview, getActivity(), imageLoadRequest);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any pending preview load and drops the bitmap while stopped; previewCleared
        // tells onStart to load it again.
        if (imageLoadRequest != null) {
            imageLoadRequest.cancel();
        }
        screenshotPreview.setImageBitmap(null);
        previewCleared = true;
    }

    @Override
    public void onResumed() {
        // The cache is keyed by the id's string form. When the post is cached, it is rebuilt from
        // the cached item cast to VideoItem, and the like icon follows its liked flag; the like
        // count text is left as it was.
        if (PostCache.getCache().containsKey(screenshotPost.getId().toString())) {
            screenshotPost = new ScreenshotPost((LongdanMessages.VideoItem) PostCache.get(screenshotPost.getId()));
            liked = screenshotPost.isLiked();
            likeButton.setImageResource(liked ? R.drawable.omp_btn_onepage_like_press : R.drawable.omp_btn_onepage_like_normal);
        }
    }
}
