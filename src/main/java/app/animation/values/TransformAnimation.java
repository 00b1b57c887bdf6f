package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * The animation of a TransformValues: one Lottie keyframe animation per value that is set, in the
 * order position, anchor, scale, rotation, skew, opacity, start opacity, end opacity, skew angle.
 */
public class TransformAnimation {
  private final List<BaseKeyframeAnimation> animations = new ArrayList<>();

  TransformAnimation(TransformValues values) {
    AnimatableValue[] all = {values.getPosition(), values.getAnchor(), values.getScale(),
        values.getRotation(), values.getSkew(), values.getOpacity(), values.getStartOpacity(),
        values.getEndOpacity(), values.getSkewAngle()};
    for (AnimatableValue value : all) {
      if (value != null) animations.add(value.createAnimator());
    }
  }

  public List<BaseKeyframeAnimation> getAnimations() {
    return animations;
  }
}
