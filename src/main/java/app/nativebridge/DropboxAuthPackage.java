/*
 * Registers one native module, DropboxAuthModule, with React Native. Each call creates a fresh
 * instance on the given context, and the package offers no view managers.
 */
package app.nativebridge;

import com.telsavex.DropboxAuthModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DropboxAuthPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        return CollectionsKt.listOf(new DropboxAuthModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return CollectionsKt.emptyList();
    }
}
