package app.animation.values;

import java.util.List;

public class TextValueList extends AbstractValueList {
  public TextValueList(List values) {
    super(values);
  }

  /**
   * Narrows the return type to j2.m_2, so callers need no cast.
   */
  @Override public j2.m_2 createAnimator() {
    return new j2.m_2(values);
  }
}
