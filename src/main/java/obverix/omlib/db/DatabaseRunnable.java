package obverix.omlib.db;

/**
 * Unit of work run against the helper inside a transaction; work for after the commit goes to
 * postCommit.
 */
public interface DatabaseRunnable {
    public void run(OMSQLiteHelper helper, PostCommit postCommit);
}
