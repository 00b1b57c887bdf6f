package app.animation.values;

import com.airbnb.lottie.animation.keyframe.TextKeyframeAnimation;

import java.util.List;

public class TextValueList extends AbstractValueList {
  public TextValueList(List values) {
    super(values);
  }

  @Override public TextKeyframeAnimation createAnimator() {
    // Narrows the return type to TextKeyframeAnimation, so callers need no cast.
    return new TextKeyframeAnimation(values);
  }
}
