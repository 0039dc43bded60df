/*
 * Displays a React image whose pixels are recolored by a gradient map postprocessor. Every change
 * of source, colors, ratio or size goes through applyGradient, which picks the source that best
 * matches the view's current size and installs a new Fresco controller for it. Nothing is
 * requested until the view has a positive width and height, so props set before layout take effect
 * on the first size change.
 */
package com.reactlibrary.gradientmapimage;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.image.GlobalImageLoadListener;
import com.facebook.react.views.image.ReactImageView;
import com.facebook.react.views.imagehelper.ImageSource;
import com.facebook.react.views.imagehelper.MultiSourceHelper;

import java.util.LinkedList;
import java.util.List;

class GradientMapImageView extends ReactImageView {
    private ReadableArray colors;
    /**
     * The default of 1 matches the manager's default for the gradientRatio prop.
     */
    private float gradientRatio = 1f;
    private final List<ImageSource> sources = new LinkedList<ImageSource>();

    public GradientMapImageView(Context context) {
        this(context, Fresco.newDraweeControllerBuilder(), null, null);
    }

    public GradientMapImageView(Context context, AbstractDraweeControllerBuilder draweeControllerBuilder, GlobalImageLoadListener globalImageLoadListener, Object callerContext) {
        super(context, draweeControllerBuilder, globalImageLoadListener, callerContext);
    }

    private void applyGradient() {
        final int width = getWidth();
        final int height = getHeight();

        if (width > 0 && height > 0) {
            // The helper picks the entry that best fits the view's width by height; with a single
            // source, that entry is used.
            ImageSource source = MultiSourceHelper.getBestSourceForSize(width, height, sources).getBestResult();

            if (source != null) {
                Uri currentUri = source.getUri();

                GradientMapPostprocessor postprocessor = null;

                // Null or empty colors leave the postprocessor null, so the image loads without
                // recoloring.
                if (colors != null && colors.size() > 0) {
                    Context context = getContext().getApplicationContext();
                    postprocessor = new GradientMapPostprocessor(context, colors, gradientRatio, currentUri);
                }

                ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(currentUri);
                // Asks the decoder to downsample toward the view's size, which limits how large a
                // bitmap the postprocessor has to handle.
                requestBuilder.setResizeOptions(new ResizeOptions(width, height));
                requestBuilder.setPostprocessor(postprocessor);
                requestBuilder.disableDiskCache();

                ImageRequest imageRequest = requestBuilder.build();

                PipelineDraweeControllerBuilder draweeBuilder = Fresco.newDraweeControllerBuilder();
                draweeBuilder.setImageRequest(imageRequest);
                // Passing the old controller lets the builder reuse it instead of creating a new
                // one for each update.
                draweeBuilder.setOldController(getController());

                setController(draweeBuilder.build());
            }
        }
    }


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
        if (w > 0 && h > 0) {
            applyGradient();
        }
    }

    @Override
    public void setSource(ReadableArray sources) {
        super.setSource(sources);

        // The list is rebuilt from scratch on every source update, so stale entries never reach
        // applyGradient.
        this.sources.clear();

        if (sources != null) {
            // A single entry needs only a uri. With several entries, each one must also have a
            // width and a height, and a missing key throws out of this method before applyGradient
            // runs.
            if (sources.size() == 1) {
                String uri = sources.getMap(0).getString("uri");
                ImageSource mapSource = new ImageSource(getContext(), uri);
                this.sources.add(mapSource);
            } else {
                for (int i = 0; i < sources.size(); i++) {
                    ReadableMap source = sources.getMap(i);
                    String uri = source.getString("uri");
                    ImageSource mapSource = new ImageSource(getContext(), uri, source.getDouble("width"), source.getDouble("height"));
                    this.sources.add(mapSource);
                }
            }
        }
        applyGradient();
    }
}
