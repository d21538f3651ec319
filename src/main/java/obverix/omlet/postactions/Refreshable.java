package obverix.omlet.postactions;

/**
 * An interface for refreshing the contents.
 */
public interface Refreshable {
    /**
     * Reloads the contents; each implementer decides what is fetched again.
     */
    void refresh();
}
