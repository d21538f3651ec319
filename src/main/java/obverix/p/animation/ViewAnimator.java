package obverix.p.animation;

import android.view.View;

/**
 * Applies animation settings to a view.
 */
interface ViewAnimator {
  /**
   * Override to apply the appropriate animation to the view.
   */
  public abstract void applyAnimation(View view);
}
