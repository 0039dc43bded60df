/*
 * Drives RNTimerModule through its bridge methods and checks the calls a recording JS stub
 * receives, advancing Robolectric's main looper clock instead of waiting.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.soloader.SoLoader;
import com.ixlara.fifa.Packages;
import com.ixlara.fifa.stubs.JsSide;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RNTimerModuleTest {
  private JsSide js;
  private RNTimerModule timer;

  @Before
  public void setUp() {
    SoLoader.setInTestMode();
    js = new JsSide();
    // The module is looked up by its registered name and is not initialized yet, so each test
    // decides when initialize runs.
    timer = (RNTimerModule) Packages.module(js.context(RuntimeEnvironment.getApplication()), "RNTimer");
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static List<Object> event(String name, int timerID) {
    // Each recorded call is the event name followed by the timer id.
    return Arrays.asList(name, timerID);
  }

  @Test
  public void timeoutFiresOnceAtItsDelay() {
    timer.initialize();
    timer.setTimeout(7, 1000);
    // One millisecond short of the delay nothing has fired; the next millisecond fires it exactly
    // once.
    idleFor(999);
    assertEquals(List.of(), js.calls);
    idleFor(1);
    assertEquals(List.of(event("fire-timeout", 7)), js.calls);
    idleFor(5000);
    assertEquals(1, js.calls.size());
  }

  @Test
  public void intervalRepeatsUntilClearedAndClearedTimeoutNeverFires() {
    timer.initialize();
    timer.setInterval(1, 500);
    timer.setTimeout(2, 400);
    timer.clearTimeout(2);
    timer.clearTimeout(99);
    // A 500 ms interval fires at 500, 1000 and 1500, giving three events; the cleared timeout and
    // the unknown id 99 add none.
    idleFor(1500);
    assertEquals(List.of(event("fire-interval", 1), event("fire-interval", 1), event("fire-interval", 1)), js.calls);
    timer.clearInterval(1);
    idleFor(5000);
    assertEquals(3, js.calls.size());
  }

  @Test
  public void callsBeforeInitializeAndAfterTeardownAreDropped() {
    // Before initialize and after onCatalystInstanceDestroy timers are dropped, and the interval
    // set in between never fires either.
    timer.setTimeout(1, 10);
    timer.initialize();
    timer.setInterval(2, 10);
    timer.onCatalystInstanceDestroy();
    timer.setTimeout(3, 10);
    idleFor(1000);
    assertEquals(List.of(), js.calls);
  }
}
