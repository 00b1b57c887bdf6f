package com.telsavex.host

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (not part of the default test run): starts the app and MainActivity, prints
 * the registered modules, then makes the call given as -Dcall='Module method [json args]' and
 * prints what it resolved, rejected or returned, and the events emitted meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
  @Test
  fun start() {
    val js = Js()
    println("modules: " + js.context.nativeModules.joinToString(", ") { it.name })
    val call = System.getProperty("call")?.trim().orEmpty()
    if (call.isEmpty()) return
    val parts = call.split(Regex("\\s+"), limit = 3)
    val args = JSONArray(parts.getOrElse(2) { "[]" })
    val result = js.call(parts[0], parts[1], *(0 until args.length()).map { plain(args.get(it)) }.toTypedArray())
    println(when {
      result !is Js.JsPromise -> "returned: " + JSONObject.wrap(result)
      result.code == null -> "resolved: " + JSONObject.wrap(result.value)
      else -> "rejected: ${result.code}: ${result.message}"
    })
    js.events.forEach { (name, data) -> println("event $name: " + JSONObject.wrap(data)) }
  }

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    else -> value
  }
}
