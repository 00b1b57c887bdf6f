package app.animation.values;

import java.util.List;

public class ScalarValueList extends AbstractValueList {
  public ScalarValueList(List values) {
    super(values);
  }

  /**
   * Each call builds a new animator over the same stored keyframe list.
   */
  @Override public j2.a_2 createAnimator() {
    return new j2.b_2(values);
  }
}
