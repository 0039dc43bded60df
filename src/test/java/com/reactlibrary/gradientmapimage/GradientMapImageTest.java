/*
 * Renders GradientMapImageView through its real view manager with Fresco loading small PNG files,
 * and checks the gradient-mapped pixels; it also calls GradientMapPostprocessor directly on
 * bitmaps for stop interpolation, cache keys and bad colours. Native graphics mode makes bitmaps
 * hold real pixels, and every expected colour follows from luminance = 0.299 R + 0.587 G + 0.114 B
 * mapped through the stops.
 */
package com.reactlibrary.gradientmapimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.ixlara.fifa.Packages;
import com.ixlara.fifa.stubs.JsSide;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientMapImageTest {
  /**
   * Gray 128 has luminance 128 / 255 = 0.502, so blue-to-red gives red 128 and blue 255 - 128 =
   * 127.
   */
  private static final int BLUE_TO_RED_GRAY = Color.rgb(128, 0, 127);
  private Activity activity;
  private ThemedReactContext context;
  private ViewManager<GradientMapImageView, ?> manager;

  @Before
  @SuppressWarnings("unchecked")
  public void setUp() {
    SoLoader.setInTestMode();
    ReactApplicationContext reactContext = new JsSide().context(RuntimeEnvironment.getApplication());
    // Fresco has to be set up before an image view can load its source.
    Packages.module(reactContext, "FrescoModule").initialize();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ThemedReactContext(reactContext, activity);
    // The manager is found by name across every package's view managers, as React Native would
    // resolve it.
    manager = (ViewManager<GradientMapImageView, ?>) Packages.all().stream()
        .flatMap(p -> p.createViewManagers(reactContext).stream())
        .filter(m -> m.getName().equals("RNGradientMapImage")).findFirst().get();
  }

  /** A 2x2 PNG: black, white, gray, red. */
  private static String image(int size) throws Exception {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    int[] pixels = {Color.BLACK, Color.WHITE, Color.rgb(128, 128, 128), Color.RED};
    for (int i = 0; i < size * size; i++) {
      // Pixels fill rows left to right, so the 2x2 image has black and white on top and gray and
      // red below; any other size is all white.
      image.setRGB(i % size, i / size, size == 2 ? pixels[i] : Color.WHITE);
    }
    File file = File.createTempFile("image", ".png");
    ImageIO.write(image, "png", file);
    return Uri.fromFile(file).toString();
  }

  private static JavaOnlyArray blueToRed() {
    return JavaOnlyArray.of(JavaOnlyMap.of("color", "#0000FF", "position", 0.0), JavaOnlyMap.of("color", "#FF0000", "position", 1.0));
  }

  /** Shows a 2x2 view with these props and returns its pixels once Fresco has drawn the image. */
  private int[] render(Object... props) throws Exception {
    GradientMapImageView view = manager.createView(context, null, null, null);
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    activity.setContentView(view, new ViewGroup.LayoutParams(2, 2));
    Bitmap drawn = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    // Fresco decodes off the main thread, so each pass sleeps in real time, advances the looper
    // and redraws, until the bottom-right pixel is opaque or 250 passes, about 5 seconds of sleep,
    // have run.
    for (int i = 0; i < 250 && Color.alpha(drawn.getPixel(1, 1)) < 255; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      drawn.eraseColor(Color.TRANSPARENT);
      view.draw(new Canvas(drawn));
    }
    int[] pixels = new int[4];
    // Row-major order: pixels 0 and 1 are the top row, 2 and 3 the bottom.
    drawn.getPixels(pixels, 0, 2, 0, 0, 2, 2);
    return pixels;
  }

  @Test
  public void mapsTheImageThroughTheGradient() throws Exception {
    int[] pixels = render("source", JavaOnlyArray.of(JavaOnlyMap.of("uri", image(2))), "gradient", blueToRed());
    assertEquals(Color.BLUE, pixels[0]);
    assertEquals(Color.RED, pixels[1]);
    assertEquals(BLUE_TO_RED_GRAY, pixels[2]);
    // Red has luminance 0.299, so it maps to red 255 * 0.299 = 76 and blue 255 - 76.2 = 179.
    assertEquals(Color.rgb(76, 0, 179), pixels[3]);
  }

  @Test
  public void withoutGradientOrWithAnEmptyOneTheImageIsUnchanged() throws Exception {
    int[] original = {Color.BLACK, Color.WHITE, Color.rgb(128, 128, 128), Color.RED};
    assertArrayEquals(original, render("source", JavaOnlyArray.of(JavaOnlyMap.of("uri", image(2)))));
    assertArrayEquals(original, render("source", JavaOnlyArray.of(JavaOnlyMap.of("uri", image(2))), "gradient", JavaOnlyArray.of()));
  }

  @Test
  public void ratioMixesWithThePixelAndSeveralSourcesPickBySize() throws Exception {
    JavaOnlyArray sources = JavaOnlyArray.of(JavaOnlyMap.of("uri", image(40), "width", 40.0, "height", 40.0),
        JavaOnlyMap.of("uri", image(2), "width", 2.0, "height", 2.0));
    // The view is 2x2, so the 2x2 source is chosen; the all-white 40x40 source would have made
    // pixel 0 equal pixel 1.
    int[] pixels = render("source", sources, "gradient", blueToRed(), "gradientRatio", 0.5);
    // At ratio 0.5 black moves halfway to blue, 127.5 rounded to 128, and white moves halfway to
    // red, keeping red 255 and taking green and blue to 128.
    assertEquals(Color.rgb(0, 0, 128), pixels[0]);
    assertEquals(Color.rgb(255, 128, 128), pixels[1]);
  }

  @Test
  public void stopsHoldTheirColourOutsideAndInterpolateBetween() {
    JavaOnlyArray gradient = JavaOnlyArray.of(JavaOnlyMap.of("color", "#FF0000", "position", 0.25),
        JavaOnlyMap.of("color", "#00FF00", "position", 0.5), JavaOnlyMap.of("color", "#0000FF", "position", 0.75));
    Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(new int[] {Color.BLACK, Color.argb(128, 255, 255, 255), Color.rgb(0, 163, 0)}, 0, 3, 0, 0, 3, 1);
    // process rewrites the bitmap in place, which is why the same bitmap is read back.
    new GradientMapPostprocessor(activity, gradient, 1f, null).process(bitmap);
    // luminances 0, 1 and 0.587 * 163 / 255 = 0.3752: first stop, last stop, halfway from red to green
    assertEquals(Color.RED, bitmap.getPixel(0, 0));
    // The half-transparent white keeps its alpha 128 while its colour becomes the last stop.
    assertEquals(Color.argb(128, 0, 0, 255), bitmap.getPixel(1, 0));
    // t = (0.3752 - 0.25) / 0.25 = 0.50, so red 255 falls to 127 and green rises to 128.
    assertEquals(Color.rgb(127, 128, 0), bitmap.getPixel(2, 0));

    // a colour used twice keeps both stops: 0.3752 lies three quarters from blue to red
    JavaOnlyArray twice = JavaOnlyArray.of(JavaOnlyMap.of("color", "#0000FF", "position", 0.0),
        JavaOnlyMap.of("color", "#FF0000", "position", 0.5), JavaOnlyMap.of("color", "#0000FF", "position", 1.0));
    // Only this pixel is reset; the other two already hold mapped colours and are not checked
    // again.
    bitmap.setPixel(2, 0, Color.rgb(0, 163, 0));
    new GradientMapPostprocessor(activity, twice, 1f, null).process(bitmap);
    // t = 0.3752 / 0.5 = 0.75, so red rises to 191 and blue falls to 64.
    assertEquals(Color.rgb(191, 0, 64), bitmap.getPixel(2, 0));
  }

  @Test
  public void cacheKeyIsTheUriWithTheStopsAndRatioAndAnUnknownColourThrows() {
    Uri uri = Uri.parse("file:///cover.png");
    // The key joins the URI, each stop as colour=position, and the ratio.
    assertEquals("file:///cover.png[#0000FF=0.0, #FF0000=1.0]0.5",
        new GradientMapPostprocessor(activity, blueToRed(), 0.5f, uri).getPostprocessorCacheKey().getUriString());
    assertNull(new GradientMapPostprocessor(activity, blueToRed(), 1f, null).getPostprocessorCacheKey());
    GradientMapPostprocessor unknown = new GradientMapPostprocessor(activity, JavaOnlyArray.of(JavaOnlyMap.of("color", "blau", "position", 0.0)), 1f, uri);
    // The unknown colour is accepted at construction and fails only when process runs.
    assertThrows(IllegalArgumentException.class, () -> unknown.process(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
  }
}
