/*
 * Runs MediaService under Robolectric and checks what its start intents do: session and playback
 * state, audio focus, the foreground notification, now-playing metadata with Fresco-loaded images,
 * shutdown, media buttons and the proximity wake lock. Commands the service sends back are
 * captured from local broadcasts into commands, while system events arrive as global broadcasts.
 * Each test reuses one created service and feeds it intents through send, which numbers start ids
 * and drains the main looper; tearDown always ends in the paused state.
 */
package com.reactlibrary.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.soloader.SoLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaServiceTest {
  /**
   * Actions of every play-command and pause-command local broadcast, in arrival order.
   */
  private final List<String> commands = new ArrayList<>();
  private Application app;
  private AudioManager audioManager;
  private ServiceController<MediaService> controller;
  /**
   * Incremented on each send so every start command gets a fresh id.
   */
  private int startId;

  @Before
  public void setUp() {
    SoLoader.setInTestMode();
    app = RuntimeEnvironment.getApplication();
    audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Only these two actions are recorded; other local broadcasts are ignored.
    IntentFilter filter = new IntentFilter("play-command");
    filter.addAction("pause-command");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        commands.add(intent.getAction());
      }
    }, filter);
    // create() runs onCreate only; no start command has been delivered yet.
    controller = Robolectric.buildService(MediaService.class).create();
  }

  @After
  public void tearDown() {
    // Sending paused after each test undoes what playing turned on, such as the foreground state
    // and the proximity listener.
    send("paused");
  }

  private void send(String action) {
    controller.withIntent(new Intent(action)).startCommand(0, ++startId);
    // Idling lets work the service posted to the main looper finish before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void broadcast(Intent intent) {
    // Goes through the application's global broadcasts, where system intents such as noisy audio
    // and headset plug arrive.
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads a private field by reflection; the tests use it on MediaService and on the media session
   * compat classes.
   */
  private static Object field(Class<?> type, String name, Object owner) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private MediaSessionCompat session() throws Exception {
    return (MediaSessionCompat) field(MediaService.class, "mediaSession", controller.get());
  }

  private MediaMetadataCompat metadata() throws Exception {
    Class<?> impl = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21");
    // The metadata is read from the session's API 21 implementation field, the value the service
    // last set, instead of through a media controller.
    return (MediaMetadataCompat) field(impl, "mMetadata", field(MediaSessionCompat.class, "mImpl", session()));
  }

  private ShadowAudioManager audio() {
    return shadowOf(audioManager);
  }

  @Test
  public void playingAndPausedDriveSessionFocusReceiversAndNotification() throws Exception {
    // playing activates the session, requests audio focus on the voice call stream and starts the
    // service in the foreground.
    send("playing");
    MediaSessionCompat session = session();
    assertTrue(session.isActive());
    PlaybackStateCompat state = session.getController().getPlaybackState();
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
    assertEquals(PlaybackStateCompat.ACTION_PAUSE, state.getActions());
    assertEquals(AudioManager.STREAM_VOICE_CALL, audio().getLastAudioFocusRequest().streamType);
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    // 777 is the notification id the service uses throughout these tests.
    assertEquals(777, shadowOf(controller.get()).getLastForegroundNotificationId());
    assertEquals("interactio:NtrMediaService", notification.getChannelId());
    assertEquals("Pause", notification.actions[0].title.toString());
    broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    // Going noisy while playing sets the voice call volume to 1.
    assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

    send("paused");
    state = session.getController().getPlaybackState();
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
    assertEquals(PlaybackStateCompat.ACTION_PLAY, state.getActions());
    // Paused leaves the foreground but keeps notification 777 posted, now offering Play.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777);
    assertEquals("Play", notification.actions[0].title.toString());
    // Focus is abandoned with the service itself as the listener.
    assertSame(controller.get(), audio().getLastAbandonedAudioFocusListener());
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
    broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    // Once paused, going noisy leaves the volume at the 5 just set.
    assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
  }

  @Test
  public void setNowPlayingShowsTitlesCoverAndArtAndIgnoresBundlesWithoutTitle() throws Exception {
    // paused first, so notification 777 exists for the now-playing update to change.
    send("paused");
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    showNowPlaying("English", Color.RED, Color.GREEN);
    // Fresco's in-use bitmap count with the first cover and art loaded, the baseline for the
    // release checks below.
    int inUse = ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseCount();
    MediaMetadataCompat metadata = metadata();
    // title becomes the metadata title and subtitle the album; the green art image becomes the
    // album art.
    assertEquals("Final", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("English", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    assertEquals(Color.GREEN, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getPixel(1, 1));
    Notification notification = shadowOf(notifications).getNotification(777);
    assertEquals("Final", notification.extras.getString(Notification.EXTRA_TITLE));
    // The notification's large icon is set once the images have loaded.
    assertNotNull(notification.getLargeIcon());

    controller.withIntent(new Intent("setNowPlaying").putExtra("subtitle", "French")).startCommand(0, ++startId);
    // An intent without a title is ignored, so the album stays English.
    assertEquals("English", metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

    // new images release the ones they replace, and clear releases the rest
    showNowPlaying("German", Color.BLUE, Color.YELLOW);
    assertEquals(Color.YELLOW, metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getPixel(1, 1));
    // Loading two new images while releasing the two old ones leaves the count unchanged.
    assertEquals(inUse, ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseCount());
    send("clear");
    // clear releases the two current images, cover and art.
    assertEquals(inUse - 2, ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseCount());
  }

  private void showNowPlaying(String subtitle, int cover, int art) throws Exception {
    Intent nowPlaying = new Intent("setNowPlaying").putExtra("title", "Final").putExtra("subtitle", subtitle)
        .putExtra("coverUrl", image(cover)).putExtra("artUrl", image(art));
    controller.withIntent(nowPlaying).startCommand(0, ++startId);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Images load asynchronously, so this polls, sleeping 20 ms in real time and idling the
    // looper, until the album art and the notification's large icon are both set or 250 passes
    // have run.
    for (int i = 0; i < 250 && (metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null
        || shadowOf(notifications).getNotification(777).getLargeIcon() == null); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static String image(int color) throws Exception {
    // A 4x4 PNG of one colour, written to a temp file and passed as a file URI.
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        image.setRGB(x, y, color);
      }
    }
    File file = File.createTempFile("cover", ".png");
    ImageIO.write(image, "png", file);
    return Uri.fromFile(file).toString();
  }

  @Test
  public void clearAndTaskRemovalShutDownWhileUnknownActionsAreIgnored() {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // rewind is not an action the service handles, so no notification appears.
    send("rewind");
    assertNull(shadowOf(notifications).getNotification(777));
    send("paused");
    assertNotNull(shadowOf(notifications).getNotification(777));
    send("clear");
    assertNull(shadowOf(notifications).getNotification(777));
    // clear removes the notification and has the service stop itself.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());

    ServiceController<MediaService> other = Robolectric.buildService(MediaService.class, new Intent("playing")).create().startCommand(0, 1);
    // Removing the task while playing shuts down the same way as clear.
    other.get().onTaskRemoved(null);
    assertNull(shadowOf(notifications).getNotification(777));
    assertTrue(shadowOf(other.get()).isStoppedBySelf());
  }

  @Test
  public void buttonsSessionCallbacksAndFocusChangesBecomeCommands() throws Exception {
    send("paused");
    // While paused, the down and up pair of the play/pause key yields one play-command, and the
    // pause and play keys yield their own commands.
    broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
    broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
    // The play-command intent sent to the service comes back as the same local broadcast.
    send("play-command");
    assertEquals(List.of("play-command", "pause-command", "play-command", "play-command"), commands);

    commands.clear();
    // The next focus request fails; its listener is still taken from that request below.
    audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    send("playing");
    broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    // The focus listener recorded with the failed request is called directly with loss, transient
    // loss and gain.
    AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    Object sessionImpl = field(MediaSessionCompat.class, "mImpl", session());
    // The session's registered callback is reached through its implementation, so onPause and
    // onPlay run as the system would call them.
    Method callback = sessionImpl.getClass().getMethod("getCallback");
    callback.setAccessible(true);
    ((MediaSessionCompat.Callback) callback.invoke(sessionImpl)).onPause();
    ((MediaSessionCompat.Callback) callback.invoke(sessionImpl)).onPlay();
    // Idle runs anything the callbacks posted before the order of commands is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("pause-command", "pause-command", "pause-command", "play-command", "pause-command", "play-command"), commands);
  }

  @Test
  public void proximityWakeLockFollowsTheEarUnlessAHeadsetIsPlugged() {
    // Robolectric must report the proximity screen-off wake lock level as supported, and the
    // device needs a proximity sensor with a maximum range of 5 so readings can be judged.
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    shadowOf(proximity).setMaximumRange(5f);
    shadowOf(sensors).addSensor(proximity);
    send("playing");
    // The latest wake lock is the one created while handling playing.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

    // A reading of 0 is below the range of 5, so the phone counts as at the ear and the lock is
    // taken; a reading of 5 means nothing is near and releases it.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
    assertTrue(wakeLock.isHeld());
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
    assertFalse(wakeLock.isHeld());

    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
    // A plugged headset, state 1, releases the lock and keeps further near readings from taking
    // it.
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    assertFalse(wakeLock.isHeld());
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
    assertFalse(wakeLock.isHeld());
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    // Unplugging, state 0, takes the lock again because the last reading was near.
    assertTrue(wakeLock.isHeld());

    send("paused");
    assertFalse(wakeLock.isHeld());
    // Pausing releases the lock and unregisters the sensor listener.
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }
}
