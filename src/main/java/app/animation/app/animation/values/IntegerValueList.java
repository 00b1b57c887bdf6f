package app.animation.values;

import java.util.List;

public class IntegerValueList extends AbstractValueList {
  public IntegerValueList(List values) {
    super(values);
  }

  @Override public j2.a_2 createAnimator() {
    // Each call builds a new animator over the same stored keyframe list.
    return new j2.k_2(values);
  }
}
