package obverix.omlib.db;

/**
 * Collects work that runs once the current database transaction has committed.
 */
public interface PostCommit {
    public void add(Runnable r);
}
