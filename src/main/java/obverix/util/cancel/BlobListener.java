package obverix.util.cancel;

import java.util.concurrent.CancellationException;

/**
 * A cancellation signal handed to blob transfers and other long work.
 */
public class BlobListener {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Throws once the signal is cancelled.
     */
    public void checkCancelled() {
        if (cancelled)
            throw new CancellationException();
    }
}
