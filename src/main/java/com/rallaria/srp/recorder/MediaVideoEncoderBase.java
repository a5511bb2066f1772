/*
 * Builds and drives a video encoder that takes its frames from an input surface.
 * prepareInputSurface resets the per-session flags and picks an encoder whose capabilities list a
 * supported color format. It then builds a MediaFormat from the final size and bitrate fields and
 * a configurable frame rate, and tunes quality, level and profile where allowed. Finally it
 * configures a new codec and returns that codec's input surface. countFrame and signalEndOfStream
 * act on the mediaCodec that prepareInputSurface creates. countFrame requests a key frame every
 * syncFrameInterval calls, and prepareInputSurface recomputes that interval from the frame rate.
 */
package com.rallaria.srp.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaVideoEncoderBase extends Encoder {

    private static final String TAG = "PSR MediaVideoEncoderBase";
    /**
     * Color formats a codec must advertise to be chosen; with only the surface format listed,
     * selection amounts to requiring surface input.
     */
    public static int[] supportedColorFormats = {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    public final int width;
    public final int height;
    public final int bitrate;
    /**
     * Holds 45 until prepareInputSurface sets it to 1.5 times the frame rate; frameCounter counts
     * calls since the last requested key frame.
     */
    public int syncFrameInterval;
    public int frameCounter;

    public MediaVideoEncoderBase(final MediaMuxerWrapper muxer, final RecordCallback callback, final int width, final int height, final int bitrate) {
        super(muxer, callback);

        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        syncFrameInterval = 45;
        frameCounter = 0;
    }

    @Override
    public void signalEndOfStream() {
        // signalEndOfInputStream is only avairable for video encoding with surface
        // and equivalent sending a empty buffer with BUFFER_FLAG_END_OF_STREAM flag.
        mediaCodec.signalEndOfInputStream();
        // The flag is set only after the codec call returns, so an exception there leaves isEndOfStream
        // false.
        isEndOfStream = true;
    }

    @Override
    public void countFrame(final boolean byForce) {
        // A forced count only restarts the cycle and does not ask the codec for anything.
        if (byForce) {
            frameCounter = 0;
        } else {
            // The post-increment compares the old value: with an interval of 45 and the counter at
            // 0, calls 1 to 45 see 0 to 44, and call 46 sees 45, requests a sync frame and resets.
            if (frameCounter++ >= syncFrameInterval) {
                frameCounter = 0;
                final Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mediaCodec.setParameters(params);
            }
        }
    }

    /**
     * Returns the first encoder for the MIME type that accepts one of the supported color formats.
     */
    private static MediaCodecInfo selectVideoCodec(final String mimeType) {
        final int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            final MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            final String[] supportedTypes = info.getSupportedTypes();
            for (String type : supportedTypes) {
                if (type.equalsIgnoreCase(mimeType)) {
                    // selectColorFormat returns 0 when no listed format matches, so only codecs
                    // with a match are returned.
                    if (selectColorFormat(info, mimeType) > 0) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    private static int selectColorFormat(final MediaCodecInfo info, final String mimeType) {
        final MediaCodecInfo.CodecCapabilities capabilities;
        try {
            // The priority is raised only around the capability query; the finally block leaves
            // the thread at NORM_PRIORITY whatever it had before, even if the query throws.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            capabilities = info.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        int colorFormat = 0;
        // The first match in the codec's own ordering wins, not the first entry of
        // supportedColorFormats.
        for (int candidate : capabilities.colorFormats) {
            if (isSupportedColorFormat(candidate)) {
                colorFormat = candidate;
                break;
            }
        }
        if (colorFormat == 0) {
            LogUtil.e(TAG, "couldn't find a good color format for " + info.getName() + " / " + mimeType);
        }
        return colorFormat;
    }

    private static boolean isSupportedColorFormat(final int colorFormat) {
        for (int supported : supportedColorFormats) {
            if (supported == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /**
     * Configures the encoder for the given MIME type and returns its input surface.
     */
    @TargetApi(18)
    public Surface prepareInputSurface(final String mimeType, final int frameRate) throws IOException {
        // Clears the session flags so that a reused encoder starts with no muxer track and no end
        // of stream.
        trackIndex = -1;
        isEndOfStream = false;
        muxerStarted = false;
        final MediaCodecInfo codecInfo = selectVideoCodec(mimeType);
        if (codecInfo == null) {
            // Reports a missing encoder as IllegalArgumentException, not the declared IOException.
            throw new IllegalArgumentException("Unable to find an appropriate codec for " + mimeType);
        }

        // Config key 100025 overrides the caller's frame rate; the argument is only the default.
        int thisFrameRate = ConfigStore.getInt(100025, frameRate);

        // The key-frame request period is about 1.5 seconds of frames, so 30 fps gives 45 and 60
        // fps gives 90. The codec's own interval, set below, is 1 second.
        syncFrameInterval = (int) (1.5f * thisFrameRate);

        final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger("max-bitrate", bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, thisFrameRate);
        // KEY_MAX_FPS_TO_ENCODER exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, thisFrameRate);
        }
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // VBR is requested even when the codec's support for it is not checked, as on devices
        // below API 28 or with config 100024 off.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        mediaCodec = MediaCodec.createEncoderByType(mimeType);

        // getQualityRange and the quality key need API 28; config 100024 can switch this tuning
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ConfigStore.getBoolean(100024, true)) {
            MediaCodecInfo usedCodecInfo = mediaCodec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities codecCapabilities = usedCodecInfo.getCapabilitiesForType(mimeType);
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
            if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                // 最高质量的可编码设置
                Range<Integer> range = encoderCapabilities.getQualityRange();
                format.setInteger(MediaFormat.KEY_QUALITY, range.getUpper());
            }
            boolean isSupportCap = ConfigStore.getBoolean(100028, true);
            for (MediaCodecInfo.CodecProfileLevel p : codecCapabilities.profileLevels) {
                // Only the first High profile entry is used; the loop breaks after it.
                if (p.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    // cap the level when configured to
                    int level = isSupportCap && p.level > MediaCodecInfo.CodecProfileLevel.AVCLevel42
                            ? MediaCodecInfo.CodecProfileLevel.AVCLevel42 : p.level;
                    // The AVC level constants grow with the level, so the comparison works: with
                    // capping on, an entry at AVCLevel51 is set to AVCLevel42, while one at
                    // AVCLevel41 keeps AVCLevel41.
                    format.setInteger(MediaFormat.KEY_LEVEL, level);
                    // Config 101300 decides whether the profile is also set, falling back to the
                    // IsSupportMediaKeyProfile setting; when it is off, only the level is applied.
                    boolean isSupportMediaKeyProfile =
                        ConfigStore.getBoolean(101300,
                            DefaultSettings.instance.getBoolean("IsSupportMediaKeyProfile", true));
                    if (isSupportMediaKeyProfile) {
                        format.setInteger(MediaFormat.KEY_PROFILE, p.profile);
                    }
                    break;
                }
            }
        }

        LogUtil.i(TAG, "format: " + format);
        // createInputSurface is only valid after configure and before start, so the codec is
        // returned configured but not started.
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return mediaCodec.createInputSurface();    // API >= 18
    }
}
