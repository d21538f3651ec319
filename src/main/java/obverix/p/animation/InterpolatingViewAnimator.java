/*
 * Sets a view's property animator to the interpolator a new ValueAnimator starts with, built once
 * on first use and reused for later views.
 */
package obverix.p.animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Gives the view's animations the default interpolator of a ValueAnimator.
 */
class InterpolatingViewAnimator implements ViewAnimator {
  private TimeInterpolator interpolator;
  
  @Override
  public void applyAnimation(View view) {
    if (interpolator == null) {
      ValueAnimator va = new ValueAnimator();
      interpolator = va.getInterpolator();
    }
    view.animate().setInterpolator(interpolator);
  }
}
