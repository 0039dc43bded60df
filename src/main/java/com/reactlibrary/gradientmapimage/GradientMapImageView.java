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
    private final List<com.facebook.react.views.imagehelper.ImageSource> sources = new LinkedList<com.facebook.react.views.imagehelper.ImageSource>();

    public GradientMapImageView(Context context) {
        this(context, com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder(), null, null);
    }

    public GradientMapImageView(Context context, com.facebook.drawee.controller.AbstractDraweeControllerBuilder draweeControllerBuilder, com.facebook.react.views.image.GlobalImageLoadListener callerContextFactory, Object callerContext) {
        super(context, draweeControllerBuilder, callerContextFactory, callerContext);
    }

    private void applyGradient() {
        final int width = getWidth();
        final int height = getHeight();

        // Width and height are 0 before layout. onSizeChanged calls this again once the view has a
        // positive size.
        if (width > 0 && height > 0) {
            com.facebook.react.views.imagehelper.ImageSource source = com.facebook.react.views.imagehelper.MultiSourceHelper.getBestSourceForSize(width, height, sources).getBestResult();

            if (source != null) {
                Uri currentUri = source.getUri();

                GradientMapPostprocessor postprocessor = null;

                // With a null or empty colour list the postprocessor stays null and the image
                // loads unmodified.
                if (colors != null && colors.size() > 0) {
                    Context context = getContext().getApplicationContext();
                    postprocessor = new GradientMapPostprocessor(context, colors, gradientRatio, currentUri);
                }

                com.facebook.imagepipeline.request.ImageRequestBuilder source2 = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(currentUri);
                source2.setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(width, height));
                source2.setPostprocessor(postprocessor);
                source2.disableDiskCache();

                com.facebook.imagepipeline.request.ImageRequest imageRequest = source2.build();

                com.facebook.drawee.controller.AbstractDraweeControllerBuilder draweeBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                draweeBuilder.setImageRequest(imageRequest);
                draweeBuilder.setOldController(getController());

                setController(((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) draweeBuilder).build());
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
                com.facebook.react.views.imagehelper.ImageSource mapSource = new com.facebook.react.views.imagehelper.ImageSource(getContext(), uri);
                this.sources.add(mapSource);
            } else {
                for (int i = 0; i < sources.size(); i++) {
                    ReadableMap source = sources.getMap(i);
                    String uri = source.getString("uri");
                    com.facebook.react.views.imagehelper.ImageSource mapSource = new com.facebook.react.views.imagehelper.ImageSource(getContext(), uri, source.getDouble("width"), source.getDouble("height"));
                    this.sources.add(mapSource);
                }
            }
        }
        applyGradient();
    }
}
