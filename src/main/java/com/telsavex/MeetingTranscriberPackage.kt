/*
 * Registers the offline meeting transcriber with React Native as a native module, adding no view
 * managers.
 */
package com.telsavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MeetingTranscriberPackage : ReactPackage {
    /**
     * Each call builds a new module, so its cached Vosk model and lock belong to that instance.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(MeetingTranscriberModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
