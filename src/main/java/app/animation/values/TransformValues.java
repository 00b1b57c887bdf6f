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
  private final ScaleValueList scale;
  private final FloatValueList rotation;
  private final IntegerValueList skew;
  private final FloatValueList opacity;
  private final FloatValueList startOpacity;
  private final FloatValueList endOpacity;
  private final FloatValueList skewAngle;
  /**
   * Starts false and changes only through setChanged.
   */
  private boolean changed = false;

  public TransformValues() {
    // Every property is null, so callers of the getters must handle null.
    this(null, null, null, null, null, null, null, null, null);
  }

  public TransformValues(StaticOrAnimatedValues position, AnimatableValue anchor, ScaleValueList scale, FloatValueList rotation, IntegerValueList skew, FloatValueList opacity, FloatValueList startOpacity, FloatValueList endOpacity, FloatValueList skewAngle) {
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

  public FloatValueList getStartOpacity() {
    return startOpacity;
  }

  public IntegerValueList getSkew() {
    return skew;
  }

  public AnimatableValue getAnchor() {
    return anchor;
  }

  public FloatValueList getRotation() {
    return rotation;
  }

  public ScaleValueList getScale() {
    return scale;
  }

  public FloatValueList getEndOpacity() {
    return endOpacity;
  }

  public FloatValueList getSkewAngle() {
    return skewAngle;
  }

  public FloatValueList getOpacity() {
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
