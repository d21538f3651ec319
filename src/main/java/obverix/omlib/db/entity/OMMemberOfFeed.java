/*
 * Maps one row of the members view onto public fields through @Column and implements
 * MembersOfFeedColumns; it declares no primary key or timestamp column.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** A row of the read-only members view: a feed member with its account. */
@Table("members")
public class OMMemberOfFeed extends OMBase implements OmletModel.MembersOfFeed.MembersOfFeedColumns {
    public @Column("accountId") long accountId;
    public @Column("account") String account;
    public @Column("name") String name;
    public @Column("thumbnailHash") byte[] thumbnailHash;
    public @Column("profileVersion") long profileVersion;
    public @Column("owned") boolean owned;
    /**
     * The boxed hasAppDate, display and messageCount can be null, unlike the primitive accountId,
     * profileVersion, owned and lastRead.
     */
    public @Column("hasAppDate") Long hasAppDate;
    public @Column("display") Integer display;
    public @Column("messageCount") Long messageCount;
    public @Column("lastRead") long lastRead;
}
