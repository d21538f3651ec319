/*
 * Maps one row of the feeds table and adds two helpers: a cached decode of the identifier string
 * as a JSON SecureBlob, and a push check on the stored acceptance ordinal. Several column names
 * are exposed as constants, and MASK_* bit values are defined alongside the integer syncMask
 * column.
 */
package obverix.omlib.db.entity;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;
import obverix.serialization.Json;

@Table("feeds")
public class OMFeed extends OMBase implements OmletModel.Feeds.FeedColumns {
    public static final String HAS_WRITE_ACCESS = "hasWriteAccess";
    public static final String APPROXIMATE_DIRTY_TIME = "approximateDirtyTime";
    public static final String SYNC_MASK ="syncMask";
    public static final String NEWEST_FROM_SERVICE = "newestFromService";
    public static final String OLDEST_FROM_SERVICE = "oldestFromService";
    
    /**
     * Each mask is a distinct power of two, so masks can be OR-ed together and tested
     * independently: MASK_NEWER is 1 and MASK_OLDER is 32, and MASK_DEFAULT works out to
     * 1+2+4+8+16 = 31, so 31 & MASK_OLDER is 0.
     */
    public static final int MASK_NEWER = 1 << 0;
    public static final int MASK_STATE = 1 << 1;
    public static final int MASK_DETAILS = 1 << 2;
    public static final int MASK_LAST_READ = 1 << 3;
    public static final int MASK_MEMBERS = 1 << 4;
    public static final int MASK_OLDER = 1 << 5;
    // Every mask bit except MASK_OLDER
    public static final int MASK_DEFAULT = MASK_NEWER | MASK_STATE | MASK_DETAILS | MASK_LAST_READ | MASK_MEMBERS;
    
    /**
     * Not a column; it holds the parsed form of identifier and is filled on first use by
     * getLdFeed.
     */
    private LongdanMessages.SecureBlob ldFeed;

    @Column(name=SYNC_MASK)
    public int syncMask;

    public @Column(name="_id", primaryKey=true) long id;
    public @Column(name="modifiedTimestamp", modificationTimestamp=true) long modifiedTimestamp;
    public @Column(name="identifier", secondaryKey=true) String identifier;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) long skHash;
    public @Column(name="kind") String kind;
    public @Column(name="specifiedName") String specifiedName;
    public @Column(name="specifiedThumbnailHash") byte[] specifiedThumbnailHash;
    public @Column(name="favorite") boolean favorite;
    public @Column(name="expired") boolean expired;
    public @Column(name="lastReadTime") long lastReadTime;
    public @Column(name="membershipTime") long membershipTime;
    public @Column(name="name") String name;
    public @Column(name="thumbnailHash") byte[] thumbnailHash;
    public @Column(name="numUnread") long numUnread;
    public @Column(name="memberCount") long memberCount;
    public @Column(name="renderableTime") long renderableTime;
    public @Column(name="renderableId") long renderableObjId;
    public @Column(name="acceptance") long acceptance;
    public @Column(name=HAS_WRITE_ACCESS) boolean hasWriteAccess;
    public @Column(name=APPROXIMATE_DIRTY_TIME) long approximateDirtyTime;

    public @Column(name=NEWEST_FROM_SERVICE) long newestFromService;
    public @Column(name=OLDEST_FROM_SERVICE) long oldestFromService;
    
    /**
     * Parses identifier once and reuses the result; a null identifier returns null and is retried
     * on the next call, while a change to identifier after a successful parse is not picked up
     * because ldFeed stays set.
     */
    public LongdanMessages.SecureBlob getLdFeed() {
        if (ldFeed == null && identifier != null) {
            ldFeed = Json.fromJson(identifier, LongdanMessages.SecureBlob.class);
        }
        return ldFeed;
    }
    
    public boolean isPushEnabled() {
        // acceptance holds an enum ordinal, so this test depends on the declaration order of
        // ClientFeedUtils.Acceptance; reordering its constants changes what stored rows mean.
        return acceptance == ClientFeedUtils.Acceptance.PushEnabled.ordinal() || acceptance == ClientFeedUtils.Acceptance.RestrictedPush.ordinal();
    }
}
