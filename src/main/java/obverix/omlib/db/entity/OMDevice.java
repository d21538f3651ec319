/*
 * Holds one device row as public fields, each tied to its column by @Column; id and the three feed
 * sync bounds are primitive longs, so unlike the boxed modifiedTimestamp they can never be null.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;

/** This device's keys, sign-in and feed sync bounds: a single row with id 1. */
@Table("device")
public class OMDevice extends OMBase {
    public @Column(name="_id", primaryKey=true) long id;
    public @Column("deviceKey") byte[] deviceKey;
    public @Column("initialInstallTime") long initialInstallTime;
    public @Column("feedSyncStart") long feedSyncStart;
    public @Column("feedSyncSplit") long feedSyncSplit;
    public @Column("feedSyncEnd") long feedSyncEnd;
    public @Column("appId") byte[] appId;
    public @Column("account") String account;
    public @Column("cluster") String cluster;
    /** Comma-separated. */
    public @Column("scopes") String scopes;
    /**
     * Flagged as the modification timestamp; its column name is capitalised, unlike the lower-case
     * modifiedTimestamp columns of the other tables.
     */
    public @Column(name="ModifiedTimestamp", modificationTimestamp=true) Long modifiedTimestamp;
}
