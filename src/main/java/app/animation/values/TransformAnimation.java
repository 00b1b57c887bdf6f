package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * The animation of a TransformValues: one Lottie keyframe animation per value that is set, in the
 * order anchor, position, scale, rotation, opacity, start opacity, end opacity, skew, skew angle.
 */
public class TransformAnimation {
  private final List<BaseKeyframeAnimation> animations = new ArrayList<>();

  TransformAnimation(TransformValues values) {
    AnimatableValue[] all = {values.getAnchor(), values.getPosition(), values.getScale(),
        values.getRotation(), values.getOpacity(), values.getStartOpacity(), values.getEndOpacity(),
        values.getSkew(), values.getSkewAngle()};
    for (AnimatableValue value : all) {
      if (value != null) animations.add(value.createAnimator());
    }
  }

  public List<BaseKeyframeAnimation> getAnimations() {
    return animations;
  }
}
