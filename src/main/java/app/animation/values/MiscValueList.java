package app.animation.values;

import com.airbnb.lottie.animation.keyframe.TextKeyframeAnimation;

import java.util.List;

public class MiscValueList extends AbstractValueList {
  public MiscValueList(List values) {
    super(values);
  }

  @Override public TextKeyframeAnimation createAnimator() {
    // Narrows the return type to TextKeyframeAnimation, so callers need no cast.
    return new TextKeyframeAnimation(values);
  }
}
