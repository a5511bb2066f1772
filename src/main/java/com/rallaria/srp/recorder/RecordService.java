/*
 * Base for a recording service. Subclasses implement capture and encoding, while this class runs
 * the service lifecycle, the foreground notification and result reporting. Encoder outcomes arrive
 * through encoderCallback, which turns them into status codes sent via RecordStatusDispatcher and
 * into events for the static recordListener; start failures also call releaseResources. A start
 * intent carrying the result-code extra is handed to handleStartIntent. Static fields such as
 * recorder, recording and state are shared by every instance.
 */
package com.rallaria.srp.recorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;
import compat.NotificationChannels;

import java.util.Timer;

@SuppressLint("NewApi")
public abstract class RecordService extends Service {
    public static final Object lock = new Object();

    public static MediaMuxerWrapper recorder;
    public final Encoder.RecordCallback encoderCallback = new RecordCallbackSink();

    /**
     * Receives the encoders' outcomes; the capture classes call it under their own names too.
     */
    public class RecordCallbackSink implements Encoder.RecordCallback {
        /**
         * Kept as a field so holders of the sink can reach the outer service through getService.
         */
        public final RecordService service = RecordService.this;

        public RecordService getService() {
            return service;
        }

        /**
         * Only logs; no status or listener event is sent.
         */
        public void skipAudioTrack() {
            LogUtil.i("PSR RecordService", "skipAudioTrack");
        }

        /**
         * The three readiness callbacks all count as a successful start.
         */
        public void onCaptureReady() {
            onStartSuccess();
        }

        public void onSurfaceReady() {
            onStartSuccess();
        }

        public void onSetupSuccess() {
            onStartSuccess();
        }

        /**
         * Capture, surface and setup failures, as well as stopEncoding and onError, all lead into
         * the failure handlers below, which report 1003 and release resources.
         */
        public void onCaptureFailed() {
            onCreateVirtualDisplayFail();
        }

        public void onOffscreenSurfaceFailed() {
            onCreateWindowSurfaceFail();
        }

        public void onSetupFailed() {
            onCreateWindowSurfaceFail();
        }

        public void stopEncoding() {
            onCreateWindowSurfaceFail();
        }

        public void onWindowSurfaceFailed() {
            onWindowSurfaceFail();
        }

        public void onError() {
            onWindowSurfaceFail();
        }

        @Override
        public void onStartSuccess() {
            LogUtil.i("PSR RecordService", "StartSuccess");
            // Status 1002 marks a successful start; the listener also receives it, with a JSON
            // body that holds the current epoch milliseconds under rts.
            sendStatus(RecordService.this, 1002, new Object[0]);
            // The static listener is read once into a local, so a change to the field between the
            // null check and the call cannot affect this call.
            OnRecordListener l = recordListener;
            if(l != null ){
                String message = "{\"rts\":"+ System.currentTimeMillis()+"}";
                l.onRecordEvent(
                        1,
                        1002,
                        message);
            }
        }

        @Override
        public void onWindowSurfaceFail() {
            LogUtil.i("PSR RecordService", "onCreateWindowSurfaceFail");
            // Reports 1003, then releases resources before the listener hears of the failure with
            // an empty message.
            sendStatus(RecordService.this, 1003, new Object[0]);
            releaseResources();
            {
                OnRecordListener l = recordListener;
                if (l != null) {
                    l.onRecordEvent(
                            1,
                            1003,
                            "");
                }
            }
        }

        @Override
        public void onCreateWindowSurfaceFail() {
            LogUtil.i("PSR RecordService", "onCreateWindowSurfaceFail");
            sendStatus(RecordService.this, 1003, new Object[0]);
            releaseResources();
            {
                OnRecordListener l = recordListener;
                if (l != null) {
                    l.onRecordEvent(
                            1,
                            1003,
                            "");
                }

            }
        }

        @Override
        public void onCreateVirtualDisplayFail() {
            LogUtil.i("PSR RecordService", "onCreateVirtualDisplayFail");
            sendStatus(RecordService.this, 1003, new Object[0]);
            releaseResources();
            {
                OnRecordListener l = recordListener;
                if (l != null) {
                    l.onRecordEvent(
                            1,
                            1003,
                            "");
                }
            }

        }

        @Override
        public void onAudioRecordFail() {
            // An audio failure only reports 1004; unlike the other failures it releases nothing
            // and does not notify the listener.
            LogUtil.i("PSR RecordService", "onAudioRecordFail");
            sendStatus(RecordService.this, 1004, new Object[0]);
        }

        @Override
        public void onStopFail(Encoder encoder) {
            // A stop failure reports status 1001 and gives the listener category 2 with code -911,
            // unlike the category 1 used for start outcomes.
            sendStatus(RecordService.this, 1001, new Object[0]);
            LogUtil.i("PSR RecordService", "onStopFail:encoder=" + encoder);
            OnRecordListener l = recordListener;
            if (l != null) {
                l.onRecordEvent(
                        2,
                        -911,
                        "onStopFail");
            }
        }
    }
    /**
     * Static, so a listener set once serves whichever instance reports next.
     */
    public static OnRecordListener recordListener;
    public Encoder encoder;
    public Timer timer = null;

    public static boolean recording;
    public static int state;
    /**
     * Starts at -1; nothing in this class assigns it.
     */
    public int videoType = -1;

    public final MediaMuxerWrapper.MuxerListener recorderCallback = new RecordStopHandler();

    /**
     * The muxer's listener: it reads the minimum duration and the video type from its owner.
     */
    public class RecordStopHandler implements MediaMuxerWrapper.MuxerListener {
        public final RecordService owner = RecordService.this;
    }
    public LocalBinder binder = new LocalBinder();

    /**
     * The system creates services through this no-argument constructor, so for it interval is
     * filled in onCreate.
     */
    public RecordService() {
    }

    /**
     * Uses the same settings call as onCreate to set interval at construction.
     */
    public RecordService(Context context) {
        LogUtil.v("PSR RecordService", "RecordService start");
        interval = DefaultSettings.instance.getMinRecordDuration(2000);
    }

    public abstract void onFrame(long presentationTimeUs, int length, int encoderType);

    public abstract void onRecordStarted();

    public abstract void onAudioRecordFail();

    public abstract void pauseEncoding();

    public abstract void releaseResources();

    public abstract void stopEncoding();

    public abstract void handleStartIntent(Intent intent);

    /**
     * Minimum record duration from the settings, with 2000 passed as the fallback.
     */
    public int interval;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.v("PSR RecordService", "RecordService start");
        interval = DefaultSettings.instance.getMinRecordDuration(2000);
        // no foreground notification here on Android 14+ when targeting above API 28
        if (SrCommon.getTargetSdkVersion() > Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;
        showForegroundNotification();
    }

    public void showForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // Tapping the notification opens the app's launch activity.
        Intent nfIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Resources resources = getResources();
        // Icons and text are looked up by name at runtime; getIdentifier returns 0 when a resource
        // is absent, so each one is applied only if the host app defines it.
        int notificationSmallIconId = resources.getIdentifier("psr_notification_small_icon", "drawable", getPackageName());
        int notificationLargeIconId = resources.getIdentifier("psr_notification_large_icon", "drawable", getPackageName());
        int contentId = resources.getIdentifier("psr_notification_content", "string", getPackageName());
        // Android 12 and later require a mutability flag on a PendingIntent, so FLAG_IMMUTABLE is
        // passed there and no flag on older versions.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0
        )).setWhen(System.currentTimeMillis());
        if (notificationSmallIconId > 0) {
            builder.setSmallIcon(notificationSmallIconId);
        }
        if (notificationLargeIconId > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), notificationLargeIconId));
        }
        if (contentId > 0) {
            builder.setContentText(resources.getString(contentId));
        }
        // From Android 8 a notification must name a channel; the id set on the builder and the id
        // of the channel created below must stay equal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "notification_id";
            final String channelName = "notification_name";
            final int channelImportance = NotificationManager.IMPORTANCE_HIGH;
            final NotificationChannel notificationChannel = NotificationChannels.create(channelId, channelName, channelImportance);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // startForeground ties the notification with id 110 to this service and makes it a
        // foreground service.
        final int notificationId = 110;
        startForeground(notificationId, notification);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with the result-code extra reaches handleStartIntent, and recording is
        // cleared just before; other intents change nothing here.
        if (intent.hasExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE")) {
            recording = false;
            handleStartIntent(intent);
        }
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Writes one info line, for example
     * bitRate:2500000,videoWidth:720,videoHeight:1600,videoFilePath : followed by the path.
     */
    public void logRecordParams(int bitRate, int videoWidth, int videoHeight, String videoFilePath) {
        StringBuilder message = new StringBuilder();
        message.append("bitRate:")
                .append(bitRate)
                .append(",videoWidth:")
                .append(videoWidth)
                .append(",videoHeight:")
                .append(videoHeight);
        message.append(",videoFilePath : ").append(videoFilePath);
        LogUtil.i("PSR RecordService", message.toString());
    }

    /**
     * Status codes used in this class: 1001 stop failure, 1002 started, 1003 start failure, 1004
     * audio failure. Each call builds a fresh source named RecordStatus and dispatches at normal
     * rank.
     */
    public static void sendStatus(RecordService self, int status, Object[] args) {
        final EventSource src = new EventSource("RecordStatus", null);
        RecordStatusDispatcher.dispatch(src, status, Event.Rank.NORMAL, args);
    }

    public class LocalBinder extends Binder {
    }
}
