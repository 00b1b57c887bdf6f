/* Stand-in for React Native's DefaultNewArchitectureEntryPoint; see README. */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /** Fabric is part of the new architecture, which this app keeps off. */
  @JvmStatic
  val fabricEnabled: Boolean = false
}
