/*
 * Maps one row of the objects table and doubles as a JSON shape: most content fields carry both
 * @Column and @JsonField, so one instance serves the database and JSON. Sender, feed, like,
 * comment, parent and status fields are columns only, while profileVersion and referenceId are
 * JSON only and have no column in this table.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;
import obverix.serialization.JsonAnnotations.JsonField;

@Table("objects")
public class OMObject extends OMBase implements OmletModel.Objects.ObjectColumns {
    /**
     * These are plain int codes; since messageStatus is a nullable Integer, a null status stays
     * distinct from all of them, including STATUS_RECEIVED at 0.
     */
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_OUTBOUND = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_UNDELIVERABLE = -1;
    
    public @Column(name="_id", primaryKey=true) Long id;
    /**
     * This is the secondary key, but unlike OMAccount and OMFeed no field here is marked
     * secondaryKeyQuickIndex, so no hash column backs it.
     */
    public @Column(name="messageId", secondaryKey=true) Long messageId;
    public @Column("type") @JsonField(name="type") String type;
    public @Column("SenderId") Long senderId;
    public @Column("feedId") Long feedId;
    public @Column("serverTimestamp") @JsonField(name="serverTimestamp") Long serverTimestamp;
    public @Column(name="modifiedTimestamp", modificationTimestamp=true) Long modifiedTimestamp;
    public @Column("deleted") Boolean deleted;
    public @Column("text") @JsonField(name="text") String text;
    public @Column("json") @JsonField(name="json") String jsonString;
    public @Column("mimeType") @JsonField(name="mimeType") String mimeType;
    public @Column("thumbnailHash") @JsonField(name="thumbnailHash") byte[] thumbnailHash;
    public @Column("thumbnailWidth") @JsonField(name="thumbnailWidth") Integer thumbnailWidth;
    public @Column("thumbnailHeight") @JsonField(name="thumbnailHeight") Integer thumbnailHeight;
    /**
     * Column names spell fullsize while JSON names spell fullSize, here and on the next two lines;
     * renaming one side means keeping the other as it is.
     */
    public @Column("fullsizeHash") @JsonField(name="fullSizeHash") byte[] fullsizeHash;
    public @Column("fullsizeWidth") @JsonField(name="fullSizeWidth") Integer fullsizeWidth;
    public @Column("fullsizeHeight") @JsonField(name="fullSizeHeight") Integer fullsizeHeight;
    public @Column("gifHash") @JsonField(name="gifHash") byte[] gifHash;
    public @Column("fileHash") @JsonField(name="fileHash") byte[] fileHash;
    public @Column("audioHash") @JsonField(name="audioHash") byte[] audioHash;
    public @Column("noun") @JsonField(name="noun") String noun;
    public @Column("displayTitle") @JsonField(name="displayTitle") String displayTitle;
    public @Column("displayText") @JsonField(name="displayText") String displayText;
    public @Column("displayCaption") @JsonField(name="displayCaption") String displayCaption;
    public @Column("displayThumbnailHash") @JsonField(name="displayThumbnailHash") byte[] displayThumbnailHash;
    public @Column("callback") @JsonField(name="callback") String callback;
    public @Column("webCallback") @JsonField(name="webCallback") String webCallback;
    public @Column("latitude") @JsonField(name="latitude") Double latitude;
    public @Column("longitude") @JsonField(name="longitude") Double longitude;
    public @Column("customName") @JsonField(name="customName") String customName;
    public @Column("payload") @JsonField(name="payload") byte[] payload;
    public @Column("filename") @JsonField(name="filename") String filename;
    public @Column("likeCount") Long likeCount;
    public @Column("encodedLikes") byte[] encodedLikes;
    public @Column("aggregateLikeCount") Long aggregateLikeCount;
    public @Column("encodedAggregateLikes") byte[] encodedAggregateLikes;
    public @Column("commentCount") Long commentCount;
    public @Column("parentId") Long parentId;
    public @Column("serverMetadata") byte[] serverMetadata;
    public @Column("messageStatus") Integer messageStatus;
    public @Column("outgoingId") Long outgoingId;
    public @Column("idHash") Long idHash;
    public @JsonField(name="profileVersion") Long profileVersion;
    public @JsonField(name="referenceId") byte[] referenceId;
}
