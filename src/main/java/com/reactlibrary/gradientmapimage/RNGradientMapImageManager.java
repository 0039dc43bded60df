/*
 * Exposes the gradient map image view to JavaScript as "RNGradientMapImage" and forwards the
 * gradientRatio, gradient and source props to it.
 */
package com.reactlibrary.gradientmapimage;

import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ReactImageView;

public class RNGradientMapImageManager extends SimpleViewManager<GradientMapImageView> {
    @Override
    public String getName() {
        return "RNGradientMapImage";
    }

    @Override
    protected GradientMapImageView createViewInstance(ThemedReactContext reactContext) {
        return new GradientMapImageView(reactContext);
    }

    /**
     * When the prop is removed, React Native passes the default of 1, which matches the view's
     * initial ratio.
     */
    @ReactProp(name = "gradientRatio", defaultFloat = 1f)
    public void setGradientRatio(GradientMapImageView view, float ratio) {
        view.setGradientRatio(ratio);
    }

    @ReactProp(name = "gradient")
    public void setGradient(GradientMapImageView view, ReadableArray colors) {
        view.setColors(colors);
    }

    @ReactProp(name = "source")
    public void setSource(ReactImageView view, ReadableArray sources) {
        // If the exception is raised, any sources added before the failing entry stay in the
        // view's list, and the gradient is not reapplied for this update.
        try {
            view.setSource(sources);
        } catch (NoSuchKeyException e) {
            // A source entry lacks a required key
        }
    }
}
