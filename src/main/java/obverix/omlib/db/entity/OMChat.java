package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** A row of the read-only chats view: a feed with its last renderable message. */
@Table("chats")
public class OMChat extends OMFeed implements OmletModel.Chats.ChatsColumns {
    public @Column("lastRenderableText") String lastRenderableText;
}
