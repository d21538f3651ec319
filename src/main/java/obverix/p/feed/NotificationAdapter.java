/*
 * Shows notifications through a BaseAdapter, one row per entry of the backing list, with an
 * actor's picture, a time stamp, a message naming up to three users and, for likes, a post
 * thumbnail. getView reuses or inflates a row, parses the notification's JSON account list and
 * hands it to bindNotification, which sets the click handlers and calls bindNotificationText for
 * the message. Tapping a follower notification opens the first user's profile. Tapping any other
 * kind starts FetchPostTask, which loads the post off the UI thread and then opens its video or
 * screenshot page. The context must be an OmplayActivity for those screens to open.
 */
package obverix.p.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.util.ScreenshotPost;
import obverix.omlet.overlaybar.util.VideoPost;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.entity.OMNotification;
import obverix.omlib.ui.util.Utils;
import obverix.asynctasks.BitmapLoader;
import obverix.serialization.Json;
import obverix.imaging.Logger;

import omlet.game.sdk.R;

public class NotificationAdapter extends BaseAdapter {
  /**
   * The backing list; the row count and positions read it directly, and setNotifications swaps it.
   */
  List<OMNotification> notifications;
  private Context context;

  public NotificationAdapter(Context context, List<OMNotification> notifications) {
    this.context = context;
    this.notifications = notifications;
  }

  @Override
  public int getCount() {
    return notifications.size();
  }

  @Override
  public Object getItem(int position) {
    return notifications.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Positions double as ids, so an id names a different notification once the list changes.
    return position;
  }

  /**
   * Keeps the given list by reference and tells the attached view to redraw.
   */
  public void setNotifications(List<OMNotification> notifications) {
    this.notifications = notifications;
    notifyDataSetChanged();

  }


  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A fresh holder is built on every call but only used when a new row is inflated; recycled
    // rows take the holder stored in their tag.
    NotificationViewHolder holder = new NotificationViewHolder();
    final OMNotification current = notifications.get(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.omp_noti_media_item, parent, false);
      // initialize views
      holder.thumbnail = (ImageView) convertView.findViewById(R.id.image_view_thumbnail);
      holder.position = position;
      holder.container = (ViewGroup) convertView;
      holder.profileIcon = (ImageView) convertView.findViewById(R.id.profile_icon);
      holder.messageText = (TextView) convertView.findViewById(R.id.message);
      holder.timeText = (TextView) convertView.findViewById(R.id.time);

      // store reference
      convertView.setTag(holder);
    } else {
      holder = (NotificationViewHolder) convertView.getTag();
    }

    // The account list is parsed from JSON on each bind; the parsed users drive the picture and
    // the click targets, and bindNotificationText parses it again for the message.
    bindNotification(holder, position,
        Json.fromJson(current.jsonAccountList, LDObjects.User[].class));
    return convertView;
  }

  /**
   * Binds one row: picks the first user with a profile picture link, or a placeholder when none
   * has one, then wires the picture and row clicks and fills the time, the text and the thumbnail
   * visibility.
   */
  private void bindNotification(NotificationViewHolder holder, final int position, final LDObjects.User[] users) {
    final OMNotification current = notifications.get(position);
    String profile = null;
    // Users are scanned in list order, so a later user's picture is shown only when every earlier
    // user lacks a link.
    for (LDObjects.User user : users) {
      if (user.ProfilePictureLink != null) {
        profile = user.ProfilePictureLink;
        break;
      }
    }
    if (profile != null) {
      BitmapLoader.loadBlobLink(profile, holder.profileIcon, context, null);
    } else {
      holder.profileIcon.setImageResource(R.drawable.omp_btn_loadingheadpic_onpost);
    }

    holder.profileIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // An empty account list leaves nobody to open, so the tap is ignored.
        if (users.length == 0) {
          return;
        }
        Bundle args = new Bundle();
        args.putString("extraUserAccount", users[0].Account);
        ((OmplayActivity) context).showScreen(OmplayActivity.OmplayPage.PROFILE, args);
      }
    });

    holder.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Follower notifications lead to a profile; every other kind leads to the post named by
        // the notification's postId, poster and postType.
        if (current.type.equals("notifyPostFollower") ||
            current.type.equals("notifyPostFollowerSummary")) {
          if (users.length == 0) {
            return;
          }
          Bundle args = new Bundle();
          args.putString("extraUserAccount", users[0].Account);
          ((OmplayActivity)context).showScreen(OmplayActivity.OmplayPage.PROFILE, args);
        } else {
          // A new task is created on each tap because an AsyncTask instance can execute only once.
          new FetchPostTask().execute(current);
        }
      }
    });

    holder.timeText.setText(Utils.formatFeedTimestamp(current.serverTimestamp, holder.timeText.getContext()));
    bindNotificationText(holder, current);

    if (current.type.equals("notifyPostFollower")
        || current.type.equals("notifyPostFollowerSummary")) {
      holder.thumbnail.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the message from the joined display names, an optional count of further users, then a
   * template chosen by notification type; like notifications also load the post thumbnail when
   * they carry a link.
   */
  private void bindNotificationText(NotificationViewHolder holder, OMNotification current) {
    String template = null;
    boolean showThumbnail = false;
    if (current.type.equals("notifyPostFollower")) {
      template = context.getString(R.string.omp_is_following_you);
    } else if (current.type.equals("notifyPostLike")
        || current.type.equals("notifyPostLikeSummary")) {
      template = context.getString(R.string.omp_liked_your_post);
      String blobThumbnail = current.thumbnailLinkString;
      if (blobThumbnail != null) {
        showThumbnail = true;
        BitmapLoader.loadBlobLinkSquare(blobThumbnail, holder.thumbnail, context, null);
      }
    } else if (current.type.equals("notifyPostFollowerSummary")) {
      template = context.getString(R.string.omp_are_following_you);
    }

    // Shown only for like notifications that carry a thumbnail link, which also hides any
    // thumbnail left over from a recycled row.
    holder.thumbnail.setVisibility(showThumbnail ? View.VISIBLE : View.GONE);

    LDObjects.User[] users = Json.fromJson(current.jsonAccountList, LDObjects.User[].class);

    // at most the first three names are listed
    String from = "";
    // Example: users A, B, C, D, E give "A, B, C"; a comma follows only the first two names, and
    // only when another user follows, so two users give "A, B".
    for (int i = 0; i < users.length; i++) {
      if (i > 2) {
        break;
      }
      from += users[i].DisplayName;
      if (i < users.length - 1 && i < 2) {
        from += ", ";
      }
    }
    String and = "";
    // With five users the extra part is the and-other string, the number 2 and the people string;
    // three or fewer users add nothing.
    if (users.length - 3 > 0) {
      and = context.getString(R.string.omp_notificationItemAdapter_and_other) +
          (users.length - 3) + context.getString(R.string.omp_notificationItemAdapter_people);
    }
    // BufferType.SPANNABLE makes getText return a Spannable, which the cast below relies on.
    holder.messageText.setText(from + " " + and + template, TextView.BufferType.SPANNABLE);
    Spannable s = (Spannable) holder.messageText.getText();

    // Colors the joined names, from index 0 up to the end of the names, leaving the following
    // space uncolored.
    s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.omlet_blue)),
        0, from.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    for (int i = 0; i < users.length; i++) {
      if (i > 2) {
        break;
      }
      String name = users[i].DisplayName;
      // Each span starts at the first place the name occurs in the joined names and runs for the
      // name's length.
      int start = from.indexOf(name);
      s.setSpan(new UserNameSpan(users[i].Account, name), start, start + name.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Loads the post behind a notification: shows a progress dialog, fetches on a background thread,
   * then on the UI thread dismisses the dialog and opens the post or shows an error toast.
   */
  private class FetchPostTask extends AsyncTask<OMNotification, Void, LongdanMessages.GetPostResponse> {
    ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      // Indeterminate and not cancelable, so the user waits on it; showPost is the only place it
      // is dismissed.
      progressDialog = ProgressDialog.show(context, context.getString(R.string.omp_please_wait), null, true, false);
      super.onPreExecute();
    }

    @Override
    protected LongdanMessages.GetPostResponse doInBackground(OMNotification... args) {
      return fetchPost(args);
    }

    @Override
    protected void onPostExecute(LongdanMessages.GetPostResponse o) {
      showPost(o);
    }

    /**
     * Only the first notification passed is used; its postId, poster and postType form the
     * reference sent to the games API, and a LongdanException is logged and turned into a null
     * result.
     */
    protected LongdanMessages.GetPostResponse fetchPost(OMNotification... notifications) {
      LongdanMessages.GetPostResponse result = null;
      OMNotification noti = notifications[0];
      LongdanMessages.UserRef userRef = new LongdanMessages.UserRef();
      userRef.id = noti.postId;
      userRef.alias = noti.poster;
      userRef.type = noti.postType;

      try {
        result = OmlibApiManager.getInstance(context)
            .getLdClient().Games.getPost(userRef);
      } catch (LongdanException e) {
        Logger.debug("NotificationItemAdapter", "Failed to fetch post", e);
      }
      return result;
    }

    /**
     * Dismisses the dialog before anything else so it closes on every outcome; a post with neither
     * a video nor a screenshot gets the same toast as a failed fetch.
     */
    protected void showPost(LongdanMessages.GetPostResponse post) {
      progressDialog.dismiss();
      if (post != null) {
        Bundle args = new Bundle();
        LongdanMessages.WallPost feedItem = post.post;
        if (feedItem.videoPost != null) {
          LongdanMessages.ProductItem pi = feedItem.videoPost;
          args.putParcelable("extraVideoPost", new VideoPost(pi));
          ((OmplayActivity)context).showScreen(OmplayActivity.OmplayPage.VIDEODETAILS, args);
        } else if (feedItem.screenshotPost != null) {
          LongdanMessages.VideoItem pi = feedItem.screenshotPost;
          args.putParcelable("extraScreenshotPost", new ScreenshotPost(pi));
          ((OmplayActivity)context).showScreen(OmplayActivity.OmplayPage.SCREENSHOT_DETAILS, args);
        } else {
          Toast.makeText(context, R.string.omp_could_not_load_post, Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(context, R.string.omp_could_not_load_post, Toast.LENGTH_SHORT).show();
      }
    }
  }


  /**
   * Per-row view references kept in the row's tag, so recycled rows skip the view lookups.
   */
  class NotificationViewHolder {
    int position;
    ViewGroup container;
    ImageView thumbnail;
    ImageView profileIcon;
    TextView messageText;
    TextView timeText;
  }

  /**
   * A character style that only removes underlining and carries the user's account and display
   * name along with the range it marks.
   */
  class UserNameSpan extends CharacterStyle {

    String displayName;
    String account;

    public UserNameSpan(String account, String displayName) {
      this.account = account;
      this.displayName = displayName;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setUnderlineText(false);
    }
  }
}
