package app.animation.values;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

/**
 * Holds one value per transform property; any of them may be null.
 */
public class TransformValues implements ContentModel {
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

  public TransformAnimation createAnimation() {
    // Each call builds a new TransformAnimation around this same object.
    return new TransformAnimation(this);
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

  @Override public Content toContent(LottieDrawable composition, LottieComposition layerModel, BaseLayer layer) {
    return null;
  }

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }
}
