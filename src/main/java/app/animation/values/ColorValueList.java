/*
 * Keyframe list whose animator is a ColorKeyframeAnimation over this same list; the static check
 * and getKeyframes come from AbstractValueList.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ColorKeyframeAnimation;

import java.util.List;

public class ColorValueList extends AbstractValueList {
  public ColorValueList(List values) {
    super(values);
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    return new ColorKeyframeAnimation(values);
  }
}
