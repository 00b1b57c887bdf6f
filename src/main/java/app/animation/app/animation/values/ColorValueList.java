package app.animation.values;

import java.util.List;

public class ColorValueList extends AbstractValueList {
  public ColorValueList(List values) {
    super(values);
  }

  /**
   * Each call builds a new animator over the same stored keyframe list.
   */
  @Override public j2.a_2 createAnimator() {
    return new j2.d_2(values);
  }
}
