/*
 * Holds one identity row as public fields bound to columns by @Column, and implements the model's
 * IdentityColumns interface.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** An identity (e-mail, phone, omlet id) of an account, keyed by its hash. */
@Table("identities")
public class OMIdentity extends OMBase implements OmletModel.Identities.IdentityColumns {
    public @Column(name="_id", primaryKey=true) Long id;
    /**
     * The secondary key; skHash is flagged as its quick index.
     */
    public @Column(name="identityHash", secondaryKey=true) byte[] identityHash;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    /**
     * The column is spelt all lower case, accountid, while the field is accountId.
     */
    public @Column("accountid") Long accountId;
    public @Column("type") String type;
    public @Column("value") String value;
    public @Column(name="modifiedTimestamp", modificationTimestamp=true) Long modifiedTimestamp;
}
