/*
 * Keyframe list whose animator is an IntegerKeyframeAnimation over this same list; the static
 * check and getKeyframes come from AbstractValueList.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;

import java.util.List;

public class IntegerValueList extends AbstractValueList {
  public IntegerValueList(List values) {
    super(values);
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    return new IntegerKeyframeAnimation(values);
  }
}
