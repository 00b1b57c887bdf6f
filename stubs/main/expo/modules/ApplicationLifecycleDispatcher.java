/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher; see README. Expo hands these calls to the
 * application lifecycle listeners of its linked modules; this app links no Expo module, so there
 * is no listener to call.
 */
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public class ApplicationLifecycleDispatcher {
  public static void onApplicationCreate(Application application) {
  }

  public static void onConfigurationChanged(Application application, Configuration newConfig) {
  }
}
