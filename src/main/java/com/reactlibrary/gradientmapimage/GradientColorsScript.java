/*
 * Holds an array of gradient color stops in a RenderScript allocation whose element pairs a
 * four-byte color with a float position. The constructor sets the element before init, so the
 * allocation is created with that layout and one slot per stop. setColorStop records a stop in a
 * Java-side array and, when asked, writes it into the allocation.
 */
package com.reactlibrary.gradientmapimage;

import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Short4;

import java.lang.ref.WeakReference;

public class GradientColorsScript extends Script.FieldBase {
    private ColorStop[] colorStops = null;

    private FieldPacker fieldPacker = null;

    private static WeakReference<RenderScript> singleton = new WeakReference<RenderScript>(null);

    public static Element buildElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.U8_4(rs), "color");
        eb.add(Element.F32(rs), "position");
        return eb.create();
    }

    private void packAt(ColorStop p, int index) {
        if (fieldPacker == null) {
            // Sized to hold every element of the allocation, since getType().getX() is the stop
            // count given to the constructor.
            fieldPacker = new FieldPacker(mElement.getBytesSize() * getType().getX());
        }
        fieldPacker.reset(mElement.getBytesSize() * index);
        packStop(p, fieldPacker);
    }

    private void packStop(ColorStop p, FieldPacker fieldPacker_) {
        fieldPacker_.addU8(p.color);
        fieldPacker_.addF32(p.position);
    }

    public synchronized void setColorStop(ColorStop v, int index, boolean copyNow) {
        if (colorStops == null) {
            colorStops = new ColorStop[getType().getX()];
        }
        colorStops[index] = v;

        if (copyNow) {
            packAt(v, index);
            FieldPacker fieldPacker_ = new FieldPacker(mElement.getBytesSize());
            packStop(v, fieldPacker_);
            // The single-element packer is copied into slot index only. The field order in
            // packStop must match buildElement: color first, then position.
            mAllocation.setFromFieldPacker(index, fieldPacker_);
        }
    }

    public GradientColorsScript(RenderScript rs, int count) {
        mElement = buildElement(rs);
        init(rs, count);
    }

    public static class ColorStop {
        Short4 color = new Short4();
        float position;

        ColorStop() {}
    }
}
