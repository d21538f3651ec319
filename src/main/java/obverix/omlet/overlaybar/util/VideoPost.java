/*
 * Wraps a server ProductItem so screens can read a video post through getters and pass it in an
 * Intent or Bundle. Every getter reads the one wrapped item: posterName and description come back
 * as "" instead of null, and a null liked flag reads as false. The UserRef from getPostId is the
 * key the title and description edit listeners use with PostCache and with the update jobs.
 * CREATOR rebuilds the item with Json.fromJson and wraps it again through the constructor.
 */
package obverix.omlet.overlaybar.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.serialization.Json;

/**
 * A video post (the ProductItem of a WallPost) handed between screens as "extraVideoPost".
 * It parcels the item's JSON, so every field the server sent survives.
 */
public class VideoPost implements Parcelable {
    /**
     * The only state: every getter reads it, and writeToParcel serializes it.
     */
    private final LongdanMessages.ProductItem item;

    public VideoPost(LongdanMessages.FeedItem item) {
        // The cast throws ClassCastException for any other FeedItem subtype; CREATOR always passes
        // a ProductItem.
        this.item = (LongdanMessages.ProductItem) item;
    }

    public LongdanMessages.UserRef getPostId() {
        // Returns the item's user ref, which callers treat as the post's identity.
        return item.user;
    }

    public String getBlobLink() {
        return item.bundle;
    }

    public String getThumbnailUrl() {
        return item.thumbnailUrl;
    }

    /** The post items carry no HLS link: players fall back to the blob's download URL. */
    public String getHlsUrl() {
        return null;
    }

    public boolean isLiked() {
        return Boolean.TRUE.equals(item.liked);
    }

    public String getOwnerAccount() {
        // Requires item.user to be non-null.
        return item.user.alias;
    }

    public String getPosterName() {
        return item.userName == null ? "" : item.userName;
    }

    public String getTitle() {
        return item.title;
    }

    public String getDescription() {
        return item.description == null ? "" : item.description;
    }

    public String getGameAppName() {
        return item.app;
    }

    public String getGameIconLink() {
        return item.brandId;
    }

    public String getGameImageLink() {
        return item.profilePic;
    }

    public long getPostTime() {
        return item.createdTime;
    }

    public long getLikeCount() {
        return item.likes;
    }

    public long getViewCount() {
        return item.views;
    }

    public List<VideoTag> getTags() {
        // Builds a new list on each call; a null tagList gives an empty list, not null.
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

    public static final Creator<VideoPost> CREATOR = new Creator<VideoPost>() {
        @Override
        public VideoPost createFromParcel(Parcel in) {
            return new VideoPost(Json.fromJson(in.readString(), LongdanMessages.ProductItem.class));
        }

        @Override
        public VideoPost[] newArray(int size) {
            return new VideoPost[size];
        }
    };
}
