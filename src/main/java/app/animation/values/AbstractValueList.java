/*
 * Base for keyframe lists: it keeps the list given at construction and returns that same list from
 * getKeyframes, while each subclass supplies only createAnimator.
 */
package app.animation.values;

import com.airbnb.lottie.value.Keyframe;

import java.util.Arrays;
import java.util.List;

abstract class AbstractValueList implements AnimatableValue {
  final List values;

  AbstractValueList(List values) {
    this.values = values;
  }

  /**
   * Static when there are no keyframes, or exactly one keyframe that is static.
   */
  @Override public boolean isStatic() {
    return values.isEmpty() || (values.size() == 1 && ((Keyframe) values.get(0)).isStatic());
  }

  @Override public List getKeyframes() {
    return values;
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    // An empty list prints as an empty string, not as "values=[]".
    if (!values.isEmpty()) {
      sb.append("values=").append(Arrays.toString(values.toArray()));
    }
    return sb.toString();
  }
}
