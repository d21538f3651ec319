/*
 * Catches Exception only, so an Error thrown by the delegate still propagates; anything else is
 * logged under the tag Omlib-runnable and dropped.
 */
package obverix.omlib.helper;

import obverix.imaging.Logger;

/*
 * A runnable delegate that logs unhandled exceptions.
 */
public class SafeRunnable implements Runnable {
    final Runnable delegate;

    public SafeRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Exception e) {
            Logger.error("Omlib-runnable", "Unhandled exception", e);
        }
    }
}
