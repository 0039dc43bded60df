/*
 * Registers the gradient map image view with React Native; it contributes no native modules, only
 * the single RNGradientMapImageManager view manager.
 */
package com.reactlibrary.gradientmapimage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class GradientMapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each call creates a fresh manager instance.
        return Collections.<ViewManager>singletonList(new RNGradientMapImageManager());
    }
}
