package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;

/** A place a blob can be fetched from (file, http or longdan link), looked up by that source. */
@Table("blobSource")
public class OMBlobSource extends OMBase {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column("blobId") Long blobId;
    public @Column(name="source", secondaryKey=true) String source;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    public @Column("timestamp") long timestamp;
    public @Column("mimeType") String mimeType;
    public @Column("category") String category;
    public @Column("feedId") Long feedId;
    public @Column("encrypted") Boolean encrypted;
}
