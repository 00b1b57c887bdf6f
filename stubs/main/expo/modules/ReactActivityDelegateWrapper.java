/* Stand-in for Expo's ReactActivityDelegateWrapper; see README. It hands every call to the app's delegate. */
package expo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  /**
   * Unlike Expo's wrapper, these forwarding calls run no activity lifecycle listeners of Expo
   * modules.
   */
  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    delegate.onCreate(savedInstanceState);
  }

  @Override public void onResume() {
    delegate.onResume();
  }

  @Override public void onPause() {
    delegate.onPause();
  }

  @Override public void onDestroy() {
    delegate.onDestroy();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }
}
