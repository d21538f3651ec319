/*
 * Copies rows of an Android Cursor into model objects by reflection. get works out, once per
 * cursor layout, which mapped field each cursor column feeds, using the TableMapping's lowercase
 * column map. readObject then walks those positions and sets each field with the Cursor getter
 * that matches its declared type. A reader is tied to the column order of the cursor it was built
 * from, so it should only be reused on cursors with the same projection.
 */
package obverix.omlib.db;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.TableMapping;

public class CursorReader<TObject extends OMBase> {
    /**
     * Kept parallel to fieldTypes and indexed by cursor column position; a null entry marks a
     * column with no mapped field.
     */
    private List<Field> fields;
    private List<Class<?>> fieldTypes;
    Class<TObject> objectClass;

    private CursorReader(Class<TObject> mClass) {
        this.objectClass = mClass;
    }

    public static <MObject extends OMBase> CursorReader<MObject> get(TableMapping mapping, Class<MObject> modelClass, Cursor cursor) {
        CursorReader <MObject> newCursor = new CursorReader<MObject>(modelClass);
        Map<String, Field> columnNames = mapping.columnMapping;
        List<Field> fields = new ArrayList<Field>(columnNames.size());
        List<Class<?>> fieldTypes = new ArrayList<Class<?>>(columnNames.size());
        for (String cursorName : cursor.getColumnNames()) {
            // Mapping keys are lowercase, so a cursor column named FeedId still matches the key
            // feedid.
            Field field = columnNames.get(cursorName.toLowerCase());
            fields.add(field);
            fieldTypes.add(field == null ? null : field.getType());
        }
        newCursor.fields = fields;
        newCursor.fieldTypes = fieldTypes;
        return newCursor;
    }

    public TObject readObject(Cursor cursor) {
        try {
            // Needs an accessible no-argument constructor; any failure here or while setting
            // fields becomes an IllegalArgumentException.
            TObject object = objectClass.newInstance();
            readObject(cursor, object);
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal access for model class", e);
        }
    }

    public List<TObject> readAsList(Cursor cursor) {
        try {
            List<TObject> objects = new ArrayList<TObject>(cursor.getCount());
            // Rewinds to before the first row so the whole result is read even if the cursor was
            // already moved; the finally block closes the cursor, so callers must not use it
            // afterwards.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                objects.add(readObject(cursor));
            }
            return objects;
        } finally {
            cursor.close();
        }
    }

    public void readObject(Cursor cursor, TObject object) {
        try {
            for (int i = 0, l = fields.size(); i < l; i++) {
                Field field = fields.get(i);
                if (field == null) continue;
                Class fieldType = fieldTypes.get(i);
                // Field types not listed below are silently left unset; booleans are stored as
                // integers, and any nonzero value reads as true.
                if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                    field.set(object, cursor.getLong(i));
                } else if (fieldType.equals(String.class)) {
                    field.set(object, cursor.getString(i));
                } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                    field.set(object, cursor.getDouble(i));
                } else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    field.set(object, cursor.getInt(i));
                } else if (fieldType.equals(byte[].class)) {
                    field.set(object, cursor.getBlob(i));
                } else if (fieldType.equals(java.lang.Boolean.class) 
                    || fieldType.equals(boolean.class)) {
                    field.set(object, cursor.getInt(i) != 0);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal access for model class", e);
        }
    }
}
