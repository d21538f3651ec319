/*
 * Maps one row of the accounts table to public fields through @Column annotations, and reports
 * from its Display value whether the account is shown as a contact. The account string is the
 * secondary key, with skHash as its quick index for TableMapping lookups.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** Local information about owned accounts and people the user knows. */
@Table("accounts")
public class OMAccount extends OMBase implements OmletModel.Accounts.AccountColumns {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column(name="account", secondaryKey=true) String account;
    /**
     * Key lookups compare this column to OMBase.safeHashCode(account), so a row is found only if
     * the stored value equals that hash.
     */
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    public @Column("profileVersion") long profileVersion;
    public @Column("thumbnailHash") byte[] thumbnailHash;
    public @Column("name") String name;
    public @Column("owned") boolean owned;
    public @Column("hasAppDate") Long hasAppDate;
    public @Column("Display") Integer display;
    public @Column("messageCount") Long messageCount;
    public @Column(name="modifiedTimestamp", modificationTimestamp=true) Long modificationTimestamp;
    public @Column("upToDate") boolean upToDate;
    public static final String UP_TO_DATE = "upToDate";
    
    public boolean isInContacts() {
        // A null display yields false.
        return display != null && display == OmletModel.DisplayIdentityType.ExplicitShow.getVal();
    }
}
