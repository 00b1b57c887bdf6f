package app.animation.values;

import java.util.List;

public class ShapeValueList extends AbstractValueList {
  public ShapeValueList(List values) {
    super(values);
  }

  @Override public j2.a_2 createAnimator() {
    // Each call builds a new animator over the same stored keyframe list.
    return new j2.l_2(values);
  }
}
