/*
 * Maps annotated model classes onto SQLite tables and runs reflective inserts, updates, deletes
 * and lookups through one shared instance. ModelHolder derives a TableMapping per class from the
 * @Table and @Column annotations and caches it. Writes turn objects into ContentValues through
 * that mapping, and reads build a CursorReader from it. Write paths stamp the modification
 * timestamp and secondary-key quick index on the object before saving. Inserts, updates and object
 * deletes then hand the object to the NotificationProvider. When a writer thread name is set,
 * writable access from any other thread throws.
 */
package obverix.omlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import obverix.imaging.Logger;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.db.util.TableMapping;

public class OMSQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "omlib.db";

    /**
     * Created lazily by getInstance and guarded by that method's class-level lock.
     */
    private static OMSQLiteHelper instance = null;

    private final ModelHolder modelHolder = new ModelHolder();

    /**
     * Name of the only thread allowed writable access; null leaves writes unrestricted.
     */
    String dbWriteThreadName;
    /**
     * Optional; while it is null, notifyChanged does nothing.
     */
    private NotificationProvider notificationProvider;
    
    /**
     * Context based singleton accessor
     */
    public synchronized static OMSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so a short-lived Context passed in is not retained by
            // the singleton.
            instance = new OMSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    private OMSQLiteHelper(Context context) {
        // Schema version 24: SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
        // stored version is lower, so the schema version must rise along with any change
        // OMSQLiteModelBuilder makes.
        super(context, DATABASE_NAME, null, 24);
    }

    public void setNotificationProvider(NotificationProvider provider) {
        notificationProvider = provider;
    }

    /**
     * Ensures that only the writing thread of choice can write to the database
     */
    public void setRequiredDbWriteThread(String name){
        dbWriteThreadName = name;
    }

    /**
     * Creates the database with the built model
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        OMSQLiteModelBuilder.onCreate(db);
    }

    /**
     * Upgrades the database built model to the correct version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        OMSQLiteModelBuilder.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Every writable access passes through this check, including the delete methods, which do
        // not call checkWriteThread themselves.
        checkWriteThread();
        return super.getWritableDatabase();
    }

    private void checkWriteThread() {
        if (dbWriteThreadName != null) {
            String currentThread = Thread.currentThread().getName();
            if (!dbWriteThreadName.equals(currentThread)) {
                throw new IllegalStateException("Cannot get writable database off the database writer thread!" +
                        " This is for your own safety. You can use getReadableDatabase() but don't write to it!");
            }
        }
    }

    /**
     * Inserts an object into the database, with the manipulation of object fields
     */
    public <TObject extends OMBase> void insertObject(TObject object) {
        // Checked up front so a call from the wrong thread fails before the object's fields are
        // modified.
        checkWriteThread();
        Class<? extends OMBase> mClass = object.getClass();
        long now = System.currentTimeMillis();
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        // The timestamp is set on the object before toContentValues runs, so it is saved with the
        // row; a failure here is only logged and the insert continues.
        if (tableMapping.modificationTimestampColumn != null) {
            try {
                tableMapping.modificationTimestamp.set(object, now);
            } catch (Exception e) {
                Logger.error("Omlib-DB", "Error setting modified timestamp", e);
            }
        }
        // Stores the value OMBase.safeHashCode returns for the secondary key, on the object and
        // through toContentValues in the row; unlike the timestamp, a failure here aborts the
        // insert.
        if (tableMapping.secondaryKeyQuickIndexColumn != null) {
            try {
                Object secondaryKey = tableMapping.secondaryKey.get(object);
                long quickIndex = OMBase.safeHashCode(secondaryKey);
                tableMapping.secondaryKeyQuickIndex.set(object, quickIndex);
            } catch (Exception e) {
                throw new IllegalStateException("Error setting secondary key quick index", e);
            }
        }
        String columnNameNullHack = tableMapping.nullColumnHack;
        // includeNulls is false, so null fields are left out of the INSERT and the database
        // applies its own column default.
        ContentValues contentValues = modelHolder.toContentValues(object, false);
        // A primary key of null or 0 is dropped so that SQLite assigns the row id itself.
        if (null != tableMapping.primaryKeyColumn) {
            Long primeKey = contentValues.getAsLong(tableMapping.primaryKeyColumn);
            if (primeKey == null || primeKey == 0)
                contentValues.remove(tableMapping.primaryKeyColumn);
        }

        long rowId = getWritableDatabase().insert(tableMapping.table, columnNameNullHack,
            contentValues);
        // The returned row id is written back into the key field. An object inserted with id 0
        // that receives row id 42 then holds 42. SQLiteDatabase.insert returns -1 on failure, and
        // that value is stored the same way.
        if (tableMapping.primaryKey != null) {
            try {
                tableMapping.primaryKey.set(object, rowId);
            } catch (Exception e) {
                Logger.error("Omlib-DB", "Error setting primary key", e);
            }
        }
        notifyChanged(object);
    }

    <TObject extends OMBase> void notifyChanged(TObject object) {
        // Read once into a local, so a concurrent setNotificationProvider cannot change it between
        // the null check and the call.
        NotificationProvider np = notificationProvider;
        if (np == null) {
            return;
        }
        // The first matching type wins; OMObject changes are queued without the object, and
        // instances of any other class raise no event.
        if (object instanceof OMFeed) {
            np.queueFeedChangedEvent((OMFeed)object);
        } else if (object instanceof OMAccount) {
            np.queueAccountChangedEvent((OMAccount)object);
        } else if (object instanceof OMFeedMember) {
            np.queueFeedMemberChangedEvent((OMFeedMember)object);
        } else if (object instanceof OMObject) {
            np.queueObjectChangedEvent();
        }
    }

    /**
     * Updates a database entry by object modifications
     */
    public <TObject extends OMBase> void updateObject(TObject object) {
        checkWriteThread();
        TableMapping tableMapping = modelHolder.getTableMapping(object.getClass());
        // includeNulls is true here, so fields set to null overwrite the stored value with NULL.
        ContentValues values = modelHolder.toContentValues(object, true);
        if (tableMapping.primaryKeyColumn == null)
            throw new IllegalArgumentException("Cannot update table "
                    + tableMapping.table + " with no primary key");
        Object keyValue;
        try {
            keyValue = tableMapping.primaryKey.get(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot set primary key", e);
        }
        // The values were built before the new timestamp existed, so it is put in explicitly. The
        // name is lowercased to match the lowercase keys from toContentValues, so it replaces the
        // stale entry instead of adding a second one.
        if (tableMapping.modificationTimestampColumn != null) {
            long now = System.currentTimeMillis();
            values.put(tableMapping.modificationTimestampColumn.toLowerCase(), now);
            try {
                tableMapping.modificationTimestamp.set(object, now);
            } catch (Exception e) {
                Logger.error("Omlib-DB", "Error setting modified timestamp", e);
            }
        }
        if (tableMapping.secondaryKeyQuickIndexColumn != null) {
            try {
                Object secondaryKey = tableMapping.secondaryKey.get(object);
                long quickIndex = OMBase.safeHashCode(secondaryKey);
                tableMapping.secondaryKeyQuickIndex.set(object, quickIndex);
                // For the same reason as the timestamp, this replaces the old quick index that
                // values already holds under the lowercase key.
                values.put(tableMapping.secondaryKeyQuickIndexColumn.toLowerCase(), quickIndex);
            } catch (Exception e) {
                throw new IllegalStateException("Error setting secondary key quick index", e);
            }
        }
        // The key is formatted through its toString, so column id with value 42 gives id=42. The
        // update's row count is not checked, so notification happens even when no row matched.
        String where = String.format("%s=%s", tableMapping.primaryKeyColumn, keyValue);
        getWritableDatabase().update(tableMapping.table, values, where,
                null);
        notifyChanged(object);
    }

    /**
     * Removes every row matching the raw where clause and returns true if at least one row went;
     * no notification is queued because the removed objects are not known here.
     */
    public <TObject extends OMBase> boolean deleteObjectsByQuery(Class<TObject> mClass, String whereClause, String[]whereArgs) {
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        if (tableMapping == null)
            throw new IllegalArgumentException("No table mapping for class " + mClass);
        if (tableMapping.primaryKeyColumn == null)
            throw new IllegalArgumentException("No primary key for table "
                    + tableMapping.table);
        return getWritableDatabase().delete(tableMapping.table,
                whereClause, whereArgs) != 0;
    }

    /**
     * Selectively deletes an item from the table based upon an object found in the table
     */
    public <TObject extends OMBase> boolean deleteObject(TObject object) {
        TableMapping tableMapping = modelHolder.getTableMapping(object.getClass());
        Object primaryKey;
        try {
            primaryKey = tableMapping.primaryKey.get(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot set primary key", e);
        }
        // Built the same way as in updateObject, from the object's current key value.
        String where = String.format("%s=%s", tableMapping.primaryKeyColumn, primaryKey);
        boolean deleted = getWritableDatabase().delete(tableMapping.table,
                where, null) != 0;
        // Notification happens only when a row was actually removed.
        if (deleted) {
            notifyChanged(object);
        }
        return deleted;
    }

    /**
     * Deletes an item from the database based upon its primary key
     */
    public <TObject extends OMBase> boolean deleteObject(Class<TObject> mClass, long id) {
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        // Formats the id with %d, so id 7 gives a clause such as id=7; unlike the object overload,
        // this raises no change notification.
        String where = String.format("%s=%d", tableMapping.primaryKeyColumn, id);
        return getWritableDatabase().delete(tableMapping.table,
                where, null) != 0;
    }

    /**
     * Returns a cursor reader for the given model class
     */
    public <TObject extends OMBase> CursorReader<TObject> getCursorReader(Class<TObject> mClass, Cursor cursor) {
        // A new reader is built on each call because column positions depend on the given cursor's
        // projection.
        return CursorReader.get(modelHolder.getTableMapping(mClass), mClass, cursor);
    }

    /**
     * Returns the object with the given primary key
     */
    public <TObject extends OMBase> TObject getObjectById(Class<TObject> mClass, long id) {
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        if (tableMapping == null)
            throw new IllegalArgumentException("No table mapping for class " + mClass);
        if (tableMapping.primaryKeyColumn == null)
            throw new IllegalArgumentException("No primary key for table "
                    + tableMapping.table);
        // The where clause and its arguments come from the TableMapping; the limit "1" returns at
        // most one row, and the method returns null when none match.
        Cursor cursor = getReadableDatabase().query(tableMapping.table,
                null, tableMapping.getPrimaryLookupQuery(), tableMapping.getPrimaryLookupArgs(id),
                null, null, null, "1");

        try {
            if (!cursor.moveToFirst())
                return null;
            CursorReader<TObject> reader = getCursorReader(mClass, cursor);
            return reader.readObject(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up an object by its secondary key
     */
    public <TObject extends OMBase> TObject getObjectByKey(Class<TObject> mClass, Object key) {
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        if (tableMapping == null)
            throw new IllegalArgumentException("No table mapping for class " + mClass);
        if (tableMapping.secondaryKeyColumn == null)
            throw new IllegalArgumentException("No secondary key for table "
                    + tableMapping.table);
        // The full SQL text comes from the mapping and runs with no bound arguments.
        String query = tableMapping.getLookupByKeyQuery(key);
        Cursor cursor = getReadableDatabase().rawQuery(
                query,
                null);
        try {
            if (!cursor.moveToFirst())
                return null;
            CursorReader<TObject> reader = getCursorReader(mClass, cursor);
            return reader.readObject(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns all objects matching the query
     */
    public <TObject extends OMBase> List<TObject> getObjectsByQuery(Class<TObject> mClass, String query) {
        return getObjectsByQuery(mClass, query, null);
    }

    /**
     * Creates a list of objects received as a query
     */
    public <TObject extends OMBase> List<TObject> getObjectsByQuery(Class<TObject> mClass, String query, String[] args) {
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        if (tableMapping == null)
            throw new IllegalArgumentException("No table mapping for class " + mClass);
        if (tableMapping.primaryKeyColumn == null)
            throw new IllegalArgumentException("No primary key for table "
                    + tableMapping.table);
        // query is only the WHERE part, not full SQL; null args binds no placeholders, and with no
        // ORDER BY the rows come in database order.
        Cursor cursor = getReadableDatabase().query(tableMapping.table,
                null, query, args,
                null, null, null, null);
        CursorReader<TObject> reader = getCursorReader(mClass, cursor);
        // getCount sizes the list; a fresh cursor starts before the first row, so moveToNext
        // visits every row.
        List<TObject> result = new ArrayList<TObject>(cursor.getCount());
        try {
            while(cursor.moveToNext()) {
                result.add(reader.readObject(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the first object matching the query
     */
    public <TObject extends OMBase> TObject getObjectByQuery(Class<TObject> mClass, String query) {
        return getObjectByQuery(mClass, query, null);
    }

    public <TObject extends OMBase> TObject getObjectByQuery(Class<TObject> mClass, String query, String[] args) {
        return getObjectByQuery(mClass, query, args, null);
    }

    /**
     * orderBy decides which row counts as first; with null, the database's own order applies and
     * which row is picked is not defined.
     */
    public <TObject extends OMBase> TObject getObjectByQuery(Class<TObject> mClass, String query, String[] args, String orderBy) {
        TableMapping tableMapping = modelHolder.getTableMapping(mClass);
        if (tableMapping == null)
            throw new IllegalArgumentException("No table mapping for class " + mClass);
        if (tableMapping.primaryKeyColumn == null)
            throw new IllegalArgumentException("No primary key for table "
                    + tableMapping.table);
        Cursor cursor = getReadableDatabase().query(tableMapping.table,
                null, query, args, null, null, orderBy, "1");
        try {
            if (!cursor.moveToFirst())
                return null;
            CursorReader<TObject> reader = getCursorReader(mClass, cursor);
            return reader.readObject(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds and caches the reflective TableMapping for each model class, shared across threads
     * through the concurrent map.
     */
    class ModelHolder {
        final ConcurrentHashMap<Class, TableMapping> tableMappings =
                new ConcurrentHashMap<Class, TableMapping>();

        public <TObject extends OMBase> TableMapping getTableMapping(Class<TObject> mClass) {
            TableMapping tableMapping = tableMappings.get(mClass);
            if (tableMapping != null) return tableMapping;

            Class<?> tmpClass = mClass;
            Table table;
            // Walks up the superclass chain to the first class carrying @Table; if no class up to
            // Object has one, the result is null, which the lookup and delete-by-query callers
            // reject with IllegalArgumentException.
            while ((table = tmpClass.getAnnotation(Table.class)) == null) {
                tmpClass = tmpClass.getSuperclass();
                if (tmpClass == Object.class) return null;
            }
            
            String tableName = table.name();
            // name() takes precedence and value() is the fallback; if both are empty, that is an
            // error.
            if (TextUtils.isEmpty(tableName)) tableName = table.value();
            if (TextUtils.isEmpty(tableName))
                throw new IllegalStateException("Class " + tmpClass + " + not a @Table.");

            Field primaryKey = null, secondaryKey = null, quickIndexSecondaryKey = null, modifiedTimestamp = null;
            String primaryKeyName = null;
            String columnNameSecondaryKey = null;
            String columnNameSecondaryKeyHash = null;
            String modifiedTimestampName = null;

            // getFields returns only public fields, inherited ones included, so non-public @Column
            // fields are never mapped. Fields are read from the annotated class, not from mClass,
            // so extra fields declared on a subclass are ignored.
            Field[] classFields = tmpClass.getFields();
            Map<String, Field> fields = new HashMap<String, Field>(classFields.length);
            for (Field field : classFields) {
                Column column = field.getAnnotation(Column.class);
                if (null == column) continue;

                String name = column.name();
                if (TextUtils.isEmpty(name)) name = column.value();
                // The column name falls back from name() to value() to the Java field name and is
                // keyed in lowercase. An unnamed field feedId becomes key feedid, while the role
                // names below keep their original case.
                if (TextUtils.isEmpty(name)) name = field.getName();
                fields.put(name.toLowerCase(), field);

                // Each role (primary key, secondary key, quick index, modification timestamp) may
                // sit on at most one field, and a second one throws; a single field may still hold
                // several roles.
                if (column.primaryKey()) {
                    if (primaryKey != null) {
                        throw new IllegalStateException("Can only have one primary key");
                    }
                    primaryKey = field;
                    primaryKeyName = name;
                }
                if (column.secondaryKey()) {
                    if (secondaryKey != null) {
                        throw new IllegalStateException("Can only have one secondary key");
                    }
                    secondaryKey = field;
                    columnNameSecondaryKey = name;
                }

                if (column.secondaryKeyQuickIndex()) {
                    if (quickIndexSecondaryKey != null) {
                        throw new IllegalStateException("Can only have one secondary key");
                    }
                    quickIndexSecondaryKey = field;
                    columnNameSecondaryKeyHash = name;
                }

                if (column.modificationTimestamp()) {
                    if (modifiedTimestamp != null) {
                        throw new IllegalStateException("Can only have one modification timestamp");
                    }
                    modifiedTimestamp = field;
                    modifiedTimestampName = name;
                }
            }

            tableMapping = new TableMapping(tableName, fields, primaryKey, primaryKeyName,
                secondaryKey, columnNameSecondaryKey, quickIndexSecondaryKey,
                columnNameSecondaryKeyHash, modifiedTimestamp, modifiedTimestampName);
            // If two threads build the same mapping at once, the first one stored stays cached,
            // while each caller goes on with its own equivalent copy.
            tableMappings.putIfAbsent(mClass, tableMapping);
            return tableMapping;
        }

        /**
         * Converts every mapped field to ContentValues by its declared type; includeNulls chooses
         * between writing NULL and leaving the column out.
         */
        public ContentValues toContentValues(OMBase obj, boolean includeNulls) {
            ContentValues values = new ContentValues();
            TableMapping tableMapping = getTableMapping(obj.getClass());
            Set<Map.Entry<String, Field>> entries = tableMapping.columnMapping.entrySet();
            for (Map.Entry<String, Field> entry : entries) {
                Field field = entry.getValue();
                Class<?> type = field.getType();
                String name = entry.getKey();
                try {
                    Object value = field.get(obj);
                    if (value == null) {
                        if (includeNulls) values.putNull(name);
                    } else if (type.equals(Long.class)
                            || type.equals(long.class)) {
                        values.put(name, (Long)value);
                    } else if (type.equals(String.class)) {
                        values.put(name, (String)value);
                    } else if (type.equals(Integer.class)
                            || type.equals(int.class)) {
                        values.put(name, (Integer)value);
                    } else if (type.equals(byte[].class)) {
                        values.put(name, (byte[])value);
                    } else if (type.equals(java.lang.Boolean.class) 
                            || type.equals(boolean.class)) {
                        values.put(name, (java.lang.Boolean)value);
                    } else if (type.isAssignableFrom(Double.class) || type.equals(double.class)) {
                        values.put(name, (Double)value);
                    } else throw new IllegalArgumentException(field.getName() + " is not assignable to any valid data types");
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad mapping for table "
                            + obj.getClass(), e);
                }
            }
            return values;
        }
    }
}
