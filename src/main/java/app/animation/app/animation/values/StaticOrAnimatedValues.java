package app.animation.values;

import java.util.List;

public class StaticOrAnimatedValues implements AnimatableValue {

  private final List values;

  public StaticOrAnimatedValues(List values) {
    this.values = values;
  }

  @Override public boolean isStatic() {
    // Unlike AbstractValueList, an empty list counts as not static here.
    return values.size() == 1 && ((t2.a_2) values.get(0)).i();
  }

  @Override public j2.a_2 createAnimator() {
    // Reads the first keyframe, so an empty list throws IndexOutOfBoundsException.
    if (((t2.a_2) values.get(0)).i()) {
      return new j2.k_2(values);
    }
    return new j2.j_2(values);
  }

  @Override public List getKeyframes() {
    return values;
  }
}
