/*
 * Tests the media-control module under Robolectric, with JsSide recording every call the native
 * side sends to JS. setUp builds a React context over the test application, takes the module from
 * Packages by its registered name and initializes it, so the test starts from a live module. The
 * single test walks one host lifecycle in order. Resume binds the service and sets the volume
 * stream. Playback and now-playing calls become service start intents, and local broadcasts return
 * as JS events. Pause, destroy and catalyst teardown then unbind and stop the service.
 */
package com.reactlibrary.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.ixlara.fifa.Packages;
import com.ixlara.fifa.stubs.JsSide;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RNMediaControlModuleTest {
  private JsSide js;
  private Application app;
  private ReactApplicationContext context;
  private RNMediaControlModule module;

  @Before
  public void setUp() {
    // Puts SoLoader in test mode before any React class is built that could ask it to load a
    // native library.
    SoLoader.setInTestMode();
    js = new JsSide();
    app = RuntimeEnvironment.getApplication();
    context = js.context(app);
    // No React host runs here, so initialize is called by hand.
    module = (RNMediaControlModule) Packages.module(context, "RNMediaControl");
    module.initialize();
  }

  @Test
  public void controlsTheServiceThroughTheHostLifecycleAndForwardsCommands() {
    ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
    // Maps the service's component to the binder from its own onBind, so the module's connection
    // receives this service instance.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.get().onBind(null));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    // Runs the service-connection callback and other main-thread work that onHostResume queued.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());

    // The module is its own ServiceConnection and is bound once.
    assertEquals(List.of(module), shadowOf(app).getBoundServiceConnections());
    // Drops earlier start intents, so the next one read comes from setPlaybackState.
    shadowOf(app).clearStartedServices();
    module.setPlaybackState("playing");
    Intent playing = shadowOf(app).getNextStartedService();
    assertEquals("playing", playing.getAction());
    // Robolectric does not deliver started intents, so each is passed to the service by hand, here
    // with start id 1.
    service.withIntent(playing).startCommand(0, 1);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    module.setNowPlaying(JavaOnlyMap.of("title", "Final", "subtitle", "English"));
    Intent nowPlaying = shadowOf(app).getNextStartedService();
    assertEquals("setNowPlaying", nowPlaying.getAction());
    assertEquals("Final", nowPlaying.getStringExtra("title"));
    assertEquals("English", nowPlaying.getStringExtra("subtitle"));

    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("pause-command"));
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("play-command"));
    // LocalBroadcastManager delivers on the main looper, so nothing reaches JS until it idles.
    shadowOf(Looper.getMainLooper()).idle();
    // Each event arrives as its name with a null payload, in the order it was sent.
    assertEquals(List.of(Arrays.asList("pause-command", null), Arrays.asList("play-command", null)), js.calls);

    context.onHostPause();
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(module));
    context.onHostDestroy();
    assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    module.onCatalystInstanceDestroy();
    // Destroy and catalyst teardown each issue their own stop.
    assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // A late command after teardown must still be handled without throwing.
    service.withIntent(new Intent("paused")).startCommand(0, 2);
  }
}
