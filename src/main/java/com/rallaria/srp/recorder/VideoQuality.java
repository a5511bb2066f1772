/*
 * Works out the recording video size for a quality type. The constructor takes the real display
 * size, or a size overridden in the config store. It then limits that size by what the AVC encoder
 * reports in updateSupportedSize. Next, createQuality scales the type's short-side length to the
 * screen's aspect ratio, stepping down one type at a time until the size fits. The final width and
 * height are rounded down to multiples of 4.
 */
package com.rallaria.srp.recorder;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class VideoQuality {
    public int mVideoWidth;
    public int mVideoHeight;
    public int mScreenWidth;
    public int mScreenHeight;
    public int mType;
    /**
     * Encoder size limits; they stay at Integer.MAX_VALUE, so no limit, unless updateSupportedSize
     * sets them.
     */
    public int mMinMaxSupportWidth = Integer.MAX_VALUE;
    public int mMinMaxSupportHeight = Integer.MAX_VALUE;

    public final void updateSupportedSize(int screenWidth, int screenHeight) {
        // When config 100029 is true, the codec probe is skipped, as it is on API 21 and older;
        // the limits then equal the screen size.
        boolean lock = ConfigStore.getBoolean(100029, false);
        LogUtil.i("PSR VideoQuality", "USE_SCREEN_MAX_SIZE:" + lock);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !lock) {
            MediaCodec codec = null;
            try {
                codec = MediaCodec.createEncoderByType("video/avc");
                // Config 100028, default true, chooses between testing the screen size against a
                // fixed profile and level and reading the created encoder's own maxima.
                boolean developmentLock = ConfigStore.getBoolean(100028, true);
                if (developmentLock) {
                    // AVC high profile (8), level 4.2 (8192)
                    MediaCodecInfo.CodecCapabilities cap = MediaCodecInfo.CodecCapabilities.createFromProfileLevel("video/avc",
                            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                            MediaCodecInfo.CodecProfileLevel.AVCLevel42);
                    // The limits start at the screen size and are lowered only if the format is
                    // rejected; if the capabilities are null, or an exception is thrown before the
                    // reduction, they stay at the screen size.
                    mMinMaxSupportWidth = screenWidth;
                    mMinMaxSupportHeight = screenHeight;
                    if (cap != null) {
                        MediaFormat format = MediaFormat.createVideoFormat("video/avc", screenWidth, screenHeight);
                        // The format carries this type's bit rate as its maximum and the frame
                        // rate from config 100025, default 30.
                        int maxBR = BitrateConfig.getBitrate(mType);
                        int frameRate = ConfigStore.getInt(100025, 30);
                        format.setInteger(MediaFormat.KEY_MAX_BIT_RATE, maxBR);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        boolean formatSupported = cap.isFormatSupported(format);
                        if (!formatSupported) {
                            MediaCodecInfo.VideoCapabilities videoCapabilities = cap.getVideoCapabilities();
                            // Takes the tallest height supported at the screen width, then shrinks
                            // the width by the same ratio to keep the aspect: for example,
                            // 1440x3200 with an upper height of 2560 gives 1440*2560/3200 = 1152,
                            // so the limits become 1152x2560.
                            Range<Integer> supportedHeightsForWidth = videoCapabilities.getSupportedHeightsFor(mMinMaxSupportWidth);
                            int maxHeight = supportedHeightsForWidth.getUpper();
                            int maxWidth = mMinMaxSupportWidth * maxHeight / mMinMaxSupportHeight;
                            mMinMaxSupportHeight = maxHeight;
                            mMinMaxSupportWidth = maxWidth;
                            format.setInteger(MediaFormat.KEY_WIDTH, mMinMaxSupportWidth);
                            format.setInteger(MediaFormat.KEY_HEIGHT, mMinMaxSupportHeight);
                        }
                    }
                } else {
                    // This path clamps each limit separately to the encoder's maximum width and
                    // height; a screen larger than those only adds the error logs below.
                    MediaCodecInfo.CodecCapabilities codecCapabilities = codec.getCodecInfo().getCapabilitiesForType("video/avc");
                    if (codecCapabilities != null) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                        Range<Integer> widths = videoCapabilities.getSupportedWidths();
                        Range<Integer> heights = videoCapabilities.getSupportedHeights();
                        int supportedWidth = widths.getUpper();
                        int supportedHeight = heights.getUpper();
                        if (supportedHeight < screenHeight) {
                            LogUtil.e("PSR VideoQuality", "supportedHeights : " + supportedHeight + " and current device height : " + screenHeight);
                        }
                        if (supportedWidth < screenWidth) {
                            LogUtil.e("PSR VideoQuality", "supportedWidths : " + supportedWidth + " and current device height : " + screenWidth);
                        }
                        if (mMinMaxSupportWidth > supportedWidth) {
                            mMinMaxSupportWidth = supportedWidth;
                        }
                        if (mMinMaxSupportHeight > supportedHeight) {
                            mMinMaxSupportHeight = supportedHeight;
                        }
                    }
                }
            } catch (Exception e) {
                // The failure is logged, and whatever limits were set before it are kept.
                LogUtil.e("PSR VideoQuality", "getCodecVideoCapability err: " + e);
            } finally {
                if (codec != null) {
                    codec.release();
                }
            }
        } else {
            mMinMaxSupportWidth = screenWidth;
            mMinMaxSupportHeight = screenHeight;
        }
        LogUtil.i("PSR VideoQuality", "mMinMaxSupportWidth = " + mMinMaxSupportWidth + ", mMinMaxSupportHeight = " + mMinMaxSupportHeight);
    }

    public final Point createQuality(int type) {
        final int defaultQuality;
        // Types 1, 2 and 3 default to short sides of 540, 720 and 1080; any other type, 0
        // included, uses 360 and logs an error.
        switch (type) {
            case 1:
                defaultQuality = ConfigStore.getInt(101101, 540);
                break;
            case 2:
                defaultQuality = ConfigStore.getInt(101102, 720);
                break;
            case 3:
                defaultQuality = ConfigStore.getInt(101103, 1080);
                break;
            default:
                defaultQuality = ConfigStore.getInt(101100, 360);
                LogUtil.e("PSR VideoQuality", "Unexpected VideoQuality mType!");
                break;
        }

        // minWidth and maxHeight are the screen's short and long sides, whatever its orientation.
        final int minWidth = Math.min(mScreenWidth, mScreenHeight);
        final int maxHeight = Math.max(mScreenWidth, mScreenHeight);
        final int orientation = ConfigStore.getInt(100022, 2);

        // The long side keeps the screen's aspect ratio: 1080x2400 with quality 720 gives
        // 2400*720/1080 = 1600. Orientation config 100022 equal to 1 keeps that as the height,
        // giving 720x1600; any other value, the default 2 included, swaps it to 1600x720.
        int targetHeight = maxHeight * defaultQuality / minWidth;
        int targetWidth = defaultQuality;
        if (orientation != 1) {
            targetWidth = targetHeight;
            targetHeight = defaultQuality;
        }

        Point p = new Point(targetWidth, targetHeight);
        LogUtil.i("PSR VideoQuality", "createQuality mType:" + type + ",width:" + p.x + ",height:" + p.y);
        // Config 103210, default true, also requires the size to fit within the stored screen
        // width and height, not just the encoder limits.
        boolean checkScreen = ConfigStore.getBoolean(103210, true);
        // step down to the next lower quality until the size fits the codec (and optionally the screen)
        if (p.x > mMinMaxSupportWidth || p.y > mMinMaxSupportHeight || (checkScreen && (p.x > mScreenWidth || p.y > mScreenHeight))) {
            // Each retry lowers the type by one, so type 0 with its 360 default is the last try,
            // and its size is returned even if it does not fit. For example, 1600x720 is wider
            // than a 1080-wide screen, so it drops to 1200x540 and then to 800x360.
            int decreaseType = type - 1;
            if (decreaseType < 0) {
                LogUtil.e("PSR VideoQuality", "It's supposed to be landscape, but it looks like it's portrait,  maybe there's something wrong with the video！！！");
                return p;
            }
            p = createQuality(decreaseType);
        }
        return p;
    }

    public VideoQuality(int type) {
        Point p = DisplayUtil.getRealSize(SrCommon.getAppContext());
        // Both override values must be positive to replace the real size.
        int overrideWidth = ConfigStore.getInt(101204, 0);
        int overrideHeight = ConfigStore.getInt(101205, 0);
        if (overrideWidth > 0 && overrideHeight > 0) {
            p.x = overrideWidth;
            p.y = overrideHeight;
            LogUtil.i("PSR VideoQuality", "use reset screen resolution:(" + overrideWidth + "," + overrideHeight + ")");
        }
        // updateSupportedSize reads the type's bit rate, so the type is set first.
        mType = type;
        updateSupportedSize(p.x, p.y);
        // The screen fields must be set before createQuality, which reads them.
        mScreenWidth = p.x;
        mScreenHeight = p.y;
        LogUtil.i("PSR VideoQuality", "mType:" + mType + ",ScreenWidth:" + mScreenWidth + ",ScreenHeight:" + mScreenHeight);
        p = createQuality(mType);
        // round down to a multiple of 4
        mVideoWidth = p.x >> 2 << 2;
        // The height is rounded the same way, so 538 would become 536.
        mVideoHeight = p.y >> 2 << 2;
    }

    @Override
    public String toString() {
        return "VideoQuality{" +
                "mVideoWidth=" + mVideoWidth +
                ", mVideoHeight=" + mVideoHeight +
                ", mType=" + mType +
                '}';
    }
}
