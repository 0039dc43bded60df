/*
 * Unlike React Native's CatalystInstance, which sends JS module calls to the JS engine, this proxy
 * only records them, always reports itself not destroyed and throws for every other method.
 */
package com.ixlara.fifa.stubs;

import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for React Native's JS side, for the tests only: its JS engine and bridge are native
 * Android code that cannot run on the JVM. It is the CatalystInstance handed to
 * ReactApplicationContext.initializeWithInstance, and it records, in order, the JS module calls
 * the native code makes (for RCTDeviceEventEmitter.emit: the event name and its payload).
 */
public final class JsSide {
  public final List<List<Object>> calls = new ArrayList<>();
  private final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
  private final CatalystInstance instance = (CatalystInstance) Proxy.newProxyInstance(
      CatalystInstance.class.getClassLoader(), new Class<?>[] {CatalystInstance.class}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "getReactQueueConfiguration":
            return queues;
          case "isDestroyed":
            return false;
          case "getJSModule":
            Class<?> module = (Class<?>) args[0];
            return Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module},
                (jsModule, call, values) -> calls.add(Arrays.asList(values)));
          default:
            throw new UnsupportedOperationException(method.getName());
        }
      });

  /** A React context whose JS side is this stand-in. */
  public ReactApplicationContext context(Context context) {
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    reactContext.initializeWithInstance(instance);
    return reactContext;
  }
}
