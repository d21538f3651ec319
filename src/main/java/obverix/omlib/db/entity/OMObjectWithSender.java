package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** A row of the read-only objects_with_sender view: an object with its sender's account. */
@Table("objects_with_sender")
public class OMObjectWithSender extends OMObject implements OmletModel.ObjectsWithSender.ObjectWithSenderColumns {
    public @Column("senderName") String senderName;
}
