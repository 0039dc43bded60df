package com.ixlara.fifa;

import android.app.Application;

import com.facebook.soloader.SoLoader;

import d.e.m.f;
import d.e.m.o;
import d.e.m.t;
import d.e.m.u;

import java.util.List;

public class MainApplication extends Application implements o {

  private final t reactNativeHost =
      new t(this) {
        @Override
        protected List<u> g() {
          return new f(this).a();
        }

        @Override
        public boolean k() {
          return false;
        }

        @Override
        protected String e() {
          return "index";
        }
      };

  @Override
  public t a() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader must be initialised before any native library is loaded, so it runs right after
    // super.onCreate.
    SoLoader.init(this, false);
  }
}
