/*
 * Records audio into an AAC track. prepare() configures a MediaCodec AAC encoder from values read
 * off the source, and start() starts the source and an AudioThread. That thread loads optional
 * background music, then repeatedly calls mixBgmLoop, which reads raw chunks, blends in background
 * PCM bytes when mixing is enabled, and hands each chunk to the base class encodeFrame and
 * drainEncoder. The running, stopRequested and paused flags and the lock inherited from Encoder
 * steer the thread loop.
 */
package com.rallaria.srp.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;
import android.text.TextUtils;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * 音频录制编码实现类。
 * <p>
 * 在 {@link AudioThread} 中从音频数据源读取数据，按需混入背景音乐后，调用基类的 {@link Encoder#encodeFrame(ByteBuffer,
 * int, long)} 进行编码。
 * </p>
 * 
 */
public class AudioEncoder extends Encoder {
    /**
     * Channel count of the loaded background track. It is static, so prepareBgm on any instance
     * overwrites it for all instances, and mixBgmLoop compares the recorder's channel count with
     * it to pick a mixing branch.
     */
    public static int bgmChannelCount = 2;

    /**
     * 背景数据
     */
    public byte[] bgmBuffer = null;

    /**
     * 背景数据长度
     */
    public int bgmBufferLength = 0;
    /**
     * 背景音乐数据当前位置
     */
    public int bgmBufferPos = 0;

    /**
     * 背景混音是否打开
     */
    public boolean bgmMixEnabled = false;

    /**
     * start() creates this only when it is null, and stop() clears it, so each start after a stop
     * runs a new thread.
     */
    public AudioThread audioThread = null;
    /**
     * Its getTimestamp() value is used as the sample rate, getWidth() as the channel count,
     * getHeight() as bits per sample, and getFrameCount() as the input size cap and the read size
     * cap.
     */
    public final VideoSource audioSource;

    /**
     * 默认构造函数。
     * 
     * @param muxer
     *            多路混合器
     * @param listener
     *            回调
     * @param audioSource
     *            音频原始数据来源。
     */
    public AudioEncoder(MediaMuxerWrapper muxer, RecordCallback listener, VideoSource audioSource) {
        super(muxer, listener);
        this.audioSource = audioSource;
    }

    @Override
    public void onRelease() {
    }

    /**
     * 创建并配置 MediaCodec
     */
    @TargetApi(16)
    @Override
    public void prepare() throws IOException {
        // Resets the base class track and stream state, so a re-prepared encoder starts with no
        // muxer track and no end-of-stream mark.
        trackIndex = -1;
        isEndOfStream = false;
        muxerStarted = false;

        // 查找 AAC 音频编码器
        MediaCodecInfo audioCodecInfo = null;
        // Finds the first encoder that lists the AAC type. The info found only decides whether to
        // continue, because the codec itself is later created by type.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;
            String[] types = codecInfo.getSupportedTypes();
            boolean fmtSupported = false;
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase("audio/mp4a-latm")) {
                    fmtSupported = true;
                    break;
                }
            }
            if (!fmtSupported)
                continue;
            audioCodecInfo = codecInfo;
            break;
        }
        // With no AAC encoder, only an error is logged and mediaCodec is not assigned; nothing is
        // thrown.
        if (audioCodecInfo == null) {
            LogUtil.e("PSR MediaAudioEncoder", "Unable to find an appropriate codec for audio/mp4a-latm");
        } else {
            // 配置音频编码器
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSource.getTimestamp(),
                            audioSource.getWidth());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // getBitrate() fills the channel mask and getFormat() fills the bit rate.
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioSource.getBitrate());
            format.setInteger(MediaFormat.KEY_BIT_RATE, audioSource.getFormat());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioSource.getWidth());
            // The input size cap is set only for AudioRecorder sources.
            if (audioSource instanceof AudioRecorder) {
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioSource.getFrameCount());
            }

            mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        }
    }

    /**
     * 实现来自 {@link Encoder} 的 {@link #onFrame(long, int, int)} 方法。
     * <p>
     * 空方法，什么都没有做。
     * </p>
     * 
     */
    @Override
    public void onFrame(long presentationTimeUs, int size, int track) {
    }

    /**
     * 判断 assets 中的文件是否存在
     * 
     * @param context
     *            context
     * @param assetName
     *            文件名
     * @return 是否存在
     */
    public static boolean assetExists(Context context, String assetName) {
        // Returns false for a null context or an empty name; otherwise it returns true only when
        // the asset opens, and the stream is closed again either way.
        if (context == null || TextUtils.isEmpty(assetName))
            return false;
        boolean exists = false;
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            exists = true;
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return exists;
    }

    /**
     * 准备背景数据
     * 
     * @param audioEncoder
     */
    public static void prepareBgm(AudioEncoder audioEncoder) {
        // BgmAudioCount is the number of BGM<n>.aac assets. A value of 0 or less stops here, and
        // every early return below leaves bgmMixEnabled false, so recording goes on without
        // background music.
        int bgmCount = ValueParser.parseOrDefault(DefaultSettings.instance.getString(
                        "BgmAudioCount"), 0);
        if (bgmCount <= 0)
            return;

        boolean soundAdded = false;
        if (!ConfigStore.getBoolean(100004, false)) {
            LogUtil.i("PSR MediaAudioEncoder", "bgm mix settings disabled");
            return;
        }

        if (SrCommon.getAppContext() == null) {
            LogUtil.i("PSR MediaAudioEncoder", "bgm mix failed, context is null");
            return;
        }

        Random random = new Random();
        // With bgmCount 3, nextInt(3) gives 0 to 2, so BGM1.aac to BGM3.aac is chosen.
        int index = random.nextInt(bgmCount) + 1;

        String bgmFile = "BGM" + index + ".aac";
        soundAdded = assetExists(SrCommon.getAppContext(), bgmFile);

        if (!soundAdded) { // 原始文件，背景声音文件不存在或读取失败
            LogUtil.i("PSR MediaAudioEncoder", "src bgm file not exists, cancel mix bgm audio.");
            return;
        }

        // 取背景音乐文件中第一条音频轨道的格式
        MediaFormat mediaFormat = null;
        // Reads the asset through a file descriptor and keeps the format of the first track whose
        // MIME starts with audio/. Any exception is printed and leaves the format null, which ends
        // the method below.
        Context context = SrCommon.getAppContext();
        if (context != null && !TextUtils.isEmpty(bgmFile)) {
            AssetManager assets = context.getAssets();
            try {
                AssetFileDescriptor afd = assets.openFd(bgmFile);
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                int audioTrack = -1;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(i);
                    if (trackFormat != null && trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                        audioTrack = i;
                        break;
                    }
                }
                if (audioTrack >= 0) {
                    mediaFormat = extractor.getTrackFormat(audioTrack);
                }
                extractor.release();
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mediaFormat == null) {
            LogUtil.i("PSR MediaAudioEncoder", "failed to get bgm audio format.");
            return;
        }
        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (channelCount == 0 || sampleRate == 0) {
            LogUtil.i("PSR MediaAudioEncoder", "failed to get bgm audio channel count or sample rate.");
            return;
        }

        // This is set before the recorder checks, so it changes even if the method returns early
        // afterwards.
        bgmChannelCount = channelCount;

        int audioSampleRate = 0;
        if (audioEncoder.audioSource != null && audioEncoder.audioSource.getTimestamp() > 0) {
            audioSampleRate = audioEncoder.audioSource.getTimestamp();
        }
        if (audioSampleRate <= 0) {
            LogUtil.i("PSR MediaAudioEncoder", "failed to get recorder sample rate " + audioSampleRate);
            return;
        }

        // Index 2 at 44100 gives BGM2-44100.pcm, while %5d pads smaller rates with a space, so
        // 8000 gives "BGM2- 8000.pcm".
        String bgmDecodeFile = String.format("BGM%d-%5d.pcm", index, audioSampleRate);
        File pcmFile = new File(SrCommon.getAppContext().getDir("VRecorder", Context.MODE_PRIVATE), bgmDecodeFile);
        // Decoding is requested only when no cached file exists. The file is checked again
        // afterwards, so a decode that produces nothing just skips mixing.
        if (!pcmFile.exists()) {
            MMCodecSdk.getInstance().AudioDecode(SrCommon.getAppContext().getAssets(), bgmFile, audioSampleRate);
        }

        InputStream is = null;
        try {
            if (pcmFile.exists()) {
                // Size in whole KiB must be over 1000 and under 10000, so only files from
                // 1,025,024 bytes up to 10,239,999 bytes are loaded.
                long bufferSize = pcmFile.length() / 1024;
                if (bufferSize > 1000L && bufferSize < 10000L) {
                    is = new FileInputStream(pcmFile);
                    // The file is read into bgmBuffer in one call, sized by available(), and
                    // mixing is enabled only after that read.
                    audioEncoder.bgmBufferLength = is.available();
                    audioEncoder.bgmBuffer = new byte[audioEncoder.bgmBufferLength];
                    is.read(audioEncoder.bgmBuffer);
                    if (is != null) {
                        soundAdded = true;
                        audioEncoder.bgmMixEnabled = soundAdded;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("PSR MediaAudioEncoder", "audio mixer error", e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
                LogUtil.e("PSR MediaAudioEncoder", "audio mixer close bgm file error.", e);
            }
        }
    }

    @Override
    public void stop() {
        // The old thread is not joined here; clearing the reference lets the next start() create a
        // new one.
        audioThread = null;
        super.stop();
    }

    /**
     * 实现来自 {@link Encoder} 的 {@link #start()} 方法。
     * <p>
     * 开启音频数据源，并且初始化 {@link #audioThread} 然后启动它。
     * </p>
     */
    @Override
    public void start() {
        super.start();
        if (audioSource != null)
            audioSource.start();
        // A second start() without stop() keeps the existing thread.
        if (audioThread == null) {
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    /**
     * 实现来自 {@link Encoder} 的 {@link #resume()} 方法。
     * <p>
     * 继续编码，并重新开启音频数据源。
     * </p>
     * 
     */
    @Override
    public void resume() {
        super.resume();
        if (audioSource != null)
            audioSource.start();
    }

    /**
     * 实现来自 {@link Encoder} 的 {@link #pause()} 方法。
     * <p>
     * 停止音频数据源。
     * </p>
     */
    @Override
    public void pause() {
        // Only the source is stopped here; the thread sees paused and blocks on lock in its run
        // loop.
        super.pause();
        if (audioSource != null)
            audioSource.stop();
    }

    /**
     * 
     * 音频录制线程：先准备背景音乐，然后循环读取音频数据源并编码，暂停时等待。
     * 
     */
    public class AudioThread extends Thread {

        public AudioThread() {
            super("GR-AudioThread");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Background music is loaded on this thread before any frame is read, so mixing is
                // either on from the first chunk or off for the whole recording.
                prepareBgm(AudioEncoder.this);
                // Without a source the thread ends at once, and the release in the finally below
                // is not reached.
                if (audioSource == null) {
                    return;
                }
                try {
                    while (running) {
                        // While paused, the thread blocks on the shared lock. An interrupt ends
                        // the loop; after waking, the thread loops back to recheck every flag.
                        synchronized (lock) {
                            if (running && !stopRequested && paused) {
                                try {
                                    lock.wait();
                                } catch (final InterruptedException e) {
                                    break;
                                }
                                continue;
                            }
                        }
                        if (running && !stopRequested && !paused) {
                            try {
                                // mixBgmLoop reads and encodes until a flag changes or the stream
                                // ends, and then the encoder is drained once more.
                                mixBgmLoop(AudioEncoder.this);
                                drainEncoder();
                            } finally {
                                if (stopRequested) {
                                    audioSource.stop();
                                }
                            }
                        }
                    }
                } finally {
                    // The source is released whenever the loop ends, whether by flag, interrupt or
                    // exception.
                    audioSource.release();
                }
            } catch (Exception e) {
                LogUtil.e("PSR MediaAudioEncoder", "AudioThread#run", e);
                e.printStackTrace();
            }
        }
    }

    public static void mixBgmLoop(AudioEncoder encoder) throws InterruptedException {
        // Each read takes at most 4096 bytes, or less when the frame count is smaller. The direct
        // buffer is allocated once per call and reused for every chunk.
        int chunkSize = Math.min(encoder.audioSource.getFrameCount(), 4096);
        final ByteBuffer buffer = ByteBuffer.allocateDirect(chunkSize);
        while (encoder.running && !encoder.stopRequested && !encoder.paused && !encoder.isEndOfStream) {
            buffer.clear();
            final int readBytes = encoder.audioSource.readFrame(buffer, chunkSize);
            if (readBytes > 0) {
                // encodeFrame sees exactly the bytes just read, starting at index 0.
                buffer.limit(readBytes);
                buffer.position(0);
                // 加背景声音
                if (encoder.bgmMixEnabled && encoder.audioSource.getWidth() != 0) {

                    // Bits per sample divided by 8; both branches need 2, which means 16-bit
                    // samples, and any other layout is encoded unmixed.
                    int mixBytes = encoder.audioSource.getHeight() / 8;

                    // With matching channel counts, each byte becomes the average of itself and
                    // the next background byte: 40 and -20 give 10. The position wraps to 0 at the
                    // end of the background data.
                    if (encoder.audioSource.getWidth() == bgmChannelCount && mixBytes == 2) {
                        for (int i = 0; i < readBytes; i++) {
                            buffer.put(i, (byte) ((buffer.get(i) + encoder.bgmBuffer[encoder.bgmBufferPos]) / 2));

                            if (++encoder.bgmBufferPos == encoder.bgmBufferLength)
                                encoder.bgmBufferPos = 0;
                        }
                    } else if (encoder.audioSource.getWidth() < bgmChannelCount && mixBytes == 2) { // 单声道
                                                                                                    // 16位
                                                                                                    // 背景音乐是双声道，但是录制的声道单声道
                        for (int i = 0; i < readBytes; i += 2) {
                            // Mono recording with stereo background uses 4 background bytes for
                            // each 2-byte recorded sample. The position wraps to 0 when fewer than
                            // 4 bytes remain, which keeps index pos+3 inside the buffer.
                            if (encoder.bgmBufferPos + 3 >= encoder.bgmBufferLength) {
                                encoder.bgmBufferPos = 0;
                            }

                            // The recorded byte counts twice and the matching byte of each
                            // background channel counts once: recorded 8 with background 4 and 0
                            // gives (16 + 4 + 0) / 4 = 5.
                            buffer.put(i, (byte) ((buffer.get(i) * 2 + encoder.bgmBuffer[encoder.bgmBufferPos] + encoder.bgmBuffer[encoder.bgmBufferPos + 2]) / 4));
                            buffer.put(
                                            i + 1,
                                            (byte) ((buffer.get(i + 1) * 2 + encoder.bgmBuffer[encoder.bgmBufferPos + 1] + encoder.bgmBuffer[encoder.bgmBufferPos + 3]) / 4));
                            encoder.bgmBufferPos += 4;
                        }
                    }
                }
                // Each chunk is stamped with the base class getPtsUs(), and the encoder output is
                // pulled after every chunk.
                encoder.encodeFrame(buffer, readBytes, encoder.getPtsUs());
                encoder.drainEncoder();
            } else {
                Thread.sleep(1); // 1ms，放弃运行权
            }
        }
    }
}
