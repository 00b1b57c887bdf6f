package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.List;

/**
 * A keyframed value that reports whether it is static and builds animators over its keyframes.
 */
public interface AnimatableValue {
  boolean isStatic();

  /**
   * Create a new animator ready for use.
   */
  BaseKeyframeAnimation createAnimator();

  /**
   * Returns the live keyframe list, so edits by callers affect later animators.
   */
  List getKeyframes();
}
