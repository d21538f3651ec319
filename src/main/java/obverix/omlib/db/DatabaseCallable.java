/*
 * Callback that runs against the database helper and returns a typed result.
 */
package obverix.omlib.db;

public interface DatabaseCallable<V> {
    public V call(OMSQLiteHelper helper);
}
