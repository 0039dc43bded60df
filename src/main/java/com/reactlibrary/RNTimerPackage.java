/*
 * Registers RNTimerModule with React Native; each createNativeModules call builds a new module
 * bound to the given context.
 */
package com.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Provides exactly one native module, RNTimerModule, and no view managers.
 */
public class RNTimerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList is immutable, so a caller must copy it before adding modules.
        return Collections.<NativeModule>singletonList(new RNTimerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
