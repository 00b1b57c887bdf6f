/*
 * Passes the given list unchanged to AbstractValueList and builds a new Lottie
 * ScaleKeyframeAnimation on the inherited values each time createAnimator is called.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ScaleKeyframeAnimation;

import java.util.List;

public class ScaleValueList extends AbstractValueList {
  public ScaleValueList(List values) {
    super(values);
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    return new ScaleKeyframeAnimation(values);
  }
}
