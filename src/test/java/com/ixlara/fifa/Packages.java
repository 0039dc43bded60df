/*
 * Gives tests the same ReactInstanceManager the app builds, either to list its packages or to
 * create one native module by name through the normal registry.
 */
package com.ixlara.fifa;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Reaches the app's native parts as React Native does: MainApplication's host and its packages. */
public final class Packages {
  private static ReactInstanceManager instanceManager() {
    // Set before the host builds its instance manager, so no native library is loaded.
    SoLoader.setInTestMode();
    return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  public static List<ReactPackage> all() {
    return instanceManager().getPackages();
  }

  /** The native module of that name, made through its package and not yet initialized. */
  public static NativeModule module(ReactApplicationContext context, String name) {
    ReactInstanceManager manager = instanceManager();
    NativeModuleRegistryBuilder registry = new NativeModuleRegistryBuilder(context, manager);
    // Each package is processed in the manager's order, so the registry holds every module the app
    // would register.
    manager.getPackages().forEach(registry::processPackage);
    return registry.build().getModule(name);
  }
}
