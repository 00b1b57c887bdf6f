/*
 * Animates a position whose x and y come from two separate float keyframe lists. It counts as
 * static only when both axes are static.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.SplitDimensionPathKeyframeAnimation;

import java.util.List;

public class SplitDimensionPathValue implements AnimatableValue {

  private final FloatValueList xValue;
  private final FloatValueList yValue;

  public SplitDimensionPathValue(FloatValueList xValue, FloatValueList yValue) {
    this.xValue = xValue;
    this.yValue = yValue;
  }

  @Override public boolean isStatic() {
    return xValue.isStatic() && yValue.isStatic();
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    // Each axis gets its own animator, and both are passed together into one SplitDimensionPathKeyframeAnimation.
    return new SplitDimensionPathKeyframeAnimation(xValue.createAnimator(), yValue.createAnimator());
  }

  /**
   * Always throws UnsupportedOperationException, because no single keyframe list exists here: the
   * keyframes live in the two per-axis lists.
   */
  @Override public List getKeyframes() {
    throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
  }
}
