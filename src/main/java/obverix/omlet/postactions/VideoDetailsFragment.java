/*
 * Shows one video post and its actions. onCreate takes the VideoPost from the arguments and
 * decides whether the signed-in account owns it. onCreateView finds the views, then bindPostData
 * fills text and buttons, and bindMedia loads images and starts two background jobs: one fetches
 * the video link for VideoPlayerCallback, and one, for non-owners, checks the follow state. The
 * listener classes of this package read and change this fragment's package-private fields. onStop
 * drops the avatar and thumbnail bitmaps and onStart loads them again, onResumed refreshes the
 * like state from PostCache, and showChrome and hideChrome toggle the bars together with the
 * host's full-screen mode.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import obverix.asynctasks.BitmapLoader;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.DeletePostTask;
import obverix.asynctasks.PostCache;
import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.media.task.ListenableTask;
import obverix.media.task.TaskListener;
import obverix.omlet.chatingame.MediaDetailsActivity;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.VideoPost;
import obverix.omlet.overlaybar.util.VideoTag;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.view.FlowLayout;
import obverix.omlib.ui.view.TextDrawable;

import omlet.game.sdk.R;

/**
 * The host may also implement DeletePostTask.OnPostDeletedListener and ProfileLoadListener;
 * onAttach picks up each one only when the host provides it.
 */
public class VideoDetailsFragment extends Fragment implements
        MediaDetailsActivity.BackHandler, OmplayActivity.Resumable, OmplayActivity.Leavable {
    /**
     * The post being shown; set from the arguments in onCreate and replaced by a copy rebuilt from
     * PostCache in onResumed, so the editors and menus read whichever instance is current.
     */
    VideoPost videoPost;
    /** Blob link */
    String blobLink;
    /** Url of the thumbnail image */
    String thumbnailUrl;
    /** A HLS url for this video */
    String hlsUrl;
    /** Url used to play the video */
    String playUrl;
    /** Url used to download video as mp4 */
    String downloadUrl;
    /**
     * Boxed, set from videoPost.isLiked() in bindPostData and again in onResumed, where it picks
     * the pressed or normal like icon.
     */
    Boolean liked;
    /**
     * Copied from the post in bindPostData and shown in likeCountText; onResumed does not refresh
     * it.
     */
    long likeCount;
    /**
     * Set by LoadVideoTask only when the post carried an HLS url, in which case playUrl is that
     * url rather than the server's download link.
     */
    boolean usingHls = false;
    /**
     * True only when an account is signed in and it equals the post owner's account; it selects
     * the edit areas, the owner menu and the hidden follow button.
     */
    boolean isOwnPost;
    String posterName;
    /**
     * Filled on a background thread by the follow-state task and read on the main thread when that
     * task finishes.
     */
    List<LongdanMessages.FollowedAccount> followedAccounts;
    OmlibApiManager omlibManager;
    /**
     * Stays null when the host does not implement ProfileLoadListener; onAttach only logs the
     * failed cast.
     */
    ProfileLoadListener profileListener;

    /** UI */
    ViewGroup topBar;
    TextView topBarTitle;
    ImageButton backButton;

    ViewGroup scrollContentContainer;
    ViewGroup videoInfoContainer;
    ViewGroup videoPostInfoContainer;


    /** Left Action Bar */
    ImageButton shareButton;
    ImageButton likeButton;
    ImageButton moreButton;

    /** poster info */
    LinearLayout detailsContainer;
    ImageView gameImage;
    TextView gameNameText;
    TextView userIdText;
    TextView postTimeText;
    /** Video info */
    private ImageView gameIconImage;
    private TextView gameAppNameText;
    TextView downloadButton;
    private ToggleButton followButton;
    /**
     * Backdrop shown behind the open more menu; touching it closes the menu.
     */
    View moreBackground;
    VideoViewGroup videoView;
    /** Stats info */
    TextView videoTitleText;
    TextView videoDescriptionText;
    TextView likeCountText;
    TextView viewCountText;
    FlowLayout tagLayout;

    ScrollView contentScrollView;
    /**
     * Animated hint that stays until the content is found to fit or the user scrolls; see the two
     * listeners at the end of bindPostData.
     */
    ImageView scrollDownHint;

    ViewGroup moreMenuContainer;
    /**
     * Inflated on the first open by VideoMoreMenuClickListener and reused afterwards, holding
     * owner or user actions depending on isOwnPost.
     */
    ViewGroup moreMenuView;

    /** The host's delete callback (ShareConfirmListener), when the host implements it. */
    DeletePostTask.OnPostDeletedListener deleteListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The instanceof check leaves deleteListener null for hosts that do not implement the
        // delete callback.
        if (activity instanceof DeletePostTask.OnPostDeletedListener) {
            deleteListener = (DeletePostTask.OnPostDeletedListener) activity;
        }

        // A ClassCastException here is expected for hosts without ProfileLoadListener; it is
        // logged and the field stays null.
        try {
            profileListener = (ProfileLoadListener) activity;
        } catch (ClassCastException e) {
            Logger.debug("VideoDetails", activity.toString()
                    + " does not implement OnProfileItemsChangedListener or PostCacheHolder");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The post arrives as a Parcelable under "extraVideoPost"; its blob link, thumbnail url
        // and HLS url are copied into fields because LoadVideoTask and the image loaders read
        // those fields directly.
        if (getArguments() != null) {
            videoPost = getArguments().getParcelable("extraVideoPost");
            blobLink = videoPost.getBlobLink();
            thumbnailUrl = videoPost.getThumbnailUrl();
            hlsUrl = videoPost.getHlsUrl();
        }
        if (blobLink != null) {
            Log.d("VideoDetails", "BlobLink " + blobLink);
        }
        if (hlsUrl != null) {
            Log.d("VideoDetails", "Hls " + hlsUrl);
        }
        omlibManager = OmlibApiManager.getInstance(getActivity());
        String account = omlibManager.auth().getAccount();
        // compareTo returning 0 means the two strings are equal; with no signed-in account the
        // post never counts as own.
        isOwnPost = account != null && videoPost.getOwnerAccount().compareTo(account) == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omp_fragment_video_details, container, false);

        topBarTitle = (TextView) view.findViewById(R.id.top_bar_title);
        backButton = (ImageButton) view.findViewById(R.id.image_button_back);
        topBar = (ViewGroup) view.findViewById(R.id.relative_layout_top_bar);

        scrollContentContainer = (ViewGroup) view.findViewById(R.id.view_group_scroll_view_content_container);

        moreBackground = view.findViewById(R.id.more_background);

        videoInfoContainer = (ViewGroup) view.findViewById(R.id.view_group_video_info);
        videoPostInfoContainer = (ViewGroup) view.findViewById(R.id.view_group_video_post_info);

        shareButton = (ImageButton) view.findViewById(R.id.share);
        likeButton = (ImageButton) view.findViewById(R.id.like);
        moreButton = (ImageButton) view.findViewById(R.id.more);

        detailsContainer = (LinearLayout) view.findViewById(R.id.linear_layout_details_container);
        gameImage = (ImageView) view.findViewById(R.id.image_view_game);
        gameNameText = (TextView) view.findViewById(R.id.text_view_game_name);
        userIdText = (TextView) view.findViewById(R.id.text_view_user_id);
        postTimeText = (TextView) view.findViewById(R.id.text_view_post_time);

        gameIconImage = (ImageView) view.findViewById(R.id.image_view_game_icon);
        gameAppNameText = (TextView) view.findViewById(R.id.text_view_game_app_name);
        downloadButton = (TextView) view.findViewById(R.id.text_view_download_button);
        followButton = (ToggleButton) view.findViewById(R.id.follow_button);
        videoView = (VideoViewGroup) view.findViewById(R.id.video_view_group);
        // Placeholder logo until bindMedia's thumbnail load replaces it.
        videoView.getThumbnailImageView().setImageResource(R.drawable.omp_btn_omplaylogo_loading);
        videoTitleText = (TextView) view.findViewById(R.id.text_view_video_title);
        videoDescriptionText = (TextView) view.findViewById(R.id.text_view_video_description);

        likeCountText = (TextView) view.findViewById(R.id.text_view_like_count);
        viewCountText = (TextView) view.findViewById(R.id.text_view_view_count);

        tagLayout = (FlowLayout) view.findViewById(R.id.tag_flowlayout);

        contentScrollView = (ScrollView) view.findViewById(R.id.scrollview_content);

        scrollDownHint = (ImageView) view.findViewById(R.id.scrolldownhint);

        moreMenuContainer = (ViewGroup) view.findViewById(R.id.view_group_more_menu);

        // Returning true consumes the touch, so taps on the backdrop close the menu without
        // reaching the views beneath it.
        moreBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                VideoDetailsFragment.this.hideMoreMenu();
                return true;
            }
        });

        gameAppNameText.setText(videoPost.getGameAppName());

        // Owners get click handlers on the title and description areas; for everyone else both
        // edit buttons are removed from the layout.
        if (isOwnPost) {
            ViewGroup editTitleArea = (ViewGroup) view.findViewById(R.id.edit_title_area);
            editTitleArea.setOnClickListener(new VideoEditTitleClickListener(this));

            ViewGroup editDescriptionArea = (ViewGroup) view.findViewById(R.id.edit_description_area);
            editDescriptionArea.setOnClickListener(new VideoEditDescriptionClickListener(this));

        } else {
            View editButton = view.findViewById(R.id.edit_description_button);
            editButton.setVisibility(View.GONE);
            editButton = view.findViewById(R.id.edit_title_button);
            editButton.setVisibility(View.GONE);

        }

        // bindPostData sets the loading avatar and bindMedia then replaces it with the loaded
        // image or a text drawable, so swapping these two calls would leave the placeholder
        // showing over a text avatar.
        bindPostData();
        bindMedia(omlibManager);
        // Only on first creation and only when the caller asked for scroll_to_edit; posting the
        // scroll defers it until after layout, so getBottom has a real value.
        if (savedInstanceState == null && getArguments().getBoolean("scroll_to_edit", false)) {
            contentScrollView.post(new Runnable() {
                @Override
                public void run() {
                    contentScrollView.scrollTo(0, contentScrollView.getBottom());
                }
            });

        }
        return view;
    }

    /**
     * Copies the like state out of the post, wires the buttons, fills the text views and tag
     * chips, and sets up the scroll hint; it makes no network call of its own.
     */
    private void bindPostData() {
        liked = videoPost.isLiked();
        likeCount = videoPost.getLikeCount();

        topBarTitle.setText(videoPost.getTitle());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        /** Left Action Bar */
        shareButton.setOnClickListener(new VideoShareClickListener(this));
        likeButton.setImageResource(liked ? R.drawable.omp_btn_onepage_like_press : R.drawable.omp_btn_onepage_like_normal);
        likeButton.setOnClickListener(new VideoLikeClickListener(this));

        moreButton.setOnClickListener(moreMenuClickListener);

        postTimeText.setText(BitmapUtils.getRelativeTimeString(getActivity(), videoPost.getPostTime()));
        // A poster with an empty name is shown by owner account instead; the chosen value is kept
        // in posterName for the profile screen.
        posterName = videoPost.getPosterName().isEmpty() ? videoPost.getOwnerAccount() : videoPost.getPosterName();
        gameNameText.setText(posterName);

        // The loading head picture is circle-cropped and stays until bindMedia puts the real
        // avatar in the same view.
        Bitmap profileImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.omp_btn_loadingheadpic_onpost, null);

        gameImage.setImageBitmap(BitmapUtils.circleCrop(profileImage));
        gameImage.setOnClickListener(profileClickListener);

        detailsContainer.setOnClickListener(profileClickListener);
        userIdText.setVisibility(View.GONE);

        // A ToggleButton flips its checked state before the click listener runs, so isChecked is
        // already the follow state the user wants and is sent as is.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean currentlyFollowing = followButton.isChecked();
                omlibManager.getLdClient().Games.followUserAsJob(videoPost.getOwnerAccount(), currentlyFollowing);
                PostCache.bumpVersion();
            }
        });

        // An empty title or description hides its view only for non-owners, so owners still have a
        // visible area to tap and edit.
        if (videoPost.getTitle() != null && !videoPost.getTitle().isEmpty()) {
            videoTitleText.setText(videoPost.getTitle());
        } else if (!isOwnPost) {
            videoTitleText.setVisibility(View.GONE);
        }

        if (!videoPost.getDescription().isEmpty()) {
            videoDescriptionText.setText(videoPost.getDescription());
        } else if (!isOwnPost) {
            videoDescriptionText.setVisibility(View.GONE);
        }

        likeCountText.setText(likeCount + "");
        viewCountText.setText(videoPost.getViewCount() + "");
        // Tags with no type or of type "Game" are skipped; each other tag becomes a chip that
        // opens the LATEST page filtered by its text. For example, tags typed Game, untyped and
        // Custom "fun" give one chip reading "fun".
        tagLayout.removeAllViews();
        for (int i = 0; i < videoPost.getTags().size(); i++) {
            if (videoPost.getTags().get(i).getType() == null
                    || videoPost.getTags().get(i).getType().equals("Game")) {

                continue;
            }
            // This local tagLayout shadows the field, which is why the chip is added through
            // this.tagLayout below.
            ViewGroup tagLayout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.omp_video_item_tag_selected_button, null);
            TextView tagText = (TextView) tagLayout.findViewById(R.id.video_tag_text);
            final VideoTag tag = videoPost.getTags().get(i);
            tagText.setText(tag.getText());

            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("custom_tag", tag.getText());
                    ((OmplayActivity) getActivity()).showScreen(OmplayActivity.OmplayPage.LATEST, args);
                }
            });
            this.tagLayout.addView(tagLayout);
        }

        // One-shot check after the first layout: if the content's first child is no taller than
        // the scroll view, nothing can scroll, so the hint is removed; the listener then
        // unregisters itself either way.
        contentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentScrollView.getChildAt(0).getHeight() <= contentScrollView.getHeight()) {
                    scrollDownHint.clearAnimation();
                    scrollDownHint.setVisibility(View.GONE);
                }
                contentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The first scroll that leaves the top hides the hint and unregisters this listener;
        // scroll events that stay at 0 keep it running.
        contentScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (contentScrollView.getScrollY() > 0) {
                    scrollDownHint.clearAnimation();
                    scrollDownHint.setVisibility(View.GONE);
                    contentScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                }
            }
        });

    }

    /**
     * Built once with this fragment; the menu's open state lives in moreButton's selected flag and
     * moreMenuContainer, not in the listener.
     */
    private View.OnClickListener moreMenuClickListener = new VideoMoreMenuClickListener(this);

    /**
     * Undoes what VideoMoreMenuClickListener does when opening: the backdrop is hidden, the menu
     * view detached and the button deselected, which is the state that listener reads as closed.
     */
    final void hideMoreMenu() {
        moreBackground.setVisibility(View.GONE);
        moreMenuContainer.removeAllViews();
        moreButton.setSelected(false);
    }

    /**
     * Called only for non-owners after the follow check; setChecked does not fire the click
     * listener, so no follow request is sent.
     */
    private void setFollowState(boolean following) {
        followButton.setVisibility(View.VISIBLE);
        followButton.setChecked(following);
    }

    public void bindMedia(OmletApi api) {
        // Without a game image link the avatar is a round text drawable holding the poster name's
        // first letter upper-cased, e.g. "zed" gives "Z".
        if (videoPost.getGameImageLink() != null) {
            BitmapLoader.loadBlobLink(videoPost.getGameImageLink(), gameImage, getActivity(), null);
        } else {
            String title = ":D";
            if (videoPost.getPosterName() != null && !videoPost.getPosterName().isEmpty()) {
                title = videoPost.getPosterName().substring(0, 1).toUpperCase();
            }
            gameImage.setImageDrawable(TextDrawable.builder().buildRound(title, ColorGenerator.DEFAULT.getAlternateRandomColor(0)));
        }
        // With no icon link the icon view is hidden rather than left empty.
        if (videoPost.getGameIconLink() != null) {
            BitmapLoader.loadBlobLinkWithShape(videoPost.getGameIconLink(), gameIconImage, getActivity(), BitmapLoader.ImageShape.BITMAP_TRANSPARENT_SQUARE, null);
        } else {
            gameIconImage.setVisibility(View.GONE);
        }

        BitmapLoader.loadBlobLinkSquare(thumbnailUrl, videoView.getThumbnailImageView(), getActivity(), null);

        // The player is configured later in VideoPlayerCallback.onResult, after this task has
        // filled playUrl.
        LoadVideoTask task = new LoadVideoTask(new VideoPlayerCallback(this));
        task.execute();

        if (!isOwnPost) {
            new AsyncTask<Void, Void, Boolean>() {
                public boolean isFollowing;
                @Override
                protected Boolean doInBackground(Void... voids) {
                    String account = omlibManager.auth().getAccount();
                    if (account == null) return false;
                    try { LongdanMessages.AccountsFollowedResponse accountsFollowed= omlibManager.getLdClient().Games.getAccountsFollowed(account, null, 100);
                        followedAccounts = new ArrayList<>();
                        followedAccounts = accountsFollowed.accounts;
                    } catch (LongdanException e) { e.printStackTrace(); return false; }
                    return true;
                }
                // On false the follow button keeps its layout state; on true it is set only while
                // the fragment is resumed, checked when the owner's account is in the fetched
                // list.
                protected void applyFollowState(Boolean isFollowingSomeone) {
                    if (isFollowingSomeone) {
                        if (!isResumed()) return;
                        for (LongdanMessages.FollowedAccount account : followedAccounts) {
                            if (account.account .compareTo(videoPost .getOwnerAccount()) == 0) {isFollowing = true;
                                break;
                            }}
                         setFollowState(isFollowing);
                    }
                }
                @Override
                protected void onPostExecute(Boolean isFollowingSomeone) {
                    applyFollowState(isFollowingSomeone);
                }
            }.execute();
        } else {
            followButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLeaving() {
        // Pauses playback when the host activity moves away from this screen.
        videoView.pause();
    }

    @Override
    public void onStart() {
        // The hint animation restarts on every start; images are reloaded only if onStop released
        // them, so the first start does not load again what bindMedia just loaded.
        super.onStart();
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.omp_hint_fade_out_fade_in);
        scrollDownHint.startAnimation(anim);
        if (imagesReleased) {
            imagesReleased = false;
            reloadImages();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the avatar and thumbnail bitmaps while stopped; imagesReleased makes onStart load
        // them again.
        gameImage.setImageBitmap(null);
        videoView.getThumbnailImageView().setImageBitmap(null);
        imagesReleased = true;
    }

    /** True after onStop has dropped the avatar and thumbnail bitmaps. */
    private boolean imagesReleased;

    /** Loads the avatar and thumbnail again, the same way bindMedia does. */
    private void reloadImages() {
        // Repeats bindMedia's avatar and thumbnail loading; the game icon is not reloaded because
        // onStop does not clear it.
        if (videoPost.getGameImageLink() != null) {
            BitmapLoader.loadBlobLink(videoPost.getGameImageLink(), gameImage, getActivity(), null);
        } else {
            String title = ":D";
            if (videoPost.getPosterName() != null && !videoPost.getPosterName().isEmpty()) {
                title = videoPost.getPosterName().substring(0, 1).toUpperCase();
            }
            gameImage.setImageDrawable(TextDrawable.builder().buildRound(title, ColorGenerator.DEFAULT.getAlternateRandomColor(0)));
        }
        BitmapLoader.loadBlobLinkSquare(thumbnailUrl, videoView.getThumbnailImageView(), getActivity(), null);
    }

    /**
     * Back in full screen (MediaDetailsActivity) leaves full screen.
     */
    @Override
    public void handleBack() {
        // Leaving full screen on back restores the bars and tells the host to exit full screen.
        showChrome();
    }

    public void showChrome() {
        // Reverses hideChrome; the host is told to exit full screen only when the fragment is
        // attached and the host is OmplayActivity or MediaDetailsActivity.
        topBar.setVisibility(View.VISIBLE);
        videoInfoContainer.setVisibility(View.VISIBLE);
        videoPostInfoContainer.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            if (getActivity() instanceof OmplayActivity) {
                ((OmplayActivity) getActivity()).exitFullScreen();
            } else if (getActivity() instanceof MediaDetailsActivity) {
                ((MediaDetailsActivity) getActivity()).exitFullScreen();
            }
        }
    }

    public void hideChrome() {
        topBar.setVisibility(View.GONE);
        videoInfoContainer.setVisibility(View.GONE);
        videoPostInfoContainer.setVisibility(View.GONE);
        if (getActivity() != null) {
            if (getActivity() instanceof OmplayActivity) {
                ((OmplayActivity) getActivity()).enterFullScreen();
            } else if (getActivity() instanceof MediaDetailsActivity) {
                ((MediaDetailsActivity) getActivity()).enterFullScreen();
            }
        }
        // The hint is removed here, not just hidden with the bars, so showChrome does not bring it
        // back.
        scrollDownHint.clearAnimation();
        scrollDownHint.setVisibility(View.GONE);

    }

    @Override
    public void onResumed() {
        // Returns early when the post is not in the cache; otherwise rebuilds videoPost from the
        // cached item so title and like changes made elsewhere are picked up, and updates only the
        // like icon.
        if (!PostCache.getCache().containsKey(videoPost.getPostId().toString())) return;
        videoPost = new VideoPost(PostCache.get(videoPost.getPostId()));
        liked = videoPost.isLiked();
        likeButton.setImageResource(liked
                ? R.drawable.omp_btn_onepage_like_press
                : R.drawable.omp_btn_onepage_like_normal);
    }

    /**
     * Asks the server for the post's video link by blob link, stores its url as downloadUrl and
     * picks playUrl: the HLS url when the post had one, otherwise the download link. It returns
     * null in every case, so VideoPlayerCallback sees a failed load only as playUrl staying null.
     */
    class LoadVideoTask extends ListenableTask {
        public LoadVideoTask(TaskListener listener) {
            super(listener);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                LongdanMessages.PostRequest request = new LongdanMessages.PostRequest();
                request.flag = false;
                request.blobLink = blobLink;
                LongdanMessages.PostResponse response = omlibManager.getLdClient().msgClient().callSynchronous(request, LongdanMessages.PostResponse.class);

                LongdanMessages.VideoInfo vi = response.link;

                downloadUrl = vi.url;

                if (hlsUrl == null) {
                    playUrl = downloadUrl;
                } else {
                    playUrl = hlsUrl;
                    usingHls = true;
                }
            } catch (LongdanException e) {
                Log.e("VideoDetails", "Error ", e);
                // This runs on a background thread, so the error toast is posted to the UI thread,
                // and it is skipped when the fragment has been detached.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.omp_videoDetailsFragment_error_loading_video), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            return null;
        }
    }

    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Owners open their own profile page; for others the owner account and display name
            // are passed as arguments to the profile screen.
            if (isOwnPost) {
                ((OmplayActivity) getActivity()).openScreen(OmplayActivity.OmplayPage.PROFILE);
            } else {
                Bundle args = new Bundle();
                args.putString("extraUserAccount", videoPost.getOwnerAccount());
                args.putString("extraUserName", posterName);
                ((OmplayActivity) getActivity()).showScreen(OmplayActivity.OmplayPage.PROFILE, args);
            }
        }
    };

}
