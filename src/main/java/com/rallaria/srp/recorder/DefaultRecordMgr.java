/*
 * Runs one recording session in the capture mode picked by the isCapture* checks. prepareRecordEnv
 * is the entry point: after a disk check, it either starts in-process capture, reuses a saved
 * consent, or asks the system for screen-capture consent. That answer arrives in
 * handleActivityResult and leads to startService. Settings come from ConfigStore: quality 100001,
 * in-game audio 100008 and consent reuse 100026. In-process capture shares RecordService's static
 * recorder, state and lock. captureService and captureEncoder are non-null only while it runs, and
 * stopRecord and the render hooks test exactly that.
 */
package com.rallaria.srp.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.os.Build;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The record manager. System capture asks for the screen-capture consent and then runs
 * ScreenRecordService with the consent and the EXTRA_* settings. Texture and surface capture need
 * no consent: their encoders are driven from the game's render thread (onPostRender).
 */
public class DefaultRecordMgr extends IRecorderProtocol {
    private static final String TAG = "PSR DefaultRecordMgr";
    /**
     * Request code of the consent dialog; handleActivityResult ignores answers with any other
     * code.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1001;
    /**
     * Prefix of every extra key sent to ScreenRecordService, for example EXTRA +
     * "EXTRA_RESULT_CODE".
     */
    public static final String EXTRA = "com.rallaria.pandora.nsr.RecordService.";

    /** 1: started by startRecorder, 2: started from the floating dialog. */
    public int mode = 1;
    /** The last consent, reused while config 100026 is set. */
    public Intent consentData;
    /** Texture/surface capture: the service object that holds the callbacks, and its encoder. */
    public ScreenRecordService captureService;
    public Encoder captureEncoder;

    /**
     * The host is also the first environment (scanning, MD5, thumbnails); RecordControllerActivity
     * replaces it when the activity layer is on.
     */
    public DefaultRecordMgr(Activity activity) {
        super(activity);
        initRecordEnv(activity);
    }

    /**
     * Prefers the current activity and falls back to the host; the application context outlives
     * either one.
     */
    public Context context() {
        return (activity != null ? activity : hostActivity).getApplicationContext();
    }

    @Override
    public void prepareRecordEnv(int mode) {
        this.mode = mode;
        if (!isFreeDiskSpaceEnough()) {
            // Nothing is started when the disk check fails, and the caller gets error 1003.
            dispatchResult(1, 1003, "free disk space is less than " + minAvailableSpaceMB + "MB");
            return;
        }
        if (!isCaptureSystem()) {
            startCapture();
            return;
        }
        // With reuse on and an earlier consent kept, the dialog is skipped; the first session
        // always asks.
        if (ConfigStore.getBoolean(100026, false) && consentData != null) {
            startService(consentData);
            return;
        }
        Activity host = activity != null ? activity : hostActivity;
        MediaProjectionManager manager = (MediaProjectionManager) host.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        host.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    public void handleActivityResult(int code, int resultCode, Intent data) {
        if (code != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        // A refusal or missing data ends the attempt with error -17, and any earlier kept consent
        // is left as it was.
        if (resultCode != Activity.RESULT_OK || data == null) {
            LogUtil.e(TAG, "screen capture not allowed, resultCode:" + resultCode);
            dispatchResult(1, -17, "screen capture permission denied");
            return;
        }
        // Replaces any earlier consent with the newest grant.
        consentData = data;
        startService(data);
    }

    public int videoType() {
        // Mode 2 records a manual video, and every other mode records a moment video.
        return mode == 2 ? RecorderTypeMgr.TYPE_MANUAL : RecorderTypeMgr.TYPE_MOMENT;
    }

    /** A manual recording is written under TMP and moved out when it is finished. */
    public String videoPath() {
        int type = videoType();
        // Moment videos are written straight to their final path.
        return type == RecorderTypeMgr.TYPE_MANUAL ? PathUtil.createVideoFilePathTmp(type) : PathUtil.createVideoFilePath(type, false);
    }

    public void startService(Intent consent) {
        Context context = context();
        // Quality level 2 is used when config 100001 is unset.
        int quality = ConfigStore.getInt(100001, 2);
        VideoQuality videoQuality = new VideoQuality(quality);
        String path = videoPath();
        // outputDir is given the file path itself, not a directory.
        outputDir = path;
        boolean inGameAudio = ConfigStore.getBoolean(100008, false);
        // Copying the consent intent keeps its extras, which carry the grant, and the settings
        // below are added on top.
        Intent intent = new Intent(consent);
        intent.setClass(context, ScreenRecordService.class);
        // RESULT_OK marks a start for the service; stopRecord sends RESULT_CANCELED on the same
        // extra to end a session.
        intent.putExtra(EXTRA + "EXTRA_RESULT_CODE", Activity.RESULT_OK);
        intent.putExtra(EXTRA + "EXTRA_VIDEO_FILE_PATH", path);
        intent.putExtra(EXTRA + "EXTRA_VIDEO_BIT_RATE", BitrateConfig.getBitrate(quality));
        intent.putExtra(EXTRA + "EXTRA_VIDEO_FORMAT_WIDTH", videoQuality.mVideoWidth);
        intent.putExtra(EXTRA + "EXTRA_VIDEO_FORMAT_HEIGHT", videoQuality.mVideoHeight);
        // In-game audio sets both source and engine to 2; otherwise both are 1.
        intent.putExtra(EXTRA + "EXTRA_AUDIO_SOURCE", inGameAudio ? 2 : 1);
        intent.putExtra(EXTRA + "EXTRA_AUDIO_ENGINE_TYPE", inGameAudio ? 2 : 1);
        intent.putExtra(EXTRA + "EXTRA_VIDEO_TYPE", videoType());
        LogUtil.i(TAG, "start ScreenRecordService " + videoQuality + " path:" + path);
        // From API 26, a service started from the background must be started as a foreground
        // service, and it then has to call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Texture or surface capture: the encoder records what onPostRender hands it. */
    public void startCapture() {
        VideoQuality videoQuality = new VideoQuality(ConfigStore.getInt(100001, 2));
        int bitrate = BitrateConfig.getBitrate(videoQuality.mType);
        String path = videoPath();
        outputDir = path;
        // Held for the whole setup, so pause, resume and releaseCapture, which take the same lock,
        // never see a half-built session.
        synchronized (RecordService.lock) {
            try {
                // A ScreenRecordService object built directly, not started as a service, to supply
                // the callbacks, timer and cleanup.
                captureService = new ScreenRecordService(context());
                captureService.videoType = videoType();
                MediaMuxerWrapper muxer = new MediaMuxerWrapper(path, captureService.recorderCallback);
                // Published before the encoders start, so the check after startEncoders can tell
                // whether it was cleared meanwhile.
                RecordService.recorder = muxer;
                // Both encoders take width, height and bitrate from the same quality. The texture
                // encoder later gets its texture from setCaptureTexture.
                if (isCaptureTexture()) {
                    captureEncoder = new MediaRenderTextureEncoder(muxer, captureService.encoderCallback,
                            videoQuality.mVideoWidth, videoQuality.mVideoHeight, bitrate);
                } else {
                    captureEncoder = new MediaSurfaceEncoder(muxer, captureService.encoderCallback,
                            videoQuality.mVideoWidth, videoQuality.mVideoHeight, bitrate);
                }
                captureEncoder.start("GR-CaptureEncoder");
                muxer.startEncoders();
                if (RecordService.recorder != muxer) {
                    // the encoder failed to start; its callback has reported it and released all
                    return;
                }
                muxer.resetEncoders();
                // elapsed seconds, read by the muxer against the minimum duration
                RecordService.state = 0;
                final ScreenRecordService service = captureService;
                // Counts seconds on the timer's own thread, with the first tick after one second.
                // It cancels itself once state reaches interval / 1000; for example, an interval
                // of 30000 stops at 30.
                service.timer = new Timer();
                service.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (++RecordService.state >= service.interval / 1000) {
                            cancel();
                        }
                    }
                }, 1000, 1000);
            } catch (Exception e) {
                LogUtil.e(TAG, "start capture failed", e);
                releaseCapture();
                // Any setup failure releases what was built and reports error 1003 with the
                // exception's message, or "null" when it has none.
                dispatchResult(1, 1003, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Uses the same lock as startCapture, so it waits for a setup in progress. With nothing
     * running, it only clears the two fields.
     */
    public void releaseCapture() {
        synchronized (RecordService.lock) {
            if (captureService != null) {
                captureService.releaseResources();
            }
            captureService = null;
            // Once the encoder field is null, onPostRender, clearAllOnPostRender and
            // setCaptureTexture stop reaching the encoder.
            captureEncoder = null;
        }
    }

    @Override
    public void stopRecord(int stopType) {
        LogUtil.i(TAG, "stopRecord stopType:" + stopType);
        // In-process capture ends by release alone, and the service path below is skipped.
        if (captureService != null) {
            releaseCapture();
            return;
        }
        Context context = context();
        if (RecordService.recorder != null) {
            // A start request during a session makes the service release it; the muxer then
            // reports the finished file.
            Intent intent = new Intent(context, ScreenRecordService.class);
            intent.putExtra(EXTRA + "EXTRA_RESULT_CODE", Activity.RESULT_CANCELED);
            context.startService(intent);
        }
        // Runs whether or not a recorder was live, so a service left without a session is stopped
        // too.
        context.stopService(new Intent(context, ScreenRecordService.class));
    }

    @Override
    public void stopServiceIfNeed() {
        // Stops the side that the current capture mode uses, but unlike stopRecord it sends no
        // cancel request first.
        if (isCaptureSystem()) {
            Context context = context();
            context.stopService(new Intent(context, ScreenRecordService.class));
        } else {
            releaseCapture();
        }
    }

    @Override
    public void pauseRecord() {
        // Acts on whichever session set RecordService.recorder and does nothing without one.
        synchronized (RecordService.lock) {
            if (RecordService.recorder != null) {
                RecordService.recorder.pause();
            }
        }
    }

    @Override
    public void resumeRecord() {
        synchronized (RecordService.lock) {
            if (RecordService.recorder != null) {
                RecordService.recorder.resume();
            }
        }
    }

    @Override
    public void clearAllOnPostRender() {
        // Read once into a local, so a releaseCapture that nulls the field between the check and
        // the call cannot cause a null dereference.
        Encoder encoder = captureEncoder;
        if (encoder != null) {
            encoder.clearFrames();
        }
    }

    @Override
    public void onPostRender() {
        Encoder encoder = captureEncoder;
        if (encoder != null) {
            // Does nothing when no in-process capture is running.
            encoder.drawFrame();
        }
    }

    /** Keeps the game's current EGL context so the capture context can share its textures. */
    @Override
    public void setShareRenderContext() {
        // Must run on the thread whose EGL context is current, or eglGetCurrentContext returns
        // EGL_NO_CONTEXT; the result is stored under config 102201.
        ConfigStore.values.put(102201, EGL14.eglGetCurrentContext());
    }

    @Override
    public void setCaptureTexture(long id, int videoWidth, int videoHeight) {
        Encoder encoder = captureEncoder;
        if (encoder != null) {
            // Before startCapture or after release there is no encoder, so the texture id and size
            // are dropped.
            encoder.changeCaptureTexture(id, videoWidth, videoHeight);
        }
    }
}
