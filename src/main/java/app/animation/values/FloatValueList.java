/*
 * Passes the given list unchanged to AbstractValueList and builds a new Lottie
 * FloatKeyframeAnimation on the inherited values each time createAnimator is called.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;

import java.util.List;

public class FloatValueList extends AbstractValueList {
  public FloatValueList(List values) {
    super(values);
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    return new FloatKeyframeAnimation(values);
  }
}
