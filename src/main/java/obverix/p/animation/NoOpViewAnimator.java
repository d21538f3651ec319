/*
 * Leaves the view and its animator untouched when asked to animate.
 */
package obverix.p.animation;

import android.view.View;

/**
 * Applies no animation.
 */
class NoOpViewAnimator implements ViewAnimator {
  @Override
  public void applyAnimation(View view) {
  }
}
