package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;

/** A message seen in a feed, keyed by its encoded feed and typed id. */
@Table("messages")
public class OMMessage extends OMBase {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column(name="feedIdTypedId", secondaryKey=true) byte[] feedIdTypedId;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    public @Column("timestamp") long timestamp;
    public @Column("feedId") long feedId;
    public @Column("lastHashForSend") Long lastHashForSend;
}
