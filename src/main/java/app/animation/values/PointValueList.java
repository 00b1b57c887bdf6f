/*
 * Passes the given list unchanged to AbstractValueList and builds a new Lottie
 * PointKeyframeAnimation on the inherited values each time createAnimator is called.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation;

import java.util.List;

public class PointValueList extends AbstractValueList {
  public PointValueList(List values) {
    super(values);
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    return new PointKeyframeAnimation(values);
  }
}
