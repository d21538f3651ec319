/*
 * Holds one feed-membership row as public fields bound to columns by @Column, and also implements
 * the model's FeedMemberColumns interface.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** An account's membership in a feed, keyed by the account and feed row key. */
@Table("feedMembers")
public class OMFeedMember extends OMBase implements OmletModel.FeedMembers.FeedMemberColumns {
    public @Column(name="_id", primaryKey=true) Long id;
    /**
     * The secondary key, with skHash below flagged as its quick index; the capitalised field name
     * differs from its column name accountFeedKey.
     */
    public @Column(name="accountFeedKey", secondaryKey=true) byte[] AccountFeed;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    public @Column("feedId") long feedId;
    public @Column("accountId") long accountId;
    public @Column("lastRead") Long lastRead;
    public @Column("lastAck") Long lastAck;
    public @Column(name="modifiedTimestamp", modificationTimestamp=true) Long modifiedTimestamp;
}
