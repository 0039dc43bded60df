package com.ixlara.fifa.stubs;

import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for RenderScript's runtime, for the tests only: the device's compute runtime is not in
 * Robolectric. RenderScript's native element, type and allocation calls work over memory here, so
 * that the app's scripts, written in Java, read and write real allocations.
 */
@Implements(RenderScript.class)
public class ShadowMemoryRenderScript extends ShadowRenderScript {
  private static final AtomicLong nextId = new AtomicLong(1);
  /** Bytes of each element, and of each type's cell with its width. */
  private static final Map<Long, int[]> sizes = new ConcurrentHashMap<>();
  private static final Map<Long, ByteBuffer> allocations = new ConcurrentHashMap<>();

  private static long register(int... size) {
    long id = nextId.getAndIncrement();
    sizes.put(id, size);
    return id;
  }

  @Implementation
  protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
    for (Element.DataType dataType : Element.DataType.values()) {
      if ((int) ReflectionHelpers.getField(dataType, "mID") == type) {
        return register((int) ReflectionHelpers.getField(dataType, "mSize") * (vecSize == 3 ? 4 : vecSize));
      }
    }
    throw new IllegalArgumentException("data type " + type);
  }

  @Implementation
  protected long rsnElementCreate2(long con, long[] elements, String[] names, int[] arraySizes) {
    int size = 0;
    for (int i = 0; i < elements.length; i++) {
      size += sizes.get(elements[i])[0] * arraySizes[i];
    }
    return register(size);
  }

  @Implementation
  protected long rsnTypeCreate(long con, long element, int x, int y, int z, boolean mips, boolean faces, int yuv) {
    // The mips and faces flags are ignored, so no mip levels or cube faces are sized, unlike
    // RenderScript, which allocates room for them when asked. The yuv format is ignored too.
    return register(sizes.get(element)[0], Math.max(x, 1), Math.max(y, 1) * Math.max(z, 1));
  }

  @Implementation
  protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
    int[] size = sizes.get(type);
    long id = register(size);
    allocations.put(id, ByteBuffer.allocate(size[0] * size[1] * size[2]).order(ByteOrder.LITTLE_ENDIAN));
    return id;
  }

  @Implementation
  protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bitmap, int usage) {
    long id = rsnAllocationCreateTyped(con, type, mip, usage, 0);
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    for (int pixel : pixels) {
      // RGBA bytes, as an RGBA_8888 allocation holds them
      allocations.get(id).putInt(Integer.rotateRight(Integer.reverseBytes(pixel), 8));
    }
    return id;
  }

  @Implementation
  protected long rsnAllocationCreateBitmapBackedAllocation(long con, long type, int mip, Bitmap bitmap, int usage) {
    // This copies the bitmap once into separate memory, unlike RenderScript, where a bitmap-backed
    // allocation shares the bitmap's pixels. Later writes to either side are not seen by the
    // other.
    return rsnAllocationCreateFromBitmap(con, type, mip, bitmap, usage);
  }

  @Implementation
  protected void rsnAllocationCopyToBitmap(long con, long allocation, Bitmap bitmap) {
    ByteBuffer memory = allocations.get(allocation);
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = Integer.reverseBytes(Integer.rotateLeft(memory.getInt(4 * i), 8));
    }
    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  /** Copies between an allocation's bytes, from offset, and a Java array of bytes or ints. */
  private static void copy(long allocation, int offset, Object array, int sizeBytes, boolean toAllocation) {
    ByteBuffer memory = allocations.get(allocation).duplicate().order(ByteOrder.LITTLE_ENDIAN);
    memory.position(offset).limit(offset + sizeBytes);
    if (array instanceof byte[]) {
      if (toAllocation) {
        memory.put((byte[]) array, 0, sizeBytes);
      } else {
        memory.get((byte[]) array, 0, sizeBytes);
      }
    } else if (toAllocation) {
      memory.asIntBuffer().put((int[]) array, 0, sizeBytes / 4);
    } else {
      memory.asIntBuffer().get((int[]) array, 0, sizeBytes / 4);
    }
  }

  @Implementation
  protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
    copy(id, off * sizes.get(id)[0], d, sizeBytes, true);
  }

  @Implementation
  protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int mip, int face, int w, int h, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
    // The w and h arguments are ignored, and sizeBytes are written as one run from the start cell.
    // RenderScript instead writes a w-by-h rectangle row by row, so results differ whenever w is
    // less than the allocation's width.
    copy(id, (yoff * sizes.get(id)[1] + xoff) * sizes.get(id)[0], d, sizeBytes, true);
  }

  @Implementation
  protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
    copy(id, 0, d, allocations.get(id).capacity(), false);
  }

  @Implementation
  protected void rsnAllocationRead1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
    copy(id, off * sizes.get(id)[0], d, sizeBytes, false);
  }
}
