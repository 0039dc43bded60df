/*
 * Applies a gradient map to RGBA image data on the CPU, reading the stops out of a RenderScript
 * allocation and mixing each mapped colour with the original pixel. Callers set the stops, their
 * count and the ratio before apply; the RenderScript passed to the constructor is not kept.
 */
package com.reactlibrary.gradientmapimage;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The gradient map kernel, run in Java over RenderScript allocations: each pixel's luminance picks
 * its colour between the two stops around it, and the result is mixed with the pixel by ratio.
 */
public class GradientMapScript {
    private GradientColorsScript colorStops;
    private int colorCount;
    /**
     * Defaults to 0, which makes apply write every pixel's RGB back unchanged.
     */
    private float ratio;

    public GradientMapScript(RenderScript rs) {
    }

    public void setColorStops(GradientColorsScript colorStops) {
        this.colorStops = colorStops;
    }

    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void apply(Allocation in, Allocation out) {
        // Stops as GradientColorsScript packs them: RGBA bytes, then the position as a float.
        ByteBuffer stops = ByteBuffer.allocate(8 * colorCount).order(ByteOrder.LITTLE_ENDIAN);
        // Each stop fills 8 bytes, and little-endian order lets getFloat read each packed
        // position; with no stops nothing is copied and the buffer stays empty.
        if (colorCount > 0) {
            colorStops.getAllocation().copy1DRangeToUnchecked(0, colorCount, stops.array());
        }

        byte[] rgba = new byte[in.getBytesSize()];
        in.copyTo(rgba);
        int[] result = new int[rgba.length / 4];
        for (int p = 0; p < result.length; p++) {
            int[] pixel = new int[4];
            for (int c = 0; c < 4; c++) {
                pixel[c] = rgba[4 * p + c] & 0xff;
            }
            // The weights sum to 1, so black gives luminance 0 and white gives 1.
            float[] mapped = colorAt((0.299f * pixel[0] + 0.587f * pixel[1] + 0.114f * pixel[2]) / 255f, stops);
            // Alpha passes through unchanged in the top byte; red, green and blue go into the
            // lowest three bytes in that order.
            int packed = pixel[3] << 24;
            for (int c = 0; c < 3; c++) {
                // With a ratio between 0 and 1 this blends towards the mapped colour: at 0.5,
                // black under a blue-to-red map gets blue 0 + (255 - 0) * 0.5 = 127.5, rounded to
                // 128.
                packed |= Math.round(pixel[c] + (mapped[c] - pixel[c]) * ratio) << (8 * c);
            }
            result[p] = packed;
        }
        out.copyFromUnchecked(result);
    }

    /** The gradient's colour at a luminance, linear between the stops around it. */
    private float[] colorAt(float luminance, ByteBuffer stops) {
        float[] color = new float[3];
        if (colorCount == 0) {
            return color;
        }
        int last = colorCount - 1;
        int upper = 0;
        // Stops at the first stop whose position is at or above the luminance; upper ends at
        // colorCount when the luminance lies past every stop.
        while (upper <= last && luminance > stops.getFloat(8 * upper + 4)) {
            upper++;
        }
        // Clamping makes a luminance below the first stop or above the last use that one stop with
        // t = 0. With stops at 0.25, 0.5 and 0.75, luminance 0.3752 gives lower 0, upper 1 and t =
        // 0.5008.
        int lower = Math.max(upper - 1, 0);
        upper = Math.min(upper, last);
        float from = stops.getFloat(8 * lower + 4);
        float to = stops.getFloat(8 * upper + 4);
        float t = upper == lower ? 0 : (luminance - from) / (to - from);
        for (int c = 0; c < 3; c++) {
            float a = stops.get(8 * lower + c) & 0xff;
            float b = stops.get(8 * upper + c) & 0xff;
            color[c] = a + (b - a) * t;
        }
        return color;
    }

    public void destroy() {
        colorStops = null;
    }
}
