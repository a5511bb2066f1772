/*
 * Reads the source video's width and height, scales the image to that size and feeds the same
 * picture as 60 YUV frames at 30 fps to an H.264 encoder, whose output a MediaMuxer writes as an
 * MP4 beside the source. transCoder runs convert on a new thread and reports the path, or an empty
 * string on failure. convert can also be called directly and throws IOException when it fails. Its
 * encoder loop alternates between queuing input and draining output until the encoder flags end of
 * stream or stays idle too long.
 */
package com.rallaria.srp.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns a still image into a short H.264 clip of the source video's size, to be merged before or
 * after that video. The clip is written beside the source as header_img_NAME or tail_img_NAME.
 */
public class ImageToVideoConverter {
    /**
     * Frames per second of the clip, used for the frame count, each frame's presentation time and
     * the encoder's frame-rate key.
     */
    public static final int FRAME_RATE = 30;
    public static final int DURATION_MS = 2000;
    /**
     * Wait for each dequeue call in microseconds: 10000 µs is 10 ms.
     */
    public static final long TIMEOUT_USEC = 10000;

    /** Converts on its own thread; the listener gets the clip's path, or "" when it failed. */
    public void transCoder(final String imgPath, final String srcPath, final VideoUtil.OnTransCodeListener listener,
                           final boolean header) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    result = convert(imgPath, srcPath, header);
                } catch (Exception e) {
                    LogUtil.e("PSR ImageToVideoConverter", "convert failed", e);
                }
                // Runs on the worker thread, not the main thread, and is also reached after a
                // failure, then with the empty string.
                listener.onTransResult(result);
            }
        }, "GR-ImageToVideo").start();
    }

    public String convert(String imgPath, String srcPath, boolean header) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int width;
        int height;
        try {
            retriever.setDataSource(srcPath);
            // A missing width or height makes parseInt throw, and transCoder's catch turns that
            // into an empty result.
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            retriever.release();
        }
        // Clearing the lowest bit makes both sizes even, so 4:2:0 chroma covers whole 2x2 blocks:
        // 721 becomes 720.
        width &= ~1;
        height &= ~1;
        Bitmap image = BitmapFactory.decodeFile(imgPath);
        if (image == null || width <= 0 || height <= 0) {
            throw new IOException("cannot read " + imgPath + " or the size of " + srcPath);
        }
        int[] argb = new int[width * height];
        // The image is stretched to the video size without keeping its aspect ratio, and its
        // pixels are read once into argb, which every frame reuses.
        Bitmap.createScaledBitmap(image, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
        File src = new File(srcPath);
        File out = new File(src.getParentFile(), (header ? "header_img_" : "tail_img_") + src.getName());

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // The flexible YUV format lets getInputImage hand back an Image whose planes fillYuv
        // writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // The bit rate comes from BitrateConfig for the value ConfigStore holds under key 100001,
        // with 2 as the default.
        format.setInteger(MediaFormat.KEY_BIT_RATE, BitrateConfig.getBitrate(ConfigStore.getInt(100001, 2)));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 2000 * 30 / 1000 = 60 frames, so the clip lasts exactly two seconds.
        int frames = DURATION_MS * FRAME_RATE / 1000;
        int queued = 0;
        int track = -1;
        int idle = 0;
        boolean inputDone = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // a codec that never reports the end of stream is left after 3 s without output
            while (idle < 300) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (in >= 0) {
                        // Presentation time in microseconds: frame 30 gets 30 * 1000000 / 30 =
                        // 1000000, and the end-of-stream buffer after 60 frames gets 2000000.
                        long pts = queued * 1000000L / FRAME_RATE;
                        if (queued == frames) {
                            codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            fillYuv(codec.getInputImage(in), argb, width, height);
                            // A 4:2:0 frame is a full-size luma plane plus two quarter-size chroma
                            // planes: 720 x 1280 gives 1382400 bytes.
                            codec.queueInputBuffer(in, 0, width * height * 3 / 2, pts, 0);
                            queued++;
                        }
                    }
                }
                int status = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track can only be added once the encoder reports its output format, and
                    // the muxer must be started before any sample is written.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (status >= 0) {
                    idle = 0;
                    ByteBuffer data = codec.getOutputBuffer(status);
                    // Codec-config buffers are skipped because the format given to addTrack
                    // carries them; empty buffers and data that arrive before the track exists are
                    // dropped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, data, info);
                    }
                    codec.releaseOutputBuffer(status, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (inputDone) {
                    // Counts only empty polls after all input is queued, and any output resets it,
                    // so a slow but working encoder is not cut off.
                    idle++;
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // A MediaMuxer that was never started throws on stop, so it is stopped only when a
            // track was added.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
        if (track < 0) {
            throw new IOException("the encoder gave no output");
        }
        return out.getAbsolutePath();
    }

    /** Writes the ARGB pixels as YUV 4:2:0 (BT.601) into the codec's input image. */
    public static void fillYuv(Image image, int[] argb, int width, int height) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Each sample goes through the plane's row and pixel strides with absolute puts,
                // so planar and interleaved layouts both work. Luma stays in 16 to 235: white
                // gives ((220 * 255 + 128) >> 8) + 16 = 235, and black gives 16.
                y.put(row * planes[0].getRowStride() + col * planes[0].getPixelStride(),
                        (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged. White
                // and black both give U and V of 128.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int uvRow = row / 2;
                    int uvCol = col / 2;
                    u.put(uvRow * planes[1].getRowStride() + uvCol * planes[1].getPixelStride(),
                            (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put(uvRow * planes[2].getRowStride() + uvCol * planes[2].getPixelStride(),
                            (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }
}
