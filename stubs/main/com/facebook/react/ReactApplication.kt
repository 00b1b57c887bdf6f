/* Stand-in for React Native's ReactApplication (the host program's API); see README. */
package com.facebook.react

/** The Application that hosts React Native. */
interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}
