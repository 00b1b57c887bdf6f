/*
 * Holds one keyframe list and chooses a point animator or a path animator for it, depending on
 * whether its first keyframe is static.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

public class StaticOrAnimatedValues implements AnimatableValue {

  private final List values;

  public StaticOrAnimatedValues(List values) {
    this.values = values;
  }

  @Override public boolean isStatic() {
    // Unlike AbstractValueList, an empty list is not static here.
    return values.size() == 1 && ((Keyframe) values.get(0)).isStatic();
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    // Only the first keyframe decides the animator. The list must be non-empty, since get(0)
    // throws IndexOutOfBoundsException otherwise.
    if (((Keyframe) values.get(0)).isStatic()) {
      return new PointKeyframeAnimation(values);
    }
    return new PathKeyframeAnimation(values);
  }

  @Override public List getKeyframes() {
    return values;
  }
}
