/*
 * Holds one setting row as public fields bound by @Column and implements SettingsColumns; key is
 * the secondary key, with skHash as its quick index.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

/** A keyed local setting; one of the value columns holds it. */
@Table("settings")
public class OMSetting extends OMBase implements OmletModel.Settings.SettingsColumns {
    public @Column(name="_id", primaryKey=true) Long id;
    public @Column(name="key", secondaryKey=true) String key;
    public @Column(name="skHash", secondaryKeyQuickIndex=true) Long skHash;
    /**
     * The field is integerValue but its column is intValue; every value field is boxed, so the
     * unused ones can stay null.
     */
    public @Column("intValue") Integer integerValue;
    public @Column("longValue") Long longValue;
    public @Column("stringValue") String stringValue;
    public @Column("byteArrayValue") byte[] byteArrayValue;
    public @Column("booleanValue") Boolean booleanValue;
}
