package com.reactlibrary.gradientmapimage;

import android.content.Context;
import android.net.Uri;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.image.ReactImageView;

import java.util.LinkedList;
import java.util.List;

class GradientMapImageView extends ReactImageView {
    private ReadableArray colors;
    private float gradientRatio = 1f;
    private final List<d.e.m.g0.b.a_2> sources = new LinkedList<d.e.m.g0.b.a_2>();

    public GradientMapImageView(Context context) {
        this(context, d.e.h.a.a.c_2.c(), null, null);
    }

    public GradientMapImageView(Context context, d.e.h.c.b_2 draweeControllerBuilder, com.facebook.react.views.image.a_2 callerContextFactory, Object callerContext) {
        super(context, draweeControllerBuilder, callerContextFactory, callerContext);
    }

    private void applyGradient() {
        final int width = getWidth();
        final int height = getHeight();

        // Width and height are 0 before layout. onSizeChanged calls this again once the view has a
        // positive size.
        if (width > 0 && height > 0) {
            d.e.m.g0.b.a_2 source = d.e.m.g0.b.b_2.a(width, height, sources).a();

            if (source != null) {
                Uri currentUri = source.c();

                GradientMapPostprocessor postprocessor = null;

                // With a null or empty colour list the postprocessor stays null and the image
                // loads unmodified.
                if (colors != null && colors.size() > 0) {
                    Context context = getContext().getApplicationContext();
                    postprocessor = new GradientMapPostprocessor(context, colors, gradientRatio, currentUri);
                }

                d.e.j.o.c_2 source2 = d.e.j.o.c_2.b(currentUri);
                source2.a(new d.e.j.e.e_2(width, height));
                source2.a(postprocessor);
                source2.b();

                d.e.j.o.b_2 imageRequest = source2.a();

                d.e.h.c.b_2 draweeBuilder = d.e.h.a.a.c_2.c();
                draweeBuilder.b(imageRequest);
                draweeBuilder.a_6(getController());

                setController(((d.e.h.a.a.e_2) draweeBuilder).a());
            }
        }
    }


    /**
     * Each setter reapplies using the current state of the other props, so the order in which
     * props arrive does not matter.
     */
    public void setGradientRatio(float gradientRatio) {
        this.gradientRatio = gradientRatio;
        applyGradient();
    }

    public void setColors(ReadableArray colors) {
        this.colors = colors;
        applyGradient();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every change to a positive size rebuilds the controller.
        if (w > 0 && h > 0) {
            applyGradient();
        }
    }

    @Override
    public void setSource(ReadableArray sources) {
        super.setSource(sources);

        // The cached list is rebuilt on every call. A null array leaves it empty, and
        // applyGradient then sets no controller only if no source comes back.
        this.sources.clear();

        if (sources != null) {
            // A single entry needs only "uri". With several entries, each also needs numeric
            // "width" and "height", and applyGradient passes the list together with the view size.
            if (sources.size() == 1) {
                String uri = sources.getMap(0).getString("uri");
                d.e.m.g0.b.a_2 mapSource = new d.e.m.g0.b.a_2(getContext(), uri);
                this.sources.add(mapSource);
            } else {
                for (int i = 0; i < sources.size(); i++) {
                    ReadableMap source = sources.getMap(i);
                    String uri = source.getString("uri");
                    d.e.m.g0.b.a_2 mapSource = new d.e.m.g0.b.a_2(getContext(), uri, source.getDouble("width"), source.getDouble("height"));
                    this.sources.add(mapSource);
                }
            }
        }
        applyGradient();
    }
}
