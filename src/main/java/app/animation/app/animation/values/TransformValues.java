package app.animation.values;

import g2.m0_2;

import j2.p_2;

/**
 * Holds one value per transform property; any of them may be null.
 */
public class TransformValues implements n2.c_2 {
  private final StaticOrAnimatedValues position;
  private final AnimatableValue anchor;
  private final ShapeValueList scale;
  private final ColorValueList rotation;
  private final VectorValueList skew;
  private final ColorValueList opacity;
  private final ColorValueList startOpacity;
  private final ColorValueList endOpacity;
  private final ColorValueList skewAngle;
  /**
   * Starts false and changes only through setChanged.
   */
  private boolean changed = false;

  public TransformValues() {
    // Every property is null, so callers of the getters must handle null.
    this(null, null, null, null, null, null, null, null, null);
  }

  public TransformValues(StaticOrAnimatedValues position, AnimatableValue anchor, ShapeValueList scale, ColorValueList rotation, VectorValueList skew, ColorValueList opacity, ColorValueList startOpacity, ColorValueList endOpacity, ColorValueList skewAngle) {
    this.position = position;
    // Typed as the interface, so any AnimatableValue, including SplitDimensionPathValue, can serve
    // as anchor.
    this.anchor = anchor;
    this.scale = scale;
    this.rotation = rotation;
    this.skew = skew;
    this.opacity = opacity;
    this.startOpacity = startOpacity;
    this.endOpacity = endOpacity;
    this.skewAngle = skewAngle;
  }

  public p_2 createAnimation() {
    // Each call builds a new p_2 around this same object.
    return new p_2(this);
  }

  public StaticOrAnimatedValues getPosition() {
    return position;
  }

  public ColorValueList getStartOpacity() {
    return startOpacity;
  }

  public VectorValueList getSkew() {
    return skew;
  }

  public AnimatableValue getAnchor() {
    return anchor;
  }

  public ColorValueList getRotation() {
    return rotation;
  }

  public ShapeValueList getScale() {
    return scale;
  }

  public ColorValueList getEndOpacity() {
    return endOpacity;
  }

  public ColorValueList getSkewAngle() {
    return skewAngle;
  }

  public ColorValueList getOpacity() {
    return opacity;
  }

  @Override public i2.c_2 a(m0_2 composition, g2.k_2 layerModel, o2.b_2 layer) {
    return null;
  }

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }
}
