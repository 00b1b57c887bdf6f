/*
 * Robolectric tests for the keyframe value wrappers and the WebView container. A shared 60-frame
 * timeline with linear keyframes lets each assertion predict an animator's value from its
 * progress. The tests cover static detection, gradient stop merging, split x/y paths, the
 * static-or-animated choice, which transform animators are built and in what order, and how a
 * WebView is wrapped and found by its container's id.
 */
package com.telsavex

import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.view.animation.LinearInterpolator
import app.animation.values.FloatValueList
import app.animation.values.SplitDimensionPathValue
import app.animation.values.GradientColorValueList
import app.animation.values.StaticOrAnimatedValues
import app.animation.values.TransformValues
import androidx.collection.LongSparseArray
import androidx.collection.SparseArrayCompat
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.value.Keyframe
import com.reactnativecommunity.webview.RNCWebView
import com.reactnativecommunity.webview.RNCWebViewContainer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimationValuesAndWebViewTest {
  /** A 60-frame timeline, as Lottie's parser makes it; each moving value spans all of it. */
  private val timeline = LottieComposition().apply {
    // Frames 0 to 60 at 30 fps on a 100 by 100 canvas; the remaining collections are left empty.
    init(Rect(0, 0, 100, 100), 0f, 60f, 30f, listOf(), LongSparseArray(), mapOf(), mapOf(), 1f, SparseArrayCompat(), mapOf(), listOf(), 0, 0)
  }
  private fun <T> moving(from: T, to: T) = Keyframe(timeline, from, to, LinearInterpolator(), 0f, 60f)

  @Test
  fun valueListsAnimateTheirKeyframes() {
    val still = FloatValueList(listOf(Keyframe(5f)))
    assertTrue(still.isStatic)
    assertEquals(5f, still.createAnimator().value)
    val moving = FloatValueList(listOf(moving(10f, 50f)))
    assertFalse(moving.isStatic)
    // Linear progress 0.25 over 10 to 50 gives 10 + 0.25 × 40 = 20.
    assertEquals(20f, moving.createAnimator().apply { progress = 0.25f }.value)

    // The list must be mutable because the constructor rewrites it in place, so stops itself shows
    // the merged positions afterwards.
    val stops = mutableListOf(moving(GradientColor(floatArrayOf(0f, 0.5f, 1f), IntArray(3)), GradientColor(floatArrayOf(0f, 0.25f, 0.5f, 1f), IntArray(4))))
    GradientColorValueList(stops)
    // Three stops {0, 0.5, 1} and four stops {0, 0.25, 0.5, 1} merge to four, so both ends end up
    // with the same four positions.
    assertArrayEquals(floatArrayOf(0f, 0.25f, 0.5f, 1f), stops[0].startValue!!.positions, 0f)
    assertArrayEquals(floatArrayOf(0f, 0.25f, 0.5f, 1f), stops[0].endValue!!.positions, 0f)

    val split = SplitDimensionPathValue(FloatValueList(listOf(moving(0f, 100f))), FloatValueList(listOf(moving(0f, 10f))))
    // x runs from 0 to 100 and y from 0 to 10, so halfway gives (50, 5).
    assertEquals(PointF(50f, 5f), split.createAnimator().apply { progress = 0.5f }.value)
    assertThrows(UnsupportedOperationException::class.java) { split.keyframes }

    assertTrue(StaticOrAnimatedValues(listOf(Keyframe(PointF(1f, 2f)))).createAnimator() is PointKeyframeAnimation)
    // A moving point yields a path animation and a still one yields a point animation, and an
    // empty list does not count as static.
    assertTrue(StaticOrAnimatedValues(listOf(moving(PointF(), PointF(1f, 1f)))).createAnimator() is PathKeyframeAnimation)
    assertFalse(StaticOrAnimatedValues(listOf<Keyframe<PointF>>()).isStatic)
  }

  @Test
  fun transformAnimatesEveryValueThatIsSet() {
    val transform = TransformValues(StaticOrAnimatedValues(listOf(Keyframe(PointF(1f, 2f)))), null, null,
        FloatValueList(listOf(moving(0f, 90f))), null, null, null, null, null)
    val animations = transform.createAnimation().animations
    // Only anchor and rotation are set, so two animators come back in the transform's fixed order,
    // anchor before rotation; null values add nothing.
    assertEquals(listOf(PointKeyframeAnimation::class.java, FloatKeyframeAnimation::class.java), animations.map { it.javaClass })
    assertEquals(PointF(1f, 2f), animations[0].value)
    // With no values set, the animation list is empty rather than null.
    assertEquals(0, TransformValues().createAnimation().animations.size)
    assertNull(transform.toContent(null, null, null))
  }

  @Test
  fun webViewContainerWrapsItsWebView() {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    val webView = RNCWebView(context)
    assertEquals(-1, RNCWebViewContainer.getParentViewId(webView))
    // After wrapping, getParentViewId reads the container's id, 42, and the WebView's background
    // is transparent.
    val container = RNCWebViewContainer(context, webView).apply { id = 42 }
    assertSame(webView, container.getWebView())
    assertEquals(Color.TRANSPARENT, shadowOf(webView).backgroundColor)
    assertEquals(42, RNCWebViewContainer.getParentViewId(webView))
  }
}
