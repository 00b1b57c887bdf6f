package app.animation.values;

import java.util.List;

/**
 * A keyframed value that reports whether it is static and builds animators over its keyframes.
 */
public interface AnimatableValue {
  boolean isStatic();

  /**
   * Create a new animator ready for use.
   */
  j2.a_2 createAnimator();

  /**
   * Returns the live keyframe list, so edits by callers affect later animators.
   */
  List getKeyframes();
}
