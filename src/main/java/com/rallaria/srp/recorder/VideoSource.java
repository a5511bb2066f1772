/*
 * Declares a frame source: start, stop and release control its lifecycle, readFrame fills a
 * ByteBuffer, and the getters report format, size, count, timestamp and bitrate.
 */
package com.rallaria.srp.recorder;

import java.nio.ByteBuffer;

public interface VideoSource {

    void start();

    void stop();

    int readFrame(ByteBuffer frameBuffer, int frameSizeBytes);

    int getFormat();

    int getFrameCount();

    boolean isRunning();

    int getWidth();

    int getHeight();

    void release();

    int getTimestamp();

    int getBitrate();
}
