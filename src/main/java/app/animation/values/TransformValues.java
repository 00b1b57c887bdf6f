/*
 * Holds the animatable parts of a 2D transform as value lists, each exposed through a getter:
 * anchor, position, scale, rotation, opacity, start and end opacity, skew and skew angle. It also
 * holds a mutable changed flag. createAnimation passes the whole object to a new
 * TransformAnimation. As a ContentModel it adds no drawable content, since toContent returns null.
 */
package app.animation.values;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

public class TransformValues implements ContentModel {
  private final StaticOrAnimatedValues anchor;
  private final AnimatableValue position;
  private final ScaleValueList scale;
  private final FloatValueList rotation;
  private final IntegerValueList opacity;
  private final FloatValueList startOpacity;
  private final FloatValueList endOpacity;
  private final FloatValueList skew;
  private final FloatValueList skewAngle;
  /**
   * Starts false and changes only through setChanged; nothing else in this class reads it.
   */
  private boolean changed = false;

  /**
   * Every field is null here, so each getter on such an instance returns null.
   */
  public TransformValues() {
    this(null, null, null, null, null, null, null, null, null);
  }

  /**
   * Stores each argument as given, with no null checks, so any part may be null.
   */
  public TransformValues(StaticOrAnimatedValues anchor, AnimatableValue position, ScaleValueList scale, FloatValueList rotation, IntegerValueList opacity, FloatValueList startOpacity, FloatValueList endOpacity, FloatValueList skew, FloatValueList skewAngle) {
    this.anchor = anchor;
    // Typed as the interface, so any AnimatableValue, including SplitDimensionPathValue, can serve
    // as position.
    this.position = position;
    this.scale = scale;
    this.rotation = rotation;
    this.opacity = opacity;
    this.startOpacity = startOpacity;
    this.endOpacity = endOpacity;
    this.skew = skew;
    this.skewAngle = skewAngle;
  }

  public TransformAnimation createAnimation() {
    // Each call builds a new TransformAnimation around this same object.
    return new TransformAnimation(this);
  }

  public StaticOrAnimatedValues getAnchor() {
    return anchor;
  }

  public FloatValueList getEndOpacity() {
    return endOpacity;
  }

  public IntegerValueList getOpacity() {
    return opacity;
  }

  public AnimatableValue getPosition() {
    return position;
  }

  public FloatValueList getRotation() {
    return rotation;
  }

  public ScaleValueList getScale() {
    return scale;
  }

  public FloatValueList getSkew() {
    return skew;
  }

  public FloatValueList getSkewAngle() {
    return skewAngle;
  }

  public FloatValueList getStartOpacity() {
    return startOpacity;
  }

  @Override public Content toContent(LottieDrawable drawable, LottieComposition composition, BaseLayer layer) {
    return null;
  }

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }
}
