package com.telsavex.host

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.telsavex.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The JavaScript side of the app for the start example and the tests: starts the app and its
 * activity as React Native does, then calls native modules by name with JS values and reads the
 * promise, as the bridge does.
 */
class Js {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val context: ReactContext =
      (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    context.addJSEventListener { name, data -> events.add(name to data) }
  }

  fun module(name: String): NativeModule = context.getNativeModule(name) ?: error("No module $name")

  /** Calls the @ReactMethod; a promise method returns its settled JsPromise, a sync one its value. */
  fun call(moduleName: String, method: String, vararg args: Any?): Any? =
      begin(moduleName, method, *args).let { if (it is JsPromise) it.await() else it }

  /** Like call, but a promise is returned unsettled. */
  fun begin(moduleName: String, method: String, vararg args: Any?): Any? = begin(module(moduleName), method, *args)

  fun begin(module: NativeModule, method: String, vararg args: Any?): Any? {
    val target = module.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        ?: error("No method ${module.name}.$method")
    var promise: JsPromise? = null
    val values = target.parameterTypes.mapIndexed { i, type ->
      when (type) {
        Promise::class.java -> JsPromise().also { promise = it }
        Int::class.javaPrimitiveType -> (args[i] as Number).toInt()
        Double::class.javaPrimitiveType -> (args[i] as Number).toDouble()
        Float::class.javaPrimitiveType -> (args[i] as Number).toFloat()
        ReadableArray::class.java -> Arguments.makeNativeArray(args[i] as List<*>)
        @Suppress("UNCHECKED_CAST")
        ReadableMap::class.java -> Arguments.makeNativeMap(args[i] as Map<String, Any>)
        else -> args.getOrNull(i)
      }
    }
    val returned = target.invoke(module, *values.toTypedArray())
    return promise ?: returned
  }

  /** Settles a promise: runs the main looper (where Play services' task listeners run) meanwhile. */
  class JsPromise : Promise {
    private val latch = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      latch.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      this.code = code
      this.message = message
      latch.countDown()
    }

    /** [meanwhile] plays the part of other programs (a TTS service, say) while JS waits. */
    fun await(seconds: Long = 90, meanwhile: () -> Unit = {}): JsPromise {
      val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
      while (!latch.await(5, TimeUnit.MILLISECONDS)) {
        shadowOf(Looper.getMainLooper()).idle()
        meanwhile()
        check(System.nanoTime() < end) { "Promise not settled in $seconds s" }
      }
      return this
    }
  }
}
