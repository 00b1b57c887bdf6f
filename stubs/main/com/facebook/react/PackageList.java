/*
 * Stand-in for React Native's generated PackageList (autolinking); see README. No autolinked
 * library's Android code is in this project, so the list starts empty.
 */
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
