package cards.user.cardlib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Modification of CountDownLatch that can be cancelled.
 *
 * When cancelled, waiting threads will throw an exception.
 */
public class CancellableCountDownLatch extends CountDownLatch {
    /**
     * Set before the count is drained in cancel(), so a waiter woken by that drain sees it and
     * throws.
     */
    protected boolean cancelled = false;

    public static class CancelledException extends InterruptedException {}

    public CancellableCountDownLatch(int count) {
        super(count);
    }

    /**
     * Cancels this latch, if it is not already decremented to 0.
     *
     * @return true if cancelled
     */
    public boolean cancel() {
        // Returns false if the count is already zero, leaving cancelled unset; otherwise drains to
        // zero so every blocked waiter wakes.
        if (getCount() == 0)
            return false;
        cancelled = true;
        while (getCount() > 0) {
            countDown();
        }
        return true;
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // A cancel before or during the wait throws instead of returning the timeout result.
        boolean completed = super.await(timeout, unit);
        if (cancelled) {
            throw new CancelledException();
        }
        return completed;
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (cancelled) {
            throw new CancelledException();
        }
    }
}
