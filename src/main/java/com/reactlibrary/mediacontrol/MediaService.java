/*
 * Keeps an Android media session and a media-style notification in step with a play/pause state
 * that the app reports as start commands. "playing" and "paused" change the static flag, then
 * update the audio setup and the notification. "setNowPlaying" stores the title and subtitle and
 * fetches artwork through the Fresco pipeline. "clear" shuts everything down. Notification
 * buttons, media keys, session callbacks and audio-focus changes never change the flag themselves:
 * each one sends a local "play-command" or "pause-command" broadcast, and the flag moves only when
 * a later "playing" or "paused" command comes back. While playing, the service holds audio focus,
 * registers noisy and headset receivers and may hold a proximity wake lock; pausing releases them.
 */
package com.reactlibrary.mediacontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * MediaService handles MediaSession and notification creation and updates.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackHelper.Callback {
    // the title and subtitle for the notification
    private String title, subtitle;
    // internal audio manager handle
    private AudioManager audioManager;
    // receivers for noisy audio and headset plug events
    private BroadcastReceiver noisyReceiver, headsetReceiver;
    // keep track of playing state
    private static boolean playing;
    // media session instance
    private MediaSessionCompat mediaSession;
    // proximity wake lock
    private PowerManager.WakeLock wakeLock;
    /**
     * Created only when the proximity wake lock level is supported, together with wakeLock. It
     * receives this service as its callback, so its reports arrive in onHeadsetStateChanged. A
     * non-null value is what tells releaseResources to release the wake lock.
     */
    private PlaybackHelper playbackHelper;
    /**
     * Set by HeadsetReceiver from the plug broadcast; while true, acquireWakeLock does nothing.
     */
    private boolean headsetPlugged;
    /**
     * Last state passed to onHeadsetStateChanged; HeadsetReceiver re-acquires the wake lock on
     * unplug only when this is 1.
     */
    private int headsetState;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the service.
     */
    private MediaButtonReceiver mediaButtonReceiver;
    /**
     * Obtained in onCreate; every play/pause request leaves the service through this as a local
     * broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Pushes the state to the media session first, then rebuilds the whole notification from the
     * current fields. The notification has a single play/pause action, whose icon, label and
     * intent follow the playing flag. While playing, it is posted through startForeground.
     * Otherwise the service leaves the foreground but keeps the notification and reposts it under
     * the same id 777. An IllegalArgumentException while building or posting is only logged.
     */
    private void updateNotification() {
        updatePlaybackState();

        try {
            // create notification

            // create play/pause button
            int icon = playing ? R.drawable.ic_pause_white : R.drawable.ic_play_white;
            String actionTitle = getString(playing ? R.string.action_pause : R.string.action_play);
            // The button sends the opposite of the current state: while playing, a tap delivers
            // "pause-command" to onStartCommand, which only rebroadcasts it.
            String action = playing ? "pause-command" : "play-command";
            PendingIntent intent = createActionIntent(action);
            NotificationCompat.Action playPauseAction = new NotificationCompat.Action.Builder(icon, actionTitle, intent).build();

            // create style
            MediaStyle mediaStyle = new MediaStyle();
            mediaStyle.setShowCancelButton(false);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Index 0 is the play/pause action, the only action added, so it also shows in the
            // collapsed view.
            mediaStyle.setShowActionsInCompactView(0);

            // create activity intent
            PendingIntent activityIntent = null;
            // activityClass stays null until setActivity is called through the binder; until then
            // the notification has no content intent.
            if (activityClass != null) {
                Intent activityStart = new Intent(this, activityClass);
                activityStart.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Android 12 and later require an explicit mutability flag, so the flag switches
                // to FLAG_IMMUTABLE there; SINGLE_TOP reuses the activity if it is already on top.
                activityIntent = PendingIntent.getActivity(this, 0, activityStart, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // create notification channel (if needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                String name = getString(R.string.notification_channel_name);
                // Low importance, no sound and no vibration keep the frequent notification updates
                // silent.
                int importance = NotificationManager.IMPORTANCE_LOW;
                // The channel id must match the one given to the builder below. Creating a channel
                // that already exists keeps the settings it already has, so running this on every
                // update is harmless.
                NotificationChannel mChannel = new NotificationChannel("interactio:NtrMediaService", name, importance);

                mChannel.setSound(null, null);
                mChannel.enableVibration(false);
                mChannel.setDescription(getString(R.string.notification_channel_description));
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);
            }

            // create builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "interactio:NtrMediaService");
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // configure small icon
            builder.setSmallIcon(R.drawable.ic_service_running);

            builder.setContentTitle(this.title);
            builder.setContentText(this.subtitle);

            builder.setShowWhen(false);

            // append play/pause button
            builder.addAction(playPauseAction);

            // configure large bitmap icon and style
            builder.setLargeIcon(coverBitmap);
            builder.setStyle(mediaStyle);

            // configure activity intent
            builder.setContentIntent(activityIntent);

            // configure stop intent
            builder.setDeleteIntent(createActionIntent("clear"));

            // build notification
            Notification notification = builder.build();

            // Both branches use id 777, the same id that shutdown and onDestroy cancel. The
            // foreground and plain notifications therefore replace each other instead of stacking.
            if (playing) {
                // start service using current notification
                startForeground(777, notification);
            } else {
                // remove foreground flag
                stopForeground(false);

                // get notification manager
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                // update notification
                notificationManager.notify(777, notification);
            }
        } catch (IllegalArgumentException e) {
            // log error
            Log.e("MediaControl", "Notification creation failed", e);
        }
    }

    /**
     * Every action intent uses request code 0 and differs only by action. Intent matching compares
     * actions, so "pause-command", "play-command" and "clear" each still get their own
     * PendingIntent. Flags are 0 below Android 12.
     */
    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(getApplicationContext(), MediaService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * The setup branch runs only while playing and only when both receivers are null. Repeated
     * "playing" commands therefore do not register twice; releaseResources nulls the receivers so
     * the next play sets up again. Any call while paused releases everything.
     */
    private void updateAudioState() {
        if (playing && noisyReceiver == null && headsetReceiver == null) {
            // context
            Context context = getApplicationContext();

            // register noise receiver
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(this.noisyReceiver = new NoisyReceiver(), intentFilter);
            intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(this.headsetReceiver = new HeadsetReceiver(), intentFilter);

            // set up proximity wake lock if supported
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // When this level is unsupported, wakeLock and playbackHelper stay null, and every
            // acquire and release below does nothing.
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mediacontrol:NtrMediaService");
                this.playbackHelper = new PlaybackHelper(context, this);
                this.playbackHelper.setActive(true);
            }

            // audio focus request
            int focusRequest = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (focusRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Denied focus only asks listeners to pause; the playing flag stays true until a
                // "paused" command arrives.
                localBroadcastManager.sendBroadcast(new Intent("pause-command"));
            }
        } else if (!playing) {
            releaseResources();
        }
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        // Acquires only when the lock exists, is not already held and no wired headset is plugged.
        // The held check keeps the reference count at one. The lock has no timeout and lasts until
        // releaseWakeLock.
        if (this.wakeLock != null && !this.wakeLock.isHeld() && !this.headsetPlugged) {
            this.wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null && wakeLock.isHeld()) {
            // With this flag, the screen stays off until the proximity sensor no longer reports an
            // object near it.
            wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }

    /**
     * Releases audio resources, drops the foreground notification and stops the service. The
     * explicit cancel also covers a notification that was posted through notify while paused.
     * Closing both Fresco references frees the decoded images.
     */
    private void shutdown() {
        // release resources
        releaseResources();

        // remove foreground flag and notification
        stopForeground(true);

        // stop service
        stopSelf();

        // cancel notification
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(777);

        // free both images
        CloseableReference.closeSafely(this.coverRef);
        CloseableReference.closeSafely(this.artRef);
        // The bitmaps belong to the references just closed, so the fields are cleared to keep them
        // from being drawn again.
        this.coverRef = this.artRef = null;
        this.coverBitmap = this.artBitmap = null;
    }

    /**
     * Each receiver is unregistered only if set, then nulled, which is the condition
     * updateAudioState checks before registering again. Audio focus is abandoned every time, held
     * or not.
     */
    private void releaseResources() {
        // context
        Context context = getApplicationContext();

        // remove receiver
        if (noisyReceiver != null) {
            context.unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }

        // remove receiver
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }

        // release wake lock
        if (this.playbackHelper != null) {
            // playbackHelper and wakeLock are created together, so a non-null helper means there
            // may be a lock to release.
            this.playbackHelper.setActive(false);
            releaseWakeLock();
        }

        // release audio focus
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Reads the static flag, so callers can query the state without binding.
     */
    public static boolean isPlaying() {
        return playing;
    }

    /**
     * LocalBinder is used to communicate with the service.
     */
    public static class LocalBinder extends Binder {
        /**
         * Only onBind constructs this binder, so in-process clients get a direct reference to the
         * running service.
         */
        private final MediaService service;

        private LocalBinder(MediaService service) {
            this.service = service;
        }

        public MediaService getService() {
            return service;
        }
    }

    /**
     * Called by PlaybackHelper. A state of 1 tries to acquire the wake lock, still blocked while
     * headsetPlugged is true; any other value releases it.
     */
    @Override
    public void onHeadsetStateChanged(int state) {
        // update (dis)connected state
        this.headsetState = state;

        // release or acquire wake lock
        if (state == 1) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    /**
     * The HeadsetReceiver receives plug and unplug events from headsets.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check if intent is a headset plug event
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // check connection state
                headsetPlugged = intent.getIntExtra("state", 0) == 1;

                // release wake lock if connected
                if (headsetPlugged) {
                    releaseWakeLock();
                } else if (headsetState == 1) {
                    // acquire wake lock
                    acquireWakeLock();
                }
            }
        }
    }

    /**
     * The NoisyReceiver receives events from unplugged headphones and devices.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check if intent is NoisyAudioStreamIntent
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // lower stream volume
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
            }
        }
    }

    /**
     * The MediaButtonReceiver receives action events from headphones and Bluetooth devices.
     */
    private class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check if intent is MediaButton event
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events count, so one press-and-release pair produces one command.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    String action = null;
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The toggle key reads the current flag: while paused it sends
                            // "play-command", while playing "pause-command". Other key codes leave
                            // action null, and nothing is sent.
                            action = !playing ? "play-command" : "pause-command";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            action = "play-command";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            action = "pause-command";
                            break;
                    }
                    if (action != null) {
                        localBroadcastManager.sendBroadcast(new Intent(action));
                    }
                }
            }
        }
    }

    /**
     * The NotificationCallback listens for important media session commands.
     */
    private class NotificationCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // Session transport commands are forwarded as broadcasts and do not change the playing
            // flag.
            localBroadcastManager.sendBroadcast(new Intent("play-command"));
        }

        @Override
        public void onPause() {
            localBroadcastManager.sendBroadcast(new Intent("pause-command"));
        }
    }

    // A reference to the current parent activity.
    private Class activityClass;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent loss and regained focus are handled; transient loss and ducking changes
        // fall through the switch unanswered.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS: {
                localBroadcastManager.sendBroadcast(new Intent("pause-command"));
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN: {
                localBroadcastManager.sendBroadcast(new Intent("play-command"));
                break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping the same service instance.
        return new LocalBinder(this);
    }

    @Override
    public void onCreate() {
        // Fresco is initialised here because loadArtwork uses its pipeline. The screen and icon
        // sizes measured here become the resize targets for the art and the cover.
        super.onCreate();

        // init fresco
        Fresco.initialize(this.getApplicationContext());

        // get audio manager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // get window manager
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // If no window manager is returned, screenWidth and screenHeight stay 0.
        if (windowManager != null) {
            // get and store screen size
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }

        // get and store icon size
        this.iconSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        // get local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // build media session
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // The session is created with the MediaButtonReceiver component, and that same receiver is
        // also registered at runtime below.
        this.mediaSession = new MediaSessionCompat(this, "mediacontrol:NtrMediaService", mediaButtonReceiver, null);
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        this.mediaSession.setCallback(new NotificationCallback());

        // register media button receiver
        this.registerReceiver(this.mediaButtonReceiver = new MediaButtonReceiver(), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    @Override
    public void onDestroy() {
        // Unregisters the media button receiver, clears notification 777 and releases the session
        // created in onCreate.
        super.onDestroy();

        // unregister receiver
        unregisterReceiver(this.mediaButtonReceiver);

        // remove notification
        NotificationManagerCompat.from(getApplicationContext()).cancel(777);

        // release session
        this.mediaSession.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored, and the service then returns START_NOT_STICKY.
        if (intent != null && intent.getAction() != null) {
            // get action
            String action = intent.getAction();

            // process action
            boolean update = true;
            // Example: "playing" sets the flag, so updateAudioState registers the receivers and
            // requests focus, then updateNotification goes foreground. "paused" releases all that
            // and reposts the notification outside the foreground. "setNowPlaying" refreshes the
            // notification inside updateMetadata. Unknown actions do nothing.
            switch (action) {
                case "playing":
                    playing = true;
                    break;
                case "paused":
                    playing = false;
                    break;
                case "clear":
                    shutdown();
                    update = false;
                    break;
                case "play-command":
                case "pause-command":
                    // These come from the notification's PendingIntents and are only passed on to
                    // broadcast listeners.
                    localBroadcastManager.sendBroadcast(new Intent(action));
                    update = false;
                    break;
                case "setNowPlaying":
                    // get metadata bundle
                    Bundle metadata = intent.getExtras();

                    // update metadata
                    updateMetadata(metadata);

                    // avoid any further calls
                    update = false;
                    break;
                default:
                    update = false;
                    break;
            }

            // update notification if requested
            if (update) {
                // update audio state and update notification
                updateAudioState();
                updateNotification();
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Only the activity's class is kept, to build the notification's content intent.
     */
    public void setActivity(Activity activity) {
        this.activityClass = activity.getClass();
    }

    /**
     * coverBitmap becomes the notification's large icon, and artBitmap the session's album art;
     * both point into the Fresco references below.
     */
    private Bitmap coverBitmap;
    private Bitmap artBitmap;

    /**
     * URLs of the last artwork that produced a bitmap; they are set only inside the load
     * callbacks.
     */
    private String coverUrl;
    private String artUrl;

    /**
     * Resize target for the art image; iconSize is the target for the cover.
     */
    private int screenWidth;
    private int screenHeight;
    private int iconSize;

    /**
     * Hold the decoded images; each is closed before it is replaced and again in shutdown.
     */
    private CloseableReference<CloseableImage> coverRef;
    private CloseableReference<CloseableImage> artRef;

    /**
     * Receives either a reference it takes over or, on failure, null.
     */
    private interface ImageCallback {
        void onImageLoaded(CloseableReference<CloseableImage> image);
    }

    /**
     * A null or empty URL does nothing, and the callback is never called. Results are delivered on
     * the UI thread through the immediate executor, the thread onStartCommand also runs on, so the
     * callbacks can change fields directly. With progressive rendering, a load may deliver more
     * than one result, and each one goes to the callback.
     */
    private void loadArtwork(final String artwork, int width, int height, final ImageCallback callback) {
        if (!TextUtils.isEmpty(artwork)) {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(artwork))
                    .setProgressiveRenderingEnabled(true)
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();

            ImagePipeline pipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>> dataSource = pipeline.fetchDecodedImage(imageRequest, getApplicationContext());
            dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                @Override
                protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> source) {
                    CloseableReference<CloseableImage> reference = source.getResult();
                    if (reference != null) {
                        // getResult hands out a reference of its own, separate from the one the
                        // data source manages; the callback takes it over.
                        callback.onImageLoaded(reference);
                    }
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    // The callbacks then close their previous reference and store null; no bitmap
                    // is extracted, so the notification is not refreshed.
                    callback.onImageLoaded(null);
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    }

    private Bitmap extractBitmap(CloseableReference<CloseableImage> reference) {
        if (reference != null) {
            // The cast assumes the decoded image is a bitmap; the bitmap stays usable only while
            // the reference stays open.
            CloseableBitmap image = (CloseableBitmap) reference.get();
            if (image != null) {
                return image.getUnderlyingBitmap();
            }
        }

        return null;
    }

    /**
     * The whole bundle is ignored unless it has a non-empty title. A new title also replaces the
     * subtitle, with null when none is given. A reload starts when a URL changed or its image is
     * missing. The field is cleared first, so the notification built at the end shows no image
     * until that load delivers.
     */
    private void updateMetadata(Bundle metadata) {
        // check metadata
        if (metadata != null) {
            // process title metadata
            String title = metadata.getString("title");
            if (!TextUtils.isEmpty(title)) {
                // set title
                this.title = title;

                // set subtitle
                this.subtitle = metadata.getString("subtitle");

                metadata.getString("language");

                // check if cover URL has changed
                final String coverUrl = metadata.getString("coverUrl");
                // Example: sending the same coverUrl again while coverBitmap is set skips the
                // reload. A null coverUrl with no bitmap reaches loadArtwork, which ignores it.
                if ((coverUrl != null && !coverUrl.equals(this.coverUrl)) || this.coverBitmap == null) {
                    this.coverBitmap = null;
                    loadArtwork(coverUrl, this.iconSize, this.iconSize, new ImageCallback() {
                        @Override
                        public void onImageLoaded(CloseableReference<CloseableImage> ref) {
                            // The previous reference is closed before it is replaced. The URL is
                            // recorded only once a bitmap comes out, so a failed load leaves the
                            // old URL in place.
                            CloseableReference.closeSafely(coverRef);
                            coverRef = ref;
                            Bitmap bitmap = extractBitmap(coverRef);
                            if (bitmap != null) {
                                MediaService.this.coverUrl = coverUrl;
                                MediaService.this.coverBitmap = bitmap;
                                updateNotification();
                            }
                        }
                    });
                }

                // check if art URL has changed
                final String artUrl = metadata.getString("artUrl");
                // Unlike the cover, the art check looks at the reference, not the bitmap.
                if ((artUrl != null && !artUrl.equals(this.artUrl)) || this.artRef == null) {
                    this.artBitmap = null;
                    loadArtwork(artUrl, this.screenWidth, this.screenHeight, new ImageCallback() {
                        @Override
                        public void onImageLoaded(CloseableReference<CloseableImage> ref) {
                            CloseableReference.closeSafely(artRef);
                            artRef = ref;
                            Bitmap bitmap = extractBitmap(artRef);
                            if (bitmap != null) {
                                MediaService.this.artUrl = artUrl;
                                MediaService.this.artBitmap = bitmap;
                                updateNotification();
                            }
                        }
                    });
                }

                // update notification
                updateNotification();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stop the notification service when the application is terminated, and kill the application process.
        shutdown();
        // Kills the process this service runs in, right after shutdown has removed the
        // notification.
        Process.killProcess(Process.myPid());
    }

    /**
     * When playing, this sets STATE_PLAYING at speed 1 and offers only pause; when paused,
     * STATE_PAUSED at speed 0 and only play. The session is activated the first time it is seen
     * playing and is not deactivated here. The position is always reported as unknown.
     */
    private void updatePlaybackState() {
        // update state
        int state = PlaybackStateCompat.STATE_PLAYING;
        long actions = PlaybackStateCompat.ACTION_PAUSE;
        float speed = 0;
        if (!playing) {
            state = PlaybackStateCompat.STATE_PAUSED;
            actions = PlaybackStateCompat.ACTION_PLAY;
        } else {
            speed = 1;
        }

        // activate if needed
        if (!mediaSession.isActive() && playing) {
            mediaSession.setActive(true);
        }

        // update playback state
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, speed)
                .setActions(actions)
                .build());

        // update metadata
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subtitle)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artBitmap)
                .build());
    }
}
