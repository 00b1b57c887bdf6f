/*
 * Registers ImageOptimizerModule as the only native module of this React Native package. A new
 * instance is created on each call, and no view managers are provided.
 */
package app.nativebridge;

import com.telsavex.ImageOptimizerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ImageOptimizerPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        return CollectionsKt.listOf(new ImageOptimizerModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return CollectionsKt.emptyList();
    }
}
