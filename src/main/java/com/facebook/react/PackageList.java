/*
 * Lists the React packages the app registers, in a fixed order that startup and the tests depend
 * on; the host passed to the constructor is kept in a field.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.reactlibrary.RNTimerPackage;
import com.reactlibrary.gradientmapimage.GradientMapPackage;
import com.reactlibrary.mediacontrol.RNMediaControlPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages of the app and its native libraries, in the shape that React Native's autolinking
 * generates in a Gradle build.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that callers can
    // extend.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNGestureHandlerPackage(),
      new GradientMapPackage(),
      new RNTimerPackage(),
      new RNMediaControlPackage()
    ));
  }
}
