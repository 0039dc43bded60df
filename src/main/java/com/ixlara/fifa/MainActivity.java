package com.ixlara.fifa;

import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;

import com.fifa.interpreting.app.R;
import com.google.android.material.snackbar.Snackbar;
import com.reactlibrary.mediacontrol.MediaService;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MainActivity extends ReactActivity implements InstallStateUpdatedListener {

  /** Default back handling: stays in the background instead of closing while media is playing. */
  @Override
  public void invokeDefaultOnBackPressed() {
    // While MediaService reports playback, back moves the task to the background instead of
    // finishing it, so the activity stays alive behind the playing audio.
    if (MediaService.isPlaying()) {
      this.moveTaskToBack(false);
    } else {
      super.invokeDefaultOnBackPressed();
    }
  }

  /**
   * Returns the name of the main component.
   */
  @Override
  protected String getMainComponentName() {
    return "FifaInterpreter";
  }

  /**
   * Creates the activity delegate whose root view supports gesture handling.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {

    return new ReactActivityDelegate(this, this.getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }


  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.FifaInterpreterTheme);
    // setTheme has to come before super.onCreate so the theme is in place before any view is
    // inflated.
    super.onCreate(savedInstanceState);

    // Lay out the content behind the navigation bar
    findViewById(android.R.id.content).setSystemUiVisibility
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

    // Listen for install state updates and check whether an update should be started
    appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
    // This activity is registered as the listener here, and onDestroy passes the same instance to
    // unregisterListener, so the two calls must stay paired.
    appUpdateManager.registerListener(this);

    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
      // The flow starts only when both checks pass. A SendIntentException is swallowed and the
      // activity keeps running without it.
      if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
        try {
          appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 0);
        } catch (IntentSender.SendIntentException e) {
          // ignored
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    appUpdateManager.unregisterListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Re-check the install status when the activity comes back to the foreground
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
      showUpdateSnackbar(appUpdateInfo.installStatus());
    });
  }

  private void showUpdateSnackbar(int status) {
    // Both onResume and the listener callback route here, so updatePromptShown limits the snackbar
    // to one showing per activity instance.
    if (status == InstallStatus.DOWNLOADED && !updatePromptShown) {
      View contentView = findViewById(android.R.id.content);
      final String label = getString(R.string.label_update_ready);
      final String action = getString(R.string.action_update);
      int actionColor = getResources().getColor(R.color.action_color);
      // Custom durations are in milliseconds, so 15000 keeps the snackbar up for 15 seconds.
      Snackbar snackbar = Snackbar.make(contentView, label, 15000);
      snackbar.setAction(action, (v) -> appUpdateManager.completeUpdate());
      snackbar.setActionTextColor(actionColor);
      snackbar.show();
      updatePromptShown = true;
    }
  }

  @Override
  public void onStateUpdate(InstallState state) {
    showUpdateSnackbar(state.installStatus());
  }

  private AppUpdateManager appUpdateManager;
  private boolean updatePromptShown;
}
