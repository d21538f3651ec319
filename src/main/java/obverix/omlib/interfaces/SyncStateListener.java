/*
 * Callback told when synchronization switches between running and finished.
 */
package obverix.omlib.interfaces;

public interface SyncStateListener {
    void onSyncStateChanged(SyncState state);

    enum SyncState {
        Running,
        Finished
    }
}
