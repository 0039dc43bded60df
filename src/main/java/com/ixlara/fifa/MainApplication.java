/*
 * Supplies the React Native host for the app: packages come from the generated package list, the
 * JavaScript entry module is "index", and developer support is off. Native libraries are prepared
 * through SoLoader when the process starts.
 */
package com.ixlara.fifa;

import android.app.Application;

import com.facebook.soloader.SoLoader;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          return new PackageList(this).getPackages();
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The second argument, false, turns off native exopackage loading.
    SoLoader.init(this, false);
  }
}
