/*
 * Records the screen through MediaProjection as a RecordService. handleStartIntent holds the
 * shared lock while it reads capture settings from intent extras and replaces any previous
 * projection. It then builds a muxer, a screen encoder and, when possible, an audio encoder,
 * starts them, and schedules a one-second timer that counts elapsed seconds. If setup never sets
 * recording, the listener gets event 1 with code 1003 and resources are released. A projection
 * callback reports event 2 with code 1006 when the projection stops more than 500 ms after it
 * started. pauseEncoding and onRecordStarted pause and resume the muxer under the same lock.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.recorder.AudioEncoder;
import com.rallaria.srp.recorder.AudioRecorder;
import com.rallaria.srp.recorder.ConfigStore;
import com.rallaria.srp.recorder.DefaultSettings;
import com.rallaria.srp.recorder.InternalAudioRecorder;
import com.rallaria.srp.recorder.MediaMuxerWrapper;
import com.rallaria.srp.recorder.RecordService;
import com.rallaria.srp.recorder.MediaScreenEncoder;
import com.rallaria.srp.recorder.SrCommon;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ScreenRecordService extends RecordService {
    /*用于屏幕录制*/
    public MediaProjection mediaProjection;
    public MediaProjectionManager projectionManager;
    /**
     * Held as Object and cast to MediaProjection.Callback at each use; null means no callback is
     * registered on the current projection.
     */
    public Object projectionCallback;
    /**
     * Wall-clock time taken right after the projection is obtained; onStop subtracts it to ignore
     * stops in the first 500 ms.
     */
    public long startTimeMillis = 0;

    /**
     * With this constructor projectionManager stays null until onCreate assigns it.
     */
    public ScreenRecordService() {
    }

    public ScreenRecordService(Context context) {
        super(context);
        LogUtil.v("PSR ScreenRecordService", "ScreenRecordService start");
        projectionManager = (MediaProjectionManager) context.getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onFrame(long frameTime, int cpuCostMs, int selfCostMs) {
    }

    @Override
    public void onAudioRecordFail() {
    }

    @Override
    public void handleStartIntent(Intent intent) {
        // The lock serialises session setup with pause, resume and release, which all read and
        // reset recorder, encoder and timer.
        synchronized (lock) {
            // Android 14及以上版本必须在调用 getMediaProjection() 前启动前台服务
            if (SrCommon.getTargetSdkVersion() > 28 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                showForegroundNotification();
            }
            // Stays empty unless an exception is caught, and is passed as extraInfo with code 1003
            // in the finally block.
            String exceptionMsg = "";
            // A start request that arrives while a muxer already exists does not start a second
            // session; it releases the current one instead.
            if (recorder == null) {
                // The same intent serves as the projection result data below, together with this
                // result code, which defaults to 0.
                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", 0);
                String videoSavePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int videoWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int videoHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                // Both audio extras default to 1, so the wwise recorder is chosen only when each
                // is explicitly 2.
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1); // 2 -> wwise audio engine.
                videoType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1); // -1 -> 不设类型，其他的看RecorderTypeMgr
                logRecordParams(videoBitRate, videoWidth, videoHeight, videoSavePath);

                try {
                    // 关闭之前的 projection
                    if (mediaProjection != null) {
                        if (projectionCallback != null) {
                            mediaProjection.unregisterCallback((MediaProjection.Callback) projectionCallback);
                            projectionCallback = null;
                        }
                        mediaProjection.stop();
                        mediaProjection = null;
                        LogUtil.i("PSR ScreenRecordService", "mProjection is closed!");
                    }
                    mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
                    startTimeMillis = System.currentTimeMillis();
                    // A null projection leaves recording false, so the finally block reports code
                    // 1003 with an empty message.
                    if (mediaProjection != null) {
                        if (projectionCallback == null) {
                            projectionCallback = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                    long timeStop = System.currentTimeMillis();
                                    long recordCost = timeStop - startTimeMillis;
                                    // For example, a stop 300 ms after start sends nothing, while
                                    // a stop after 2000 ms sends event 2 with code 1006.
                                    if (recordListener != null && recordCost > 500) {
                                        // 忽略刚启动就被停止的情况
                                        recordListener.onRecordEvent(2, 1006, "interrupted by other recorder");
                                    }
                                }
                            };
                            // A null handler delivers the callback on the calling thread's looper.
                            mediaProjection.registerCallback((MediaProjection.Callback) projectionCallback, null);
                        }

                        Context context = SrCommon.getAppContext();
                        // The density comes from the application context's display metrics; width,
                        // height and bit rate come from extras that default to 0.
                        int dpi = context.getResources().getDisplayMetrics().densityDpi;
                        LogUtil.v("PSR ScreenRecordService", "startRecording:");
                        recorder = new MediaMuxerWrapper(videoSavePath, recorderCallback);
                        encoder = new MediaScreenEncoder(recorder, encoderCallback, mediaProjection, videoWidth, videoHeight, dpi, videoBitRate);
                        encoder.start("GR-ScreenEncoder");

                        AudioRecorder audioRecorder = null;
                        if (DefaultSettings.instance.isGameInnerMusicSupported()
                                && audioSource == 2
                                && audioEngineType == 2) {
                            audioRecorder = new AudioRecorder();
                            LogUtil.i("PSR ScreenRecordService", "use wwise audio recorder");
                        }

                        // Config key 100027, true by default, enables the internal recorder, but
                        // only when no wwise recorder was chosen.
                        if (ConfigStore.getBoolean(100027, true) && audioRecorder == null) {
                            audioRecorder = new InternalAudioRecorder();
                        }
                        // An audio encoder is created only for a recorder that reports running.
                        // Otherwise any recorder is stopped and released, and the callback sink is
                        // told to skip the audio track.
                        if (audioRecorder != null && audioRecorder.isRunning()) {
                            AudioEncoder audioEncoder = new AudioEncoder(recorder, encoderCallback, audioRecorder);
                            audioEncoder.start("GR-AudioEncoder");
                        } else {
                            // release audio recorder.
                            if (audioRecorder != null) {
                                audioRecorder.stop();
                                audioRecorder.release();
                            }
                            ((RecordService.RecordCallbackSink) encoderCallback).skipAudioTrack();
                        }
                        recorder.startEncoders();
                        recorder.resetEncoders();
                        // Resets the static second counter. The timer first fires after 1 s, then
                        // every second, and cancels itself once the counter reaches interval /
                        // 1000; with an interval of 30000 it stops on the 30th tick.
                        state = 0;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The local state holds the incremented value of the static
                                // counter, and that value is compared with the limit.
                                int state = ++RecordService.state;
                                if (state >= ScreenRecordService.this.interval / 1000) {
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                        }, 1000, 1000);
                        // Set only after every setup step returns, so any exception thrown earlier
                        // leaves it false for the finally block.
                        recording = true;
                    }
                } catch (IOException e) {
                    exceptionMsg = e.getMessage();
                    LogUtil.e("PSR ScreenRecordService", "startScreenRecord:", e);
                } catch (Exception e) {
                    exceptionMsg = e.getMessage();
                    LogUtil.e("PSR ScreenRecordService", "mMediaProjection stop fail:" + e.getMessage());
                } catch (Throwable throwable) {
                    exceptionMsg = throwable.getMessage();
                } finally {
                    if (!recording) {
                        if (recordListener != null) {
                            recordListener.onRecordEvent(1, 1003, exceptionMsg);
                        }
                        releaseResources();
                    }
                }
            } else {
                // 已有录制时直接释放
                releaseResources();
            }
        }
    }

    @Override
    public void stopEncoding() {
    }

    /**
     * Does nothing when no session exists, because recorder is null then.
     */
    @Override
    public void pauseEncoding() {
        synchronized (lock) {
            if (recorder != null)
                recorder.pause();
        }
    }

    @Override
    public void onRecordStarted() {
        synchronized (lock) {
            if (recorder != null)
                recorder.resume();
        }
    }

    /**
     * Unregisters the callback but keeps the projection reference; the next handleStartIntent
     * stops that projection before requesting a new one. The encoder reference is dropped without
     * any call on it.
     */
    @Override
    public void releaseResources() {
        synchronized (lock) {
            if (mediaProjection != null) {
                if (projectionCallback != null) {
                    mediaProjection.unregisterCallback((MediaProjection.Callback) projectionCallback);
                    projectionCallback = null;
                }
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            if (encoder != null) {
                encoder = null;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Needed when the system creates the service through the no-argument constructor, which does
     * not set projectionManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }
}
