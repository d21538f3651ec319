/*
 * Wraps a server VideoItem so screens can read a screenshot post through getters and pass it in an
 * Intent or Bundle. Every getter reads the one wrapped item: userName and description come back as
 * "" instead of null, and a null liked flag reads as false. CREATOR rebuilds the item with
 * Json.fromJson and wraps it again through the constructor.
 */
package obverix.omlet.overlaybar.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.serialization.Json;

/**
 * A screenshot post (the VideoItem of a WallPost) handed between screens as "extraScreenshotPost".
 * It parcels the item's JSON, so every field the server sent survives.
 */
public class ScreenshotPost implements Parcelable {
    /**
     * The only state: every getter reads it, and writeToParcel serializes it.
     */
    private final LongdanMessages.VideoItem item;

    public ScreenshotPost(LongdanMessages.FeedItem item) {
        // The cast throws ClassCastException for any other FeedItem subtype; CREATOR always passes
        // a VideoItem.
        this.item = (LongdanMessages.VideoItem) item;
    }

    public LongdanMessages.UserRef getId() {
        return item.user;
    }

    public String getBlobLink() {
        return item.sourceUpload;
    }

    public String getAccount() {
        // Requires item.user to be non-null, unlike getId, which just returns it.
        return item.user.alias;
    }

    public String getUserName() {
        return item.userName == null ? "" : item.userName;
    }

    public String getProfilePictureLink() {
        return item.profilePic;
    }

    public String getTitle() {
        return item.title;
    }

    public String getDescription() {
        return item.description == null ? "" : item.description;
    }

    public String getAppName() {
        return item.app;
    }

    public String getAppIconLink() {
        return item.brandId;
    }

    public long getPostTime() {
        return item.createdTime;
    }

    public boolean isLiked() {
        // liked may be null; Boolean.TRUE.equals turns both null and false into false.
        return Boolean.TRUE.equals(item.liked);
    }

    public long getLikeCount() {
        return item.likes;
    }

    public long getViewCount() {
        return item.views;
    }

    public List<VideoTag> getTags() {
        // Builds a new list on each call, so callers may change it; a null tagList gives an empty
        // list, not null.
        List<VideoTag> tags = new ArrayList<VideoTag>();
        if (item.tagList != null) {
            for (LongdanMessages.GameTag tag : item.tagList) {
                tags.add(new VideoTag(tag));
            }
        }
        return tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds exactly one string, so createFromParcel must read exactly one string
        // back.
        dest.writeString(Json.toJson(item));
    }

    public static final Creator<ScreenshotPost> CREATOR = new Creator<ScreenshotPost>() {
        @Override
        public ScreenshotPost createFromParcel(Parcel in) {
            return new ScreenshotPost(Json.fromJson(in.readString(), LongdanMessages.VideoItem.class));
        }

        @Override
        public ScreenshotPost[] newArray(int size) {
            return new ScreenshotPost[size];
        }
    };
}
