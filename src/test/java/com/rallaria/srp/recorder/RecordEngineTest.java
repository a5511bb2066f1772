/*
 * Drives the recorder's encoders directly against Robolectric's shadow codecs, with a
 * RecordService subclass as the callback target, and checks what reaches the service: statuses
 * through RecordStatusDispatcher, listener events as "id,code,info" strings, and release counts.
 * setUp sets the static hooks that every test shares: the activity, the app context, the config,
 * the dispatcher table and the listener. tearDown clears the listener and the shadow codec
 * registry so one test's encoders do not leak into the next. Several tests run encoder threads for
 * real, so they poll with waitUntil and drain the main looper with idleMain before asserting on
 * anything posted there.
 */
package com.rallaria.srp.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The encoder engine under the record service: outcomes reaching the service, the audio track's
 * pause and resume, an audio track that cannot be encoded, and the screen capture's GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.rallaria.pandora.srp.sdk"})
public class RecordEngineTest {
    // Filled from encoder threads as well as the test thread, hence the copy-on-write list; each
    // entry is id, code and info joined by commas.
    private final List<String> events = new CopyOnWriteArrayList<>();
    // The what of each status the dispatcher delivers, in arrival order.
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private TestService service;
    private File dir;

    /** The record service without a projection: it counts the releases it is asked for. */
    public static class TestService extends RecordService {
        /**
         * Incremented under RecordService.lock and volatile, so the test thread reads a count that
         * an encoder thread wrote.
         */
        public volatile int released;

        /**
         * The empty overrides keep the frame, start, pause and stop callbacks away from any
         * projection or UI; the tests only observe statuses, events and releases.
         */
        @Override
        public void onFrame(long presentationTimeUs, int length, int encoderType) {
        }

        @Override
        public void onRecordStarted() {
        }

        @Override
        public void onAudioRecordFail() {
        }

        @Override
        public void pauseEncoding() {
        }

        /**
         * Replaces the real teardown with a counter, so a test can assert how many times an
         * encoder failure asked the service to release.
         */
        @Override
        public void releaseResources() {
            synchronized (lock) {
                released++;
            }
        }

        @Override
        public void stopEncoding() {
        }

        @Override
        public void handleStartIntent(Intent intent) {
        }
    }

    /** 16-bit stereo PCM at 44100 Hz, one 4096-byte read every 10 ms while started. */
    public static class PcmSource implements VideoSource {
        /**
         * Read by the tests from another thread, so volatile; starts and stops show the muxer's
         * pause and resume reaching the source.
         */
        public volatile int starts;
        public volatile int stops;
        public volatile int reads;
        public volatile boolean started;

        public void start() {
            starts++;
            started = true;
        }

        public void stop() {
            stops++;
            started = false;
        }

        /**
         * Sleeps first to pace reads at about one per 10 ms, and an interrupt or a stopped source
         * yields 0 bytes. Otherwise it fills the first size bytes with the index cast to a byte
         * using absolute puts, which leave the buffer's position unchanged, and reports size bytes
         * read.
         */
        public int readFrame(ByteBuffer buffer, int size) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return 0;
            }
            if (!started) {
                return 0;
            }
            reads++;
            for (int i = 0; i < size; i++) {
                buffer.put(i, (byte) i);
            }
            return size;
        }

        public int getFormat() {
            return 128000;
        }

        public int getFrameCount() {
            return 4096;
        }

        public boolean isRunning() {
            return true;
        }

        public int getWidth() {
            return 2;
        }

        public int getHeight() {
            return 16;
        }

        public void release() {
        }

        public int getTimestamp() {
            return 44100;
        }

        public int getBitrate() {
            return 12;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh activity, and its context goes into the recorder's static fields.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SrCommon.activity = activity;
        DisplayUtil.appContext = activity.getApplicationContext();
        // Static config and dispatcher subscriptions outlive a test, so they are cleared before
        // the new subscription to statuses 1000 to 1004 is added.
        ConfigStore.values.clear();
        RecordStatusDispatcher.dispatcher.table.clear();
        RecordStatusDispatcher.subscribe(event -> statuses.add(event.what), "RecordStatus",
                1000, 1001, 1002, 1003, 1004);
        RecordService.recordListener = (id, code, info) -> events.add(id + "," + code + "," + info);
        service = new TestService();
        // Set to 2000; the too-short event asserted later carries the same figure.
        service.interval = 2000;
        // Output files go under the activity's files directory in TMP; mkdirs does nothing when
        // the folder already exists.
        dir = new File(activity.getFilesDir(), "TMP");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        RecordService.recordListener = null;
        // Clearing the registered codecs means a test that registers none, such as the
        // missing-audio-encoder one, finds no encoder at all.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void aGameSurfaceBlitWithoutAContextFailsTheStart() throws Exception {
        // The game surface blit finds no current EGL context on this thread: 1003, release, event.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(dir, "s.mp4").getPath(), service.recorderCallback);
        // No codec is registered here; the surface encoder is built only so drawFrame can run on a
        // SurfaceCapture that holds a bare Surface.
        MediaSurfaceEncoder encoder = new MediaSurfaceEncoder(muxer, service.encoderCallback, 640, 360, 30);
        encoder.dataThread = new SurfaceCapture(640, 360, null, service.encoderCallback);
        encoder.dataThread.thread.surface = new Surface();
        encoder.drawFrame();
        // Drained before the asserts so that anything the failure path posted to the main looper
        // has been delivered.
        idleMain();
        assertEquals(List.of(1003), statuses);
        assertEquals(1, service.released);
        assertEquals(List.of("1,1003,"), events);
    }

    @Test
    public void pausedAudioLeavesItsPausedTimeOutAndResumesItsSource() throws Exception {
        // The shadow codec copies each input buffer to output, so encoded bytes reach the muxer
        // and the file gets content.
        addEncoder("audio/mp4a-latm", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), null);
        File tmp = new File(dir, "a.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(tmp.getPath(), service.recorderCallback);
        PcmSource source = new PcmSource();
        AudioEncoder audio = new AudioEncoder(muxer, service.encoderCallback, source);
        audio.start("GR-AudioEncoder");
        // The encoder thread is started first, then the muxer's startEncoders and resetEncoders;
        // the wait needs the muxer started and more than five reads, so data is flowing before the
        // pause.
        muxer.startEncoders();
        muxer.resetEncoders();
        waitUntil(() -> muxer.muxerStarted && source.reads > 5);

        // One stop on the source proves the pause reached it; the pts is sampled so the
        // half-second pause can be measured against it.
        muxer.pause();
        assertEquals(1, source.stops);
        long before = audio.getPtsUs();
        Thread.sleep(500);
        int readsWhilePaused = source.reads;
        muxer.resume();
        // After 500 ms paused, the presentation time must have moved less than 250000 us, so at
        // least half of the pause went uncounted; the resume also restarted the source, making
        // starts 2.
        assertTrue("paused time counted", audio.getPtsUs() - before < 250_000);
        assertEquals(2, source.starts);
        // Reads must climb past the count taken while paused, showing the source is live again.
        waitUntil(() -> source.reads > readsWhilePaused + 5);

        // With state 5 the release ends in event 1000, whose JSON carries type -1 and the file
        // path; the expected string escapes every slash as \/ to match the JSON text.
        RecordService.state = 5;
        muxer.release();
        waitUntil(() -> events.size() == 1);
        assertEquals("2,1000,{\"type\":-1,\"dest\":\"" + tmp.getPath().replace("/", "\\/") + "\"}", events.get(0));
        // A non-empty file shows the muxer wrote samples before the stop.
        assertTrue(tmp.length() > 0);
    }

    @Test
    public void aStopBeforeBothTracksReachedTheMuxerEndsAsTooShort() throws Exception {
        addEncoder("audio/mp4a-latm", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), null);
        // Three rounds under the same codec registration check that each early release gives
        // exactly one event; the final sleep and the count of 3 catch a late duplicate.
        RecordService.state = 0;
        for (int round = 1; round <= 3; round++) {
            MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(dir, round + ".mp4").getPath(), service.recorderCallback);
            // Built only to give the muxer a video track; it is never started, so the muxer is
            // left waiting for it.
            new MediaSurfaceEncoder(muxer, service.encoderCallback, 640, 360, 30);
            AudioEncoder audio = new AudioEncoder(muxer, service.encoderCallback, new PcmSource());
            audio.start("GR-AudioEncoder");
            // Both start overloads are called, and startedCount must then reach exactly 1, the
            // audio track alone.
            audio.start();
            // The audio track waits for a video track that has not come yet.
            waitUntil(() -> muxer.startedCount == 1);
            muxer.release();
            int count = round;
            // Waiting for mediaCodec to go null as well as for the event makes sure the audio
            // codec is released before the next round.
            waitUntil(() -> events.size() == count && audio.mediaCodec == null);
            assertEquals("2,-18,duration less than 2000ms", events.get(round - 1));
            // The wrapper drops its muxer too.
            assertEquals(null, muxer.muxer);
        }
        Thread.sleep(100);
        assertEquals(3, events.size());
    }

    @Test
    public void audioWithoutAnEncoderIsReportedAndTheVideoTrackStartsTheMuxerAlone() throws Exception {
        // No addEncoder call here, so audio/mp4a-latm has no codec: status 1004 arrives and no
        // listener event is sent.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(dir, "v.mp4").getPath(), service.recorderCallback);
        new MediaSurfaceEncoder(muxer, service.encoderCallback, 640, 360, 30);
        AudioEncoder audio = new AudioEncoder(muxer, service.encoderCallback, new PcmSource());
        audio.start("GR-AudioEncoder");
        idleMain();
        assertEquals(List.of(1004), statuses);
        assertTrue(events.isEmpty());
        // With the audio track out, startMuxer on the video side returns true instead of leaving
        // the video track waiting for audio.
        assertTrue("video waits for a track that never comes", muxer.startMuxer());
        // Both encoders are released by hand, since no release goes through the muxer here.
        audio.release();
        muxer.videoEncoder.release();
    }

    @Test
    public void screenCaptureStartsThroughItsGlThreadAndEndsIt() throws Exception {
        // The registered H.264 encoder advertises COLOR_FormatSurface among its color formats.
        addEncoder("video/avc", MediaFormat.createVideoFormat("video/avc", 640, 360),
                new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        // Config key 100024 is set to false before the encoder is built, and the test then expects
        // useProjection to be true.
        ConfigStore.putBoolean(100024, false);
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(dir, "c.mp4").getPath(), service.recorderCallback);
        // No projection here, so the virtual display fails after the GL setup has succeeded.
        MediaScreenEncoder encoder = new MediaScreenEncoder(muxer, service.encoderCallback, null, 640, 360, 320, 2_000_000);
        assertTrue(encoder.useProjection);
        // The record service starts its encoders while it holds its lock.
        Thread starter = new Thread(() -> {
            // If start waited on anything that needs this lock, join(5000) would return with the
            // thread still alive.
            synchronized (RecordService.lock) {
                encoder.start();
            }
        });
        starter.start();
        starter.join(5000);
        assertFalse("the start waits forever", starter.isAlive());
        waitUntil(() -> events.size() == 2);
        idleMain();
        // Sorted because 1002 and 1003 come from different threads and their order is not fixed.
        assertEquals(List.of(1002, 1003), statuses.stream().sorted().collect(Collectors.toList()));
        assertEquals(1, service.released);
        assertTrue(events.contains("1,1003,"));
        // The shared surface stays set after the failure until release ends the GL thread, which
        // the join and the null check below confirm.
        assertTrue(ScreenDataCapture.sharedSurface != null);

        encoder.release();
        encoder.screenReader.dataThread.join(5000);
        assertFalse(encoder.screenReader.dataThread.isAlive());
        assertEquals(null, ScreenDataCapture.sharedSurface);
    }

    @Test
    public void renderTextureCaptureSetsUpItsGlThreadAndFinishesTheFileAfterReleasingTheCodec() throws Exception {
        addEncoder("video/avc", MediaFormat.createVideoFormat("video/avc", 640, 360),
                new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        ConfigStore.putBoolean(100024, false);
        File tmp = new File(dir, "t.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(tmp.getPath(), service.recorderCallback);
        MediaRenderTextureEncoder encoder = new MediaRenderTextureEncoder(muxer, service.encoderCallback, 640, 360, 2_000_000);
        encoder.start("GR-RenderTextureEncoder");
        muxer.startEncoders();
        muxer.resetEncoders();
        // The first event is 1002 with some info, and it must have arrived together with a started
        // muxer.
        waitUntil(() -> events.size() == 1 && muxer.muxerStarted);
        assertTrue(events.get(0), events.get(0).startsWith("1,1002,"));

        // A pause keeps the codec for the resume.
        muxer.pause();
        Thread.sleep(300);
        muxer.resume();
        Thread.sleep(300);
        // The codec survives a pause and resume cycle.
        assertNotNull(encoder.mediaCodec);

        // The capture thread stops and releases the codec itself, here before the worker drains
        // (held off on the encoder's monitor); the worker still ends the track.
        RecordService.state = 5;
        // waitUntil polls on the test thread, which already holds the monitor, so holding it does
        // not block the poll.
        synchronized (encoder) {
            muxer.release();
            waitUntil(() -> encoder.mediaCodec == null);
        }
        waitUntil(() -> events.size() == 2);
        assertEquals("2,1000,{\"type\":-1,\"dest\":\"" + tmp.getPath().replace("/", "\\/") + "\"}", events.get(1));
        // The render thread must end within five seconds, and mediaCodec stays null after it has
        // ended.
        encoder.textureReader.renderThread.join(5000);
        assertFalse(encoder.textureReader.renderThread.isAlive());
        assertEquals(null, encoder.mediaCodec);
    }

    @Test
    public void editInfoKeepsAFractionalSpeed() throws Exception {
        VideoEditInfo info = new VideoEditInfo(-1, "/src.mp4");
        // Speed 0.5 must survive parsing as a float rather than be cut to an integer, and a cover
        // of 0 must read as false.
        info.parseJson(new JSONObject("{\"speed\":0.5,\"cover\":0,\"timestamps\":[{\"start\":1000,\"end\":4000}]}"));
        assertEquals(0.5f, info.speed, 0f);
        assertFalse(info.cover);
    }

    // Registers one encoder for mime in both Robolectric shadows: the codec list, so a lookup by
    // format finds it, and the codec factory, whose 8192-byte buffers copy each input straight to
    // output. colorFormats may be null, which leaves the builder's default.
    private static void addEncoder(String mime, MediaFormat format, int[] colorFormats) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        if (colorFormats != null) {
            caps.setColorFormats(colorFormats);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake." + mime)
                .setIsEncoder(true).setCapabilities(caps.build()).build());
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls every 20 ms for up to five seconds and fails with "timed out" past that; a condition
    // already true returns at once without sleeping.
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
