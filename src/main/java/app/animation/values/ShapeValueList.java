package app.animation.values;

import com.airbnb.lottie.animation.keyframe.ShapeKeyframeAnimation;

import java.util.List;

public class ShapeValueList extends AbstractValueList {
  public ShapeValueList(List values) {
    super(values);
  }

  /**
   * Narrows the return type to ShapeKeyframeAnimation, so callers need no cast.
   */
  @Override public ShapeKeyframeAnimation createAnimator() {
    return new ShapeKeyframeAnimation(values);
  }
}
