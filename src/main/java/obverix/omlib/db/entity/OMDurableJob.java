package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;

/** A scheduled job: its handler type and the handler itself as JSON. */
@Table("durableJob")
public class OMDurableJob extends OMBase {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column("type") String type;
    public @Column("request") String request;
}
