package app.animation.values;

import j2.o_2;

import java.util.List;

public class MiscValueList extends AbstractValueList {
  public MiscValueList(List values) {
    super(values);
  }

  @Override public o_2 createAnimator() {
    // Narrows the return type to o_2, so callers need no cast.
    return new o_2(values);
  }
}
