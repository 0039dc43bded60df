package com.reactlibrary.gradientmapimage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import d.e.m.u;

import java.util.Collections;
import java.util.List;

/**
 * Provides no native modules and exactly one view manager, RNGradientMapImageManager.
 */
public class GradientMapPackage implements u {

    @Override
    public List<NativeModule> a(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> b(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RNGradientMapImageManager());
    }
}
