/*
 * Feeds a RecyclerView with wall posts shown as video or screenshot cards, framed by a header row,
 * an optional loading spinner and a footer row. Positions run header at 0, posts at 1 through n,
 * the spinner at n + 1 while loading is set, then the footer; getItemCount and the position
 * helpers must agree on this layout. Cards show the poster's picture and name in PROFILE mode and
 * the game's icon and name in GAME mode. User actions update the post in place, push it to
 * PostCache and report to the games API or to a PostActionListener, which opens details, sharing
 * and profiles.
 */
package obverix.p.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.util.ScreenshotPost;
import obverix.omlet.overlaybar.util.VideoPost;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.view.TextDrawable;
import obverix.util.cancel.BlobListener;
import obverix.asynctasks.BitmapLoader;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.PostCache;
import android.support.v7.widget.RecyclerView;
import obverix.imaging.OmlibUtils;

import omlet.game.sdk.R;

public class PostAdapter extends RecyclerView.Adapter {
  /**
   * View types returned by getItemViewType and switched on when holders are created and bound.
   */
  private final int TYPE_HEADER = 0;
  private final int TYPE_FOOTER = 1;
  private final int TYPE_VIDEO = 2;
  private final int TYPE_SCREENSHOT = 3;
  private final int TYPE_LOADING = 4;


  /**
   * Chooses whether a card identifies the poster or the game.
   */
  private enum ViewMode {
    PROFILE, GAME
  }

  private Context context;
  private final View headerView;
  private View footerView;
  /**
   * True while the spinner row is shown; it adds one to the item count and moves the footer down
   * by one.
   */
  private boolean loading;
  private PostActionListener listener;
  /**
   * The signed-in account at construction time, compared with each post's user alias to mark the
   * viewer's own posts.
   */
  private String account;

  ViewMode viewMode;
  List<LongdanMessages.WallPost> posts;
  OmlibApiManager omlibClient;


  public PostAdapter(Context context, List<LongdanMessages.WallPost> posts,
      boolean isProfile, PostActionListener listener) {
    this.listener = listener;
    this.context = context;
    this.posts = posts;
    // A true isProfile selects GAME mode, which shows the game on each card and passes
    // extraFromProfile as true.
    this.viewMode = isProfile ? ViewMode.GAME : ViewMode.PROFILE;
    omlibClient = OmlibApiManager.getInstance(context);
    account = omlibClient.auth().getAccount();
    // Header and footer are empty views set to GONE, so both rows still exist but take up no
    // space.
    footerView = new View(context);
    footerView.setVisibility(View.GONE);
    headerView = new View(context);
    headerView.setVisibility(View.GONE);
  }

  public PostAdapter(Context context, List<LongdanMessages.WallPost> posts,
      boolean isProfile, View headerView, View footerView, PostActionListener listener) {
    omlibClient = OmlibApiManager.getInstance(context);
    account = omlibClient.auth().getAccount();
    this.listener = listener;
    this.context = context;
    this.posts = posts;
    this.viewMode = isProfile ? ViewMode.GAME : ViewMode.PROFILE;
    // A null header or footer is replaced by an empty hidden view, keeping the row layout the same
    // under both constructors.
    if (headerView == null) {
      headerView = new View(context);
      headerView.setVisibility(View.GONE);
      this.headerView = headerView;
    } else {
      this.headerView = headerView;
    }
    if (footerView == null) {
      footerView = new View(context);
      footerView.setVisibility(View.GONE);
      this.footerView = footerView;
    } else {
      this.footerView = footerView;
    }

  }

  /**
   * The spinner row sits at posts.size() + 1, just before the footer, so that position is the one
   * inserted or removed. Example: with 3 posts, turning loading on inserts position 4 and moves
   * the footer to 5.
   */
  public void setLoading(boolean loading) {
    this.loading = loading;
    if (loading) {
      notifyItemInserted(posts.size() + 1);
    } else {
      notifyItemRemoved(posts.size() + 1);
    }
  }


  @Override
  public long getItemId(int position) {
    return position;
  }


  @Override
  public int getItemCount() {
    // Two fixed rows, header and footer, plus one for the spinner while loading, plus one per
    // post.
    int additionalItems = loading ? 1 : 0;
    return 2 + additionalItems + posts.size();
  }

  @Override
  public int getItemViewType(int position) {
    if (isHeaderPosition(position)) {
      return TYPE_HEADER;
    } else if (isFooterPosition(position)) {
      return TYPE_FOOTER;
    } else if (isLoadingPosition(position)) {
      return TYPE_LOADING;
    } else {
      // Post rows are offset by one for the header; a post with a video is a video card, and any
      // other post is treated as a screenshot.
      LongdanMessages.WallPost feedItem = posts.get(position - 1);
      return feedItem.videoPost != null ? TYPE_VIDEO : TYPE_SCREENSHOT;
    }
  }

  /**
   * Header, footer and spinner holders are built with isContainer false, so their card fields stay
   * null; an unknown type returns null.
   */
  public PostViewHolder createViewHolderForType(ViewGroup parent, int viewType) {
    PostViewHolder vh = null;
    switch (viewType) {
      case TYPE_HEADER:
        vh = new PostViewHolder(headerView, false);
        break;
      case TYPE_FOOTER:
        vh = new PostViewHolder(footerView, false);
        break;
      case TYPE_VIDEO:
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.omp_video_item, parent, false);
        vh = new VideoViewHolder(view);
        break;
      case TYPE_SCREENSHOT:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.omp_screenshot_item, parent, false);
        vh = new ScreenshotViewHolder(view);
        break;
      case TYPE_LOADING:
        View loadingLayout = LayoutInflater.from(context)
            .inflate(R.layout.omp_loading_spinner, parent, false);
        vh = new PostViewHolder(loadingLayout, false);
        break;
    }
    return vh;
  }

  public void bindPostViewHolder(PostViewHolder holder, int position) {
    // Rows without a post are skipped because their holders have no card views to fill.
    if (isHeaderPosition(position) || isFooterPosition(position) || isLoadingPosition(position)) {
      return;
    }
    position = position - 1;
    switch (holder.getItemViewType()) {
      case TYPE_VIDEO:
        VideoViewHolder videoHolder = (VideoViewHolder) holder;
        videoHolder.video = posts.get(position).videoPost;
        prepareMedia(holder, videoHolder.video);
        // The tag is set after prepareMedia, so on the holder's next bind it still holds the
        // previous post's user id for comparison.
        videoHolder.thumbnail.setTag(videoHolder.video.user.id);
        bindVideo(videoHolder);
        break;
      case TYPE_SCREENSHOT:
        ScreenshotViewHolder screenshotHolder = (ScreenshotViewHolder) holder;
        screenshotHolder.screenshot = posts.get(position).screenshotPost;
        prepareMedia(holder, screenshotHolder.screenshot);
        screenshotHolder.thumbnail.setTag(screenshotHolder.screenshot.user.id);
        bindScreenshot(screenshotHolder);
        break;
    }
  }

  /**
   * Keeps one BlobListener per holder: when the holder is rebound to a different post, detected by
   * comparing the thumbnail tag with the post's user id bytes, the old listener is cancelled and
   * replaced, while the same post keeps its listener.
   */
  public void prepareMedia(PostViewHolder holder, LongdanMessages.FeedItem post) {
    if (holder.blobListener != null) {
      Object tag = holder.thumbnail.getTag();
      if (!Arrays.equals((byte[]) tag, post.user.id)) {
        holder.blobListener.cancel();
        holder.blobListener = new BlobListener();
      }
    } else {
      holder.blobListener = new BlobListener();
    }
  }

  public boolean isHeaderPosition(int position) {
    return position == 0;
  }

  public boolean isFooterPosition(int position) {
    // Example: 3 posts put the footer at 4, or at 5 while loading, one past the spinner.
    return position == posts.size() + (loading ? 2 : 1);
  }

  public boolean isLoadingPosition(int position) {
    return loading && position == posts.size() + 1;
  }


  /**
   * Fills a video card: the fields shared by all cards, the play icon, the duration and the
   * thumbnail with its click handler.
   */
  private void bindVideo(final VideoViewHolder holder) {
    bindPost(holder, holder.video);
    holder.playImage.setVisibility(View.VISIBLE);
    // Reset first because the holder may be recycled from a card with a different duration.
    holder.durationText.setText("00:00");
    if (holder.video.bundle != null) {
      Double seconds = holder.video.duration;
      // A duration is read only when the video has a bundle and the duration is positive. Example:
      // 125.7 seconds truncates to 125, giving 2 minutes and 5 seconds, shown as 02:05.
      if (seconds != null && seconds > 0) {
        long minutes = (long) seconds.doubleValue() / 60;
        long leftoverSeconds = (long) seconds.doubleValue() % 60;
        String formattedDuration = String.format(Locale.getDefault(), "%02d:%02d", minutes, leftoverSeconds);
        holder.durationText.setText(formattedDuration);
      }

    }

    View.OnClickListener ocl = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored while the share overlay is visible, here and in the other card
        // handlers.
        if (holder.shareViewGroup.getVisibility() == View.VISIBLE) {
          return;
        }

        // The view count is raised locally, cached and redrawn before details open, and the server
        // is told through addViewAsJob.
        holder.video.views++;
        PostCache.put(holder.video);
        notifyDataSetChanged();
        Bundle args = new Bundle();
        args.putBoolean("extraFromProfile", viewMode == PostAdapter.ViewMode.GAME);
        args.putParcelable("extraVideoPost", new VideoPost(holder.video));
        omlibClient.getLdClient().Games.addViewAsJob(holder.video.user);
        if (listener != null) {
          listener.onOpenDetails(args);
        }
      }
    };

    holder.thumbnail.setOnClickListener(ocl);
    BitmapLoader.loadBlobLinkWithShape(holder.video.thumbnailUrl, holder.thumbnail, context, BitmapLoader.ImageShape.BITMAP_TOP_ROUND_VIDEO, holder.blobListener);

  }

  /**
   * Works like bindVideo without the play icon and duration, and passes a screenshot post on to
   * the details screen.
   */
  private void bindScreenshot(final ScreenshotViewHolder holder) {
    bindPost(holder, holder.screenshot);

    View.OnClickListener ocl = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.shareViewGroup.getVisibility() == View.VISIBLE) {
          return;
        }

        holder.screenshot.views++;
        PostCache.put(holder.screenshot);
        notifyDataSetChanged();
        Bundle args = new Bundle();
        args.putBoolean("extraFromProfile", viewMode == PostAdapter.ViewMode.GAME);
        args.putParcelable("extraScreenshotPost", new ScreenshotPost(holder.screenshot));
        omlibClient.getLdClient().Games.addViewAsJob(holder.screenshot.user);
        if (listener != null) {
          listener.onOpenDetails(args);
        }

      }
    };

    holder.thumbnail.setOnClickListener(ocl);
    BitmapLoader.loadBlobLinkWithShape(holder.screenshot.thumbnailUrl, holder.thumbnail, context,
        BitmapLoader.ImageShape.BITMAP_TOP_ROUND_SCREENSHOT, holder.blobListener);
  }

  /**
   * Fills the fields both card kinds share and wires their like, share and profile handlers; each
   * handler captures this holder and post, and rebinding the holder replaces them.
   */
  private void bindPost(final PostViewHolder holder, final LongdanMessages.FeedItem post) {
    // The thumbnail is hidden, and the loading placeholder is set up in its place.
    holder.thumbnail.setVisibility(View.INVISIBLE);
    holder.thumbnailPlaceholder.setScaleType(ImageView.ScaleType.CENTER);
    holder.thumbnailPlaceholder.setImageResource(R.drawable.omp_btn_omplaylogo_loading);
    holder.thumbnailPlaceholder.setBackgroundResource(R.drawable.omp_mediaitem_loading_background);

    holder.viewCount.setText(post.views + "");

    /**
     * Media item card title: the post title when it is not blank. Otherwise the game name in
     * PROFILE mode, and an empty title in GAME mode.
     */
    if (post.title != null && !post.title.trim().isEmpty()) {
      holder.titleText.setText(post.title);
    } else if (viewMode == ViewMode.PROFILE) {
      holder.titleText.setText(post.app);
    } else {
      holder.titleText.setText("");
    }

    holder.timeText.setText(BitmapUtils.formatTime(context, post.createdTime));
    holder.likeCount.setText(post.likes + "");
    // A post is the viewer's own when the account captured at construction equals the post's user
    // alias; a signed-out viewer owns no post.
    holder.isMine = account != null && account.equals(post.user.alias);
    String userName = post.owner == null ? "" : post.owner.value;
    // Falls back to the owner's value when the user name is null or empty, and to an empty string
    // when there is no owner either.
    String displayName = post.userName == null || post.userName.isEmpty() ? userName : post.userName;
    if (viewMode == PostAdapter.ViewMode.PROFILE) {

      if (post.profilePic != null) {
        BitmapLoader.loadBlobLinkSized(post.profilePic, R.drawable.omp_btn_loadingheadpic_onpost,
            holder.profileIcon, context, holder.blobListener);
      } else {
        // Without a profile picture a round letter badge is drawn. Example: the display name "zed"
        // gives "Z", and an empty name keeps ":D".
        String fName = ":D";
        if (displayName != null && !displayName.isEmpty()) {
          fName = displayName.substring(0, 1).toUpperCase();
        }
        holder.profileIcon.setImageDrawable(TextDrawable.builder()
            .buildRound(fName, ColorGenerator.DEFAULT.getAlternateRandomColor(0)));
      }

      holder.nameText.setText(displayName);
      holder.profileIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (holder.shareViewGroup.getVisibility() == View.VISIBLE) {
            return;
          }

          if (listener != null) {
            // Own posts report a null account, other posts the poster's alias.
            if (holder.isMine) {
              listener.onProfileSelected(null);
            } else {
              listener.onProfileSelected(post.user.alias);
            }
          }
        }
      });


      holder.nameText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the name goes through the icon's handler, so the overlay check and the
          // own-post rule apply the same way.
          holder.profileIcon.performClick();
        }
      });
    } else if (viewMode == ViewMode.GAME) {
      // In GAME mode the icon is the brand image, or a default game icon when there is none, and
      // the name shows the app.
      if (post.brandId != null) {
        BitmapLoader.loadBlobLinkWithShape(post.brandId, holder.profileIcon, context,
            BitmapLoader.ImageShape.BITMAP_TRANSPARENT_SQUARE, holder.blobListener);
      } else {
        holder.profileIcon.setImageResource(R.drawable.omp_ic_omletlogo_loadinggameicon);
      }
      holder.nameText.setText(post.app);
    }

    // A null liked value counts as not liked.
    holder.likeIcon.setImageResource(Boolean.TRUE.equals(post.liked) ?
        R.drawable.omp_btn_like_click : R.drawable.omp_btn_like_normal);
    holder.likeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.shareViewGroup.getVisibility() == View.VISIBLE) {
          return;
        }

        // toggleLike changes the post in place, so the icon and count are redrawn from its new
        // values; when signed out they stay the same.
        toggleLike(post);
        if (context != null) {
          holder.likeIcon.setImageResource(Boolean.TRUE.equals(post.liked) ?
              R.drawable.omp_btn_like_click : R.drawable.omp_btn_like_normal);
          holder.likeCount.setText(post.likes + "");
        }
      }
    });

    // The share overlay starts hidden on every bind, so a recycled card does not carry an overlay
    // over from its previous post.
    holder.shareViewGroup.setVisibility(View.INVISIBLE);
    holder.shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openPost(post);
      }
    });

    holder.shareCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        holder.shareViewGroup.setVisibility(View.INVISIBLE);
      }
    });

    holder.shareToPeopleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onShareToPeople();
        }
      }
    });
  }

  /**
   * Sharing is handed to the listener; with no listener the tap does nothing.
   */
  private void openPost(LongdanMessages.FeedItem post) {
    if (listener != null) {
      listener.onShare(post);
    }
  }


  /**
   * Checks the current account, not the one captured at construction. Signed-out users are sent to
   * the sign-in screen on the main thread and the post is left unchanged. Otherwise liked is
   * flipped, likes moves by one in the same direction, the new state is sent with likePostAsJob
   * and the post is cached. Example: liked with 10 likes becomes unliked with 9.
   */
  private void toggleLike(LongdanMessages.FeedItem post) {
    if (omlibClient.auth().getAccount() == null) {
      if (context != null) {
        OmlibUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            Intent intent = new Intent(context, SigninActivity.class);
            context.startActivity(intent);
          }
        });
      }
      return;
    }
    if (Boolean.TRUE.equals(post.liked)) {
      post.liked = false;
      post.likes -= 1;
    } else {
      post.liked = true;
      post.likes += 1;
    }
    omlibClient.getLdClient().Games.likePostAsJob(post.user, post.liked);
    PostCache.put(post);
  }


  /**
   * One holder class backs every row: isContainer true looks up the card's shared views and
   * creates its BlobListener, while false leaves them null for header, footer and spinner.
   * Subclasses set the thumbnail and placeholder because their ids differ per layout.
   */
  class PostViewHolder extends RecyclerView.ViewHolder {
    ViewGroup container;
    ImageView thumbnail;
    ImageView thumbnailPlaceholder;
    ImageView profileIcon;
    BlobListener blobListener;
    TextView nameText;
    TextView timeText;
    TextView likeCount;
    TextView viewCount;
    TextView titleText;
    View likeButton;
    View shareButton;
    ImageView likeIcon;
    View shareViewGroup;
    ImageButton shareCloseButton;
    ImageButton shareToPeopleButton;
    boolean isMine;

    public PostViewHolder(View itemView, boolean isContainer) {
      super(itemView);

      if (isContainer) {
        container = (ViewGroup) itemView;
        // initialize views
        profileIcon = (ImageView) itemView.findViewById(R.id.profile_icon);
        nameText = (TextView) itemView.findViewById(R.id.name);
        timeText = (TextView) itemView.findViewById(R.id.time);
        titleText = (TextView) itemView.findViewById(R.id.title);
        likeCount = (TextView) itemView.findViewById(R.id.like_count);
        viewCount = (TextView) itemView.findViewById(R.id.view_count);
        likeButton = itemView.findViewById(R.id.like);
        shareButton = itemView.findViewById(R.id.share);
        likeIcon = (ImageView) itemView.findViewById(R.id.like_btn);
        shareViewGroup = itemView.findViewById(R.id.share_view_group);
        shareCloseButton = (ImageButton) itemView.findViewById(R.id.share_close_button);
        shareToPeopleButton = (ImageButton) itemView.findViewById(R.id.share_to_people_button);
        blobListener = new BlobListener();
      }

      // Each row view carries its holder as its tag.
      itemView.setTag(this);

    }
  }

  /**
   * Adds the play icon, the duration text and the video being shown.
   */
  class VideoViewHolder extends PostViewHolder {
    LongdanMessages.ProductItem video;
    ImageView playImage;
    TextView durationText;

    public VideoViewHolder(View itemView) {
      super(itemView, true);
      // initialize views
      thumbnail = (ImageView) itemView.findViewById(R.id.video);
      thumbnailPlaceholder = (ImageView) itemView.findViewById(R.id.video_thumbnail_placeholder);
      playImage = (ImageView) itemView.findViewById(R.id.video_play_image);
      durationText = (TextView) itemView.findViewById(R.id.video_duration);
    }
  }

  class ScreenshotViewHolder extends PostViewHolder {
    LongdanMessages.VideoItem screenshot;

    public ScreenshotViewHolder(View itemView) {
      super(itemView, true);

      // initialize views
      thumbnail = (ImageView) itemView.findViewById(R.id.screenshot);
      thumbnailPlaceholder = (ImageView) itemView.findViewById(R.id.screenshot_thumbnail_placeholder);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every holder this adapter creates is a PostViewHolder, so the cast holds.
    bindPostViewHolder((PostViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createViewHolderForType(parent, viewType);
  }


  /**
   * Callbacks for the actions the adapter hands to its host; with a null listener those actions do
   * nothing, though view counts and likes still update.
   */
  public interface PostActionListener {
    void onOpenDetails(Bundle args);
    void onShare(LongdanMessages.FeedItem post);
    void onProfileSelected(String account);

    void onShareToPeople();
  }
}
