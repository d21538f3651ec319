/*
 * Holds one table's column-to-field map and records which fields serve as primary key, secondary
 * key, hash quick index and modification timestamp. It picks a column for Android's insert
 * null-column hack, lazily builds the primary-key WHERE clause, and builds a secondary-key SELECT
 * with the key embedded as an escaped SQL literal.
 */
package obverix.omlib.db.util;

import android.database.DatabaseUtils;

import java.lang.reflect.Field;
import java.util.Map;

import obverix.omlib.model.OmletModel;

// SQL mapping information for a row-backed POJO.
public class TableMapping {
    public final String table;
    public final Map<String, Field> columnMapping;
    public final Field primaryKey;
    public final Field secondaryKey;
    public final Field secondaryKeyQuickIndex;
    public final Field modificationTimestamp;
    public final String primaryKeyColumn;
    public final String secondaryKeyColumn;
    public final String secondaryKeyQuickIndexColumn;
    public final String modificationTimestampColumn;
    public final String nullColumnHack;
    private String primaryLookupQuery;
    /**
     * This is a format template, not runnable SQL; getLookupByKeyQuery builds it once and fills in
     * the key on every call.
     */
    public String mSecondaryKeyLookupQuery;
    
    public TableMapping(String table,
        Map<String, Field> columnMapping,
        Field primaryKey,
        String primaryKeyColumn,
        Field secondaryKey,
        String secondaryKeyColumn,
        Field secondaryKeyQuickIndex,
        String secondaryKeyQuickIndexColumn, Field modificationTimestamp,
        String modificationTimestampColumn) {
        this.table = table;
        this.columnMapping = columnMapping;
        this.primaryKey = primaryKey;
        this.primaryKeyColumn = primaryKeyColumn;
        this.secondaryKey = secondaryKey;
        this.secondaryKeyColumn = secondaryKeyColumn;
        this.secondaryKeyQuickIndex = secondaryKeyQuickIndex;
        this.secondaryKeyQuickIndexColumn = secondaryKeyQuickIndexColumn;
        this.modificationTimestamp = modificationTimestamp;
        this.modificationTimestampColumn = modificationTimestampColumn;
        String hack = null;
        // Takes the first column in the map's iteration order that is not the primary key,
        // compared ignoring case: for keys _id then account it yields account, a map holding only
        // _id yields _id, and an empty map yields null.
        for (String column : columnMapping.keySet()) {
            hack = column;
            if (!column.equalsIgnoreCase(primaryKeyColumn)) {
                break;
            }
        }
        this.nullColumnHack = hack;
    }

    public String getPrimaryLookupQuery() {
        if (primaryLookupQuery == null) {
            // Built on the first call and reused, for example _id=? when the primary key column is
            // _id.
            primaryLookupQuery = String.format("%s=?", primaryKeyColumn);
        }
        return primaryLookupQuery;
    }

    public String[] getPrimaryLookupArgs(Object key) {
        return new String[] { key.toString() };
    }

    public String getLookupByKeyQuery(Object secondaryKey) {
        if (mSecondaryKeyLookupQuery == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ")
                .append(table)
                .append(" WHERE ");
            // With a quick index the template reads, for example, SELECT * FROM accounts WHERE
            // skHash=%d AND account=%s LIMIT 1, so the hash is checked alongside the key itself.
            if (secondaryKeyQuickIndex == null) {
                sb.append(secondaryKeyColumn).append("=%s");
            } else {
                sb.append(secondaryKeyQuickIndexColumn).append("=%d AND ")
                    .append(secondaryKeyColumn).append("=%s");
            }
            sb.append(" LIMIT 1");
            mSecondaryKeyLookupQuery = sb.toString();
        }

        if (secondaryKeyQuickIndexColumn == null) {
            return String.format(mSecondaryKeyLookupQuery, toSqlLiteral(secondaryKey));
        }
        // safeHashCode gives equal hashes for byte arrays with equal contents, via
        // Arrays.hashCode; the stored quick-index value must equal it for the row to match.
        return String.format(mSecondaryKeyLookupQuery,
                OMBase.safeHashCode(secondaryKey), toSqlLiteral(secondaryKey));
    }
    private String toSqlLiteral(Object o) {
        // Byte arrays become X'...' blob literals of their hex form; other keys go through
        // sqlEscapeString, which wraps them in quotes and doubles inner quotes, so O'Neil becomes
        // 'O''Neil'.
        if (o instanceof byte[]) {
            return String.format("X'%s'", OmletModel.Blobs.bytesToHex((byte[]) o));
        }
        return DatabaseUtils.sqlEscapeString(o.toString());
    }


}
