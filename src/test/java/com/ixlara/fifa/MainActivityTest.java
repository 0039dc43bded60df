/*
 * Starts MainActivity under Robolectric with the Play in-app update manager replaced by a fake,
 * then checks the React setup, how the back button depends on playback state, and the update
 * snackbar flow. Each test builds a fresh activity through start(), which also drains the main
 * looper so posted work has run before any assertion.
 */
package com.ixlara.fifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.soloader.SoLoader;
import com.fifa.interpreting.app.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.reactlibrary.mediacontrol.MediaService;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest {
  private FakeAppUpdateManager updates;
  private MockedStatic<AppUpdateManagerFactory> factory;

  @Before
  public void setUp() {
    // Test mode keeps SoLoader from loading native libraries that Robolectric cannot run.
    SoLoader.setInTestMode();
    updates = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    // Every AppUpdateManagerFactory.create call, including the activity's, returns the fake, so
    // the test can drive update states itself.
    factory = mockStatic(AppUpdateManagerFactory.class);
    factory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(updates);
  }

  @After
  public void tearDown() {
    // The static mock is bound to this thread and must be closed, or the next test's mockStatic
    // would fail.
    factory.close();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static ActivityController<MainActivity> start() {
    // setup() runs create, start and resume and makes the activity visible; idle then runs
    // whatever those steps posted.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  @Test
  public void startsTheReactHostAndTheGestureRootView() throws Exception {
    MainActivity activity = start().get();
    ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
    // getJSMainModuleName is protected, so it is reached by reflection.
    Method module = ReactNativeHost.class.getDeclaredMethod("getJSMainModuleName");
    module.setAccessible(true);
    View content = activity.findViewById(android.R.id.content);
    // The first child of the content frame is the React root view the activity set.
    ReactRootView root = (ReactRootView) ((ViewGroup) content).getChildAt(0);
    List<String> packages = new ArrayList<>();
    host.getReactInstanceManager().getPackages().forEach(p -> packages.add(p.getClass().getSimpleName()));

    // These prints only log the observed values; the assertions below do the checking.
    System.out.println("theme: " + activity.getResources().getResourceName(shadowOf(activity).callGetThemeResId()));
    System.out.println("content view: " + root.getClass().getName());
    System.out.println("system UI flags: 0x" + Integer.toHexString(content.getSystemUiVisibility()));
    System.out.println("main component: " + root.getJSModuleName());
    System.out.println("packages: " + packages + ", JS main module: " + module.invoke(host));

    assertEquals((long) R.style.FifaInterpreterTheme, (long) shadowOf(activity).callGetThemeResId());
    assertTrue(root instanceof RNGestureHandlerEnabledRootView);
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, content.getSystemUiVisibility());
    assertEquals("FifaInterpreter", root.getJSModuleName());
    // The instance manager's list starts with CoreModulesPackage, followed by PackageList's
    // packages in their order.
    assertEquals(List.of("CoreModulesPackage", "MainReactPackage", "RNGestureHandlerPackage", "GradientMapPackage", "RNTimerPackage", "RNMediaControlPackage"), packages);
    assertFalse(host.getUseDeveloperSupport());
    assertEquals("index", module.invoke(host));
    assertFalse(updates.isConfirmationDialogVisible());
    assertNull(snackbarText(activity));
  }

  @Test
  public void backMovesTheTaskToTheBackOnlyWhilePlaying() {
    MainActivity activity = start().get();
    // Starting MediaService with a playing intent sets the state the activity checks on back;
    // startCommand takes flags 0 and start id 1.
    Robolectric.buildService(MediaService.class, new Intent("playing")).create().startCommand(0, 1);
    activity.onBackPressed();
    // While playing, back leaves the activity alive instead of finishing it.
    assertFalse(activity.isFinishing());

    Robolectric.buildService(MediaService.class, new Intent("paused")).create().startCommand(0, 2);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void downloadedUpdateShowsTheSnackbarOnceAndItsActionCompletesIt() {
    // Version code 2 is offered, so the activity's update check opens the fake's confirmation
    // dialog.
    updates.setUpdateAvailable(2);
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    assertTrue(updates.isConfirmationDialogVisible());

    // Accepting and finishing the download moves the fake through its install states; idle lets
    // the activity's listener react.
    updates.userAcceptsUpdate();
    updates.downloadStarts();
    updates.downloadCompletes();
    idle();
    assertEquals(activity.getString(R.string.label_update_ready), snackbarText(activity));
    TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
    assertEquals(activity.getString(R.string.action_update), action.getText().toString());
    assertEquals((long) activity.getResources().getColor(R.color.action_color), (long) action.getCurrentTextColor());

    // The snackbar stays up for at least 14 seconds and is gone by 16.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertNotNull(snackbarText(activity));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(snackbarText(activity));

    // Resuming again must not show the snackbar a second time.
    controller.pause().resume();
    idle();
    assertNull(snackbarText(activity));

    // The action, held from before dismissal, asks the fake to complete the update, which shows
    // its install splash.
    action.performClick();
    assertTrue(updates.isInstallSplashScreenVisible());
  }

  @Test
  public void destroyedActivityNoLongerHearsInstallStates() {
    updates.setUpdateAvailable(2);
    ActivityController<MainActivity> controller = start();
    // After destroy, later install states must reach no listener, so no snackbar appears.
    controller.pause().stop().destroy();
    updates.userAcceptsUpdate();
    updates.downloadStarts();
    updates.downloadCompletes();
    idle();
    assertNull(snackbarText(controller.get()));
  }

  private static String snackbarText(MainActivity activity) {
    TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    // Null when no snackbar is attached to the activity's views.
    return text == null ? null : text.getText().toString();
  }
}
