/*
 * Turns a URL-safe Base64 post reference from the fragment arguments into a UserRef in onCreate.
 * On start it fetches the post inside apiManager.run, trades the video's bundle for a download
 * ticket URL, and hands off to setupPlayer on the UI thread. The fields embeddedPost, postInfo and
 * videoUrl are written by that background callback and read by UI code, so setupPlayer and the
 * controller callbacks depend on the fetch having finished. The like, share and zoom actions come
 * from the player's controller through likeListener.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.nio.ByteBuffer;

import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.PostCache;
import android.util.Base64;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.view.video.MediaControllerView;
import obverix.omlet.overlaybar.ui.view.video.VideoControls;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.NetworkFileUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.LongdanClient;

import omlet.game.sdk.R;

/**
 * Plays one post's video, identified by "extra_embedded_post_id". The post is fetched again each
 * time the fragment starts.
 */
public class EmbeddedVideoViewFragment extends Fragment {
    /**
     * Created in onCreateView; setupPlayer, onConfigurationChanged and the like handler all use
     * it.
     */
    VideoViewGroup videoView;
    /**
     * Null when the argument is missing or fails to parse; loadVideo then only shows the error.
     */
    LongdanMessages.UserRef embeddedPost;
    /**
     * Filled by loadVideo's fetch and read by setupPlayer, the like handler and the share handler.
     */
    LongdanMessages.WallPost postInfo;
    /**
     * Stays null when the post has no videoPost, which makes setupPlayer skip the player.
     */
    String videoUrl;
    boolean isDirectUrl;
    OmlibApiManager apiManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A Bundle without this key skips decoding and shows no toast, while a missing Bundle
            // does show one.
            String postId = args.getString("extra_embedded_post_id", null);
            if (postId != null) {
                // Extract the post ID
                byte[] postRef = Base64.decode(postId, Base64.URL_SAFE);
                try {
                    // readPacket parses the decoded bytes into the UserRef; any exception leaves
                    // embeddedPost null and shows the error.
                    embeddedPost = NetworkFileUtil.readPacket(ByteBuffer.wrap(postRef));
                } catch (Exception e) {
                   showLoadError();
                }
            }
        } else {
            showLoadError();
        }
        // Used by loadVideo and the like handler; obtained even after a load error.
        apiManager = OmlibApiManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.omp_fragment_om_video_player, container, false);
        videoView = (VideoViewGroup) view.findViewById(R.id.video_view_group);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoView != null)
            videoView.layoutVideo(newConfig);
    }

    /**
     * May be called from the API callback, so the toast is posted to the UI thread. Nothing is
     * shown while detached.
     */
    void showLoadError() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.omp_videoDetailsFragment_error_loading_video),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Fetches the post inside apiManager.run and posts player setup back to the UI thread. The
     * video's blob link is exchanged for a download ticket URL. Without one, only the error is
     * shown.
     */
    void loadVideo() {
        if (embeddedPost != null) {
            apiManager.run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(OmletApi api) {
                    try {
                        LongdanClient client = ((OmlibApiManager)api).getLdClient();
                        // getPost and getDownloadTicket can throw LongdanException, which is
                        // caught below and shows the error instead of setting up the player.
                        LongdanMessages.GetPostResponse postResponse = client.Games.getPost(embeddedPost);
                        postInfo = postResponse.post;

                        if (postInfo != null && postInfo.videoPost != null) {
                            if (postInfo.videoPost.bundle != null) {
                                // The ticket is requested only when a bundle exists, and its link
                                // url becomes the player source.
                                LongdanMessages.PostResponse ticketResponse = client.Games.getDownloadTicket(false, postInfo.videoPost.bundle);
                                videoUrl = ticketResponse.link.url;
                                isDirectUrl = false;
                            } else {
                                showLoadError();
                                return;
                            }
                        }
                        // When the post has no entry, setupPlayer still runs but skips the player
                        // because videoUrl is null.
                        if (getActivity() != null) {
                            // getActivity is checked because the fetch can end after the fragment
                            // has detached; in that case nothing is set up.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupPlayer();
                                }
                            });
                        }
                    } catch (LongdanException e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                }
            });

        } else {
            showLoadError();
        }
    }

    /**
     * The volume control is offered only for direct URLs, not ticket URLs.
     */
    void setupPlayer() {
        if (videoUrl != null) {
            // The ticket URL becomes the source, playerCallbacks gets the full-screen and prepare
            // events, and likeListener gets the CustomFull controller's like, share and zoom
            // actions.
            VideoViewGroup.VideoConfigBuilder config = new VideoViewGroup.VideoConfigBuilder(videoUrl)
                    .setVideoListener(playerCallbacks)
                    .setControllerStyle(VideoControls.ControllerStyle.CustomFull)
                    .setMediaControlListener(likeListener);
            videoView.setConfiguration(config);
        }

        // Like count, liked state and title come only from videoPost; a post without one leaves
        // these views unchanged.
        if (postInfo != null && postInfo.videoPost != null) {
            videoView.setLikeCount(postInfo.videoPost.likes);
            // A null liked flag counts as not liked.
            videoView.setYouLiked(Boolean.TRUE.equals(postInfo.videoPost.liked));
            videoView.setMediaTitle(postInfo.videoPost.title);
        }
    }


    /**
     * All three player events are received and ignored.
     */
    private VideoViewGroup.OnVideoEventListener playerCallbacks = new VideoViewGroup.OnVideoEventListener() {
        @Override
        public void onExitFullScreen() {

        }

        @Override
        public void onEnterFullScreen() {

        }

        @Override
        public void onVideoPrepared() {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Loading here means each return to the started state fetches the post again and
        // reconfigures the player.
        loadVideo();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private MediaControllerView.OmMediaControlListener likeListener = new MediaControllerView.OmMediaControlListener() {

        @Override
        public void onLikeToggled(final boolean youLike) {
            apiManager.run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(OmletApi api) {
                    // With no signed-in account the like is not sent: playback pauses and the
                    // sign-in screen opens on the UI thread.
                    if (api.auth().getAccount() == null) {
                        if (getActivity() != null) {
                            // stop playing
                            if (videoView.canPause())
                                videoView.pause();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ask the user to sign in via all the signin options
                                    Intent i = new Intent(getActivity(), SigninActivity.class);
                                    getActivity().startActivity(i);
                                }
                            });
                        }
                        return;
                    }

                    // Requires postInfo from a completed fetch; the job gets the post's user ref
                    // and the new like state.
                    apiManager.getLdClient().Games.likePostAsJob(postInfo.videoPost.user, youLike);

                    // Updates the cached item so lists reading PostCache show the new like state
                    // and count.
                    LongdanMessages.FeedItem item = PostCache.get(postInfo.videoPost.user);
                    if (item != null) {
                        item.liked = youLike;
                        // Example: liking a cached item with 4 likes sets liked to true and likes
                        // to 5, and unliking it brings the count back to 4.
                        if (youLike)
                            ++item.likes;
                        else
                            --item.likes;
                    }
                }
            });
        }

        @Override
        public void onShareClicked() {
            // The share link comes from the video post or else the screenshot post; with neither,
            // a toast is shown instead of sharing.
            String url = null;
            // Requires postInfo from a completed fetch.
            if (postInfo.videoPost != null) {
                url = postInfo.videoPost.shareLink;
            } else if (postInfo.screenshotPost != null) {
                url = postInfo.screenshotPost.shareLink;
            }
            final String shareUrl = url;
            final Activity activity = getActivity();
            if (activity != null) {

                // The toast and the share both run on the UI thread; a detached fragment does
                // nothing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shareUrl == null) {
                            Toast.makeText(activity, activity.getString(R.string.omp_upload_warning_msg_no_network_connection), Toast.LENGTH_SHORT).show();
                        } else {
                            BitmapUtils.shareLink(shareUrl, getActivity(), true);
                        }
                    }
                });
            }
        }

        @Override
        public void onZoomClicked() {
            if (getActivity() != null) {
                // Zoom closes the hosting activity rather than resizing the player.
                getActivity().finish();
            }
        }
    };

}
