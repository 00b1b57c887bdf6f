/*
 * Exposes PageToolsModule to React Native as this package's single native module, built anew on
 * each call, with an empty list of view managers.
 */
package app.nativebridge;

import com.telsavex.PageToolsModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PageToolsPackage implements ReactPackage {
    @Override
    public List createNativeModules(
            ReactApplicationContext reactContext) {
        return CollectionsKt.listOf(new PageToolsModule(reactContext));
    }

    @Override
    public List createViewManagers(
            ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }
}
