/*
 * Recolors a decoded bitmap in place by running a gradient map script over it with color stops
 * supplied from JavaScript. The constructor copies each color and position map into a list of
 * hex-string and position pairs. process turns those pairs into a GradientColorsScript and passes
 * it, along with the stop count and ratio, to GradientMapScript. The cache key ties results to the
 * URI, the stops and the ratio.
 */
package com.reactlibrary.gradientmapimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class GradientMapPostprocessor extends BasePostprocessor {
    private ArrayList<Map.Entry<String, Float>> colorPositions;
    private float ratio;
    private Context context;

    private Uri uri;

    GradientMapPostprocessor(Context context, ReadableArray colors, float ratio, Uri uri) {
        this.context = context;
        this.uri = uri;
        this.ratio = ratio;

        colorPositions = new ArrayList<Map.Entry<String, Float>>();
        for (int i = 0; i < colors.size(); i++) {
            ReadableMap colorData = colors.getMap(i);
            String hex = colorData.getString("color");
            Float position = (float) colorData.getDouble("position");
            colorPositions.add(new AbstractMap.SimpleEntry<String, Float>(hex, position));
        }
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        String postprocessorKey = null;
        if (uri != null) {
            // Any change to a stop or to the ratio yields a different key string, so output cached
            // under older settings is not reused.
            postprocessorKey = uri.toString() + colorPositions.toString() + ratio;
        }
        // With no URI, there is no key.
        return postprocessorKey != null ? new SimpleCacheKey(postprocessorKey) : null;
    }

    @Override
    public void process(Bitmap bitmap) {
        // A RenderScript context and its allocations are created on each call and destroyed at the
        // end of it.
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());

        GradientMapScript script = new GradientMapScript(rs);

        int colorCount = colorPositions.size();

        if (colorCount > 0) {
            GradientColorsScript colors = new GradientColorsScript(rs, colorCount);

            int i = 0;
            for (Map.Entry<String, Float> colorData : colorPositions) {
                // parseColor accepts forms such as "#FF8000", which gives red 255, green 128 and
                // blue 0. The stop's alpha is always set to 255, so any alpha in the string is
                // dropped.
                int parsed = Color.parseColor(colorData.getKey());
                int red = Color.red(parsed);
                int green = Color.green(parsed);
                int blue = Color.blue(parsed);

                GradientColorsScript.ColorStop stop = new GradientColorsScript.ColorStop();
                stop.color.x = (short) red;
                stop.color.y = (short) green;
                stop.color.z = (short) blue;
                stop.color.w = 255;

                stop.position = colorData.getValue();

                // Passing true copies each stop into the allocation immediately, in list order, so
                // index i matches the stop's place in the gradient array.
                colors.setColorStop(stop, i, true);
                ++i;
            }

            script.setColorStops(colors);
            script.setColorCount(colorCount);
            script.setRatio(ratio);
        }
        script.apply(input, output);

        // BasePostprocessor.process(Bitmap) returns its result by modifying the bitmap it was
        // given, so the output is copied back into it.
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();
    }
}
