package com.ixlara.fifa.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Fresco's native memory chunks, for the tests only: their memory is native code
 * that cannot load on the JVM. Each chunk is a byte array at a made-up address, so that Fresco's
 * own pipeline runs over it.
 */
@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
  private static final ConcurrentSkipListMap<Long, byte[]> blocks = new ConcurrentSkipListMap<>();
  private static final AtomicLong nextAddress = new AtomicLong(1 << 20);

  private static Map.Entry<Long, byte[]> block(long address) {
    return blocks.floorEntry(address);
  }

  @Implementation
  protected static long nativeAllocate(int size) {
    long address = nextAddress.getAndAdd(size + 16L);
    // Each block starts zero-filled, unlike Fresco's native allocation, whose memory is not
    // cleared.
    blocks.put(address, new byte[size]);
    return address;
  }

  @Implementation
  protected static void nativeFree(long address) {
    blocks.remove(address);
  }

  @Implementation
  protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
    Map.Entry<Long, byte[]> block = block(address);
    // A copy past a block's end throws here, where native memcpy checks nothing.
    System.arraycopy(block.getValue(), (int) (address - block.getKey()), array, offset, count);
  }

  @Implementation
  protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
    Map.Entry<Long, byte[]> block = block(address);
    System.arraycopy(array, offset, block.getValue(), (int) (address - block.getKey()), count);
  }

  @Implementation
  protected static void nativeMemcpy(long destination, long source, int count) {
    Map.Entry<Long, byte[]> to = block(destination);
    Map.Entry<Long, byte[]> from = block(source);
    System.arraycopy(from.getValue(), (int) (source - from.getKey()), to.getValue(), (int) (destination - to.getKey()), count);
  }

  @Implementation
  protected static byte nativeReadByte(long address) {
    Map.Entry<Long, byte[]> block = block(address);
    return block.getValue()[(int) (address - block.getKey())];
  }
}
