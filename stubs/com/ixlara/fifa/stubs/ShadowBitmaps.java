package com.ixlara.fifa.stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Fresco's native bitmap copy, for the tests only: native code that cannot load on
 * the JVM. It copies the rows through the bitmaps' own pixel accessors.
 */
@Implements(className = "com.facebook.imagepipeline.nativecode.Bitmaps", isInAndroidSdk = false)
public class ShadowBitmaps {
  @Implementation
  protected static void nativeCopyBitmap(Bitmap destination, int destinationStride, Bitmap source, int sourceStride, int rows) {
    // Both strides are ignored here, unlike Fresco's native copy, which steps through raw rows by
    // them.
    int width = source.getWidth();
    int[] pixels = new int[width * rows];
    source.getPixels(pixels, 0, width, 0, 0, width, rows);
    destination.setPixels(pixels, 0, width, 0, 0, width, rows);
  }
}
