/*
 * Stand-in for Expo's ReactNativeHostWrapper (expo-modules-core is not served as a jar); see
 * README. It hands every call to the app's own host.
 */
package expo.modules;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private final ReactNativeHost host;

  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override public List<ReactPackage> getPackages() {
    return host.getPackages();
  }

  @Override public String getJSMainModuleName() {
    return host.getJSMainModuleName();
  }

  @Override public boolean getUseDeveloperSupport() {
    return host.getUseDeveloperSupport();
  }

  /** The bridgeless host of the new architecture, which this app keeps off. */
  public static ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
    throw new UnsupportedOperationException("The new architecture (bridgeless ReactHost) is off in this app");
  }
}
