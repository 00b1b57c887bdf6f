/*
 * Before the keyframes reach AbstractValueList, splitAll writes each one back into the caller's
 * own list through splitKeyframe, which gives it gradients on the stop positions from mergeTimes.
 * createAnimator then hands that list to Lottie's GradientColorKeyframeAnimation.
 */
package app.animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.value.Keyframe;

import java.util.Arrays;
import java.util.List;

public class GradientColorValueList extends AbstractValueList {
  public GradientColorValueList(List values) {
    super(splitAll(values));
  }

  private static List splitAll(List values) {
    for (int i = 0; i < values.size(); i++) {
      values.set(i, splitKeyframe((Keyframe) values.get(i)));
    }
    return values;
  }

  private static Keyframe splitKeyframe(Keyframe kf) {
    GradientColor start = (GradientColor) kf.startValue;
    GradientColor end = (GradientColor) kf.endValue;
    // Only rebuilt when both ends exist and their stop arrays differ in length; otherwise the
    // keyframe is returned unchanged.
    if (start != null && end != null && start.getPositions().length != end.getPositions().length) {
      // Both gradients are rebuilt on the merged stop positions so they can be interpolated.
      float[] mergedPositions = mergeTimes(start.getPositions(), end.getPositions());

      kf = kf.copyWith(start.copyWithPositions(mergedPositions), end.copyWithPositions(mergedPositions));
    }
    return kf;
  }

  /**
   * Concatenates both arrays, sorts them and moves each value unlike its neighbour to the front,
   * then trims. For example, {0, 0.5, 1} and {0, 1} give {0, 0.5, 1}. previousTime starts at NaN
   * because NaN compares unequal to everything, so the first value is always kept, even for empty
   * input, which gives an empty array.
   */
  static float[] mergeTimes(float[] times0, float[] times1) {
    int length = times0.length + times1.length;

    float[] times = new float[length];
    System.arraycopy(times0, 0, times, 0, times0.length);
    System.arraycopy(times1, 0, times, times0.length, times1.length);

    Arrays.sort(times);
    float previousTime = Float.NaN;
    int unique = 0;
    for (int i = 0; i < length; i++) {
      float time = times[i];
      if (time != previousTime) {
        times[unique++] = time;
        previousTime = times[i];
      }
    }
    return Arrays.copyOfRange(times, 0, unique);
  }

  @Override public BaseKeyframeAnimation createAnimator() {
    return new GradientColorKeyframeAnimation(values);
  }
}
