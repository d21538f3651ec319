package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;

/** A blob known locally, looked up by its hash. */
@Table("blobs")
public class OMBlob extends OMBase {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column(name="blobHash", secondaryKey=true) byte[] blobHash;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    public @Column("size") Long size;
}
