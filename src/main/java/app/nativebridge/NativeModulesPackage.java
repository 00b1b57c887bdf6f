/*
 * Bundles five native modules into one React Native package. Each call to createNativeModules
 * builds new instances on the given context, in a fixed order, and no view managers are offered.
 */
package app.nativebridge;

import com.telsavex.AppUpdateModule;
import com.telsavex.BoundedOcrModule;
import com.telsavex.ExitInfoModule;
import com.telsavex.SafeModeModule;
import com.telsavex.TrialDeviceModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Registers ExitInfoModule, BoundedOcrModule, TrialDeviceModule, AppUpdateModule
// and SafeModeModule.
public final class NativeModulesPackage implements ReactPackage {
  @Override public List createNativeModules(
      ReactApplicationContext reactContext) {
    // The array is typed as ReactContextBaseJavaModule so all five modules fit in one array, and
    // listOf keeps them in this order.
    return CollectionsKt.listOf(new ReactContextBaseJavaModule[]{
            new ExitInfoModule(reactContext),
            new BoundedOcrModule(reactContext),
            new TrialDeviceModule(reactContext),
            new AppUpdateModule(reactContext),
            new SafeModeModule(reactContext)
        });
  }

  @Override public List createViewManagers(ReactApplicationContext reactContext) {
    return CollectionsKt.emptyList();
  }
}
