/*
 * Maps one row of the notifications table to public fields, with message_id as the secondary key;
 * post IDs and the account list are kept as raw byte arrays and are not parsed here.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("notifications")
public class OMNotification extends OMBase implements OmletModel.Notifications.NotificationColumns {
    public @Column(name = "_id", primaryKey = true) Long id;
    public @Column(name = "message_id", secondaryKey = true) Long messageId;
    public @Column(name = "postId") byte[] postId;
    public @Column(name = "postType") String postType;
    public @Column(name = "objType") String type;
    public @Column(name = "postThumbnail") String thumbnailLinkString;
    public @Column(name = "serverTimestamp") Long serverTimestamp;
    public @Column(name = "accountList") byte[] jsonAccountList;
    public @Column(name = "poster") String poster;
    /**
     * Unlike the boxed fields above, this int cannot hold null.
     */
    public @Column(name = "aggregate") int aggregate;
}
