/*
 * Wraps a native callback as a Runnable: both run and finalization call into native code.
 */
package eldaro;

public class NativeRunnable implements Runnable {
  public long cbRun; // Used by native code.

  public void run() {
    nRun();
  }

  private native void nRun();

  @Override
  protected void finalize() {
    nFinalize();
  }

  private native void nFinalize();
}
