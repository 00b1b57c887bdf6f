/*
 * Registers VoiceAssistantModule as the only native module of this React Native package, creating
 * it on the given context each call and offering no view managers.
 */
package app.nativebridge;

import com.telsavex.VoiceAssistantModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class VoiceAssistantPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        return CollectionsKt.listOf(new VoiceAssistantModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return CollectionsKt.emptyList();
    }
}
