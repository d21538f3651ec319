/*
 * Holds one sticker row as public fields bound by @Column and implements StickerColumns; itemId is
 * the secondary key, with skHash as its quick index.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** A sticker pack from the store, keyed by its item id; json holds the pack. */
@Table("stickers")
public class OMSticker extends OMBase implements OmletModel.Stickers.StickerColumns {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column(name="itemId", secondaryKey=true) byte[] itemId;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    public @Column(name="modifiedTimestamp", modificationTimestamp=true) Long modifiedTimestamp;
    public @Column("thumbnailHash") byte[] thumbnailHash;
    public @Column("json") String json;
    /**
     * placeable and chattable are primitive booleans, so every row carries a value for both.
     */
    public @Column("placeable") boolean placeable;
    public @Column("chattable") boolean chattable;
}
