/*
 * Exercises the screen recorder starting from a GameActivity built by Robolectric, whose setup
 * provides the record manager that ScreenRecordAssistant holds. setUp resets the recorder classes'
 * static state, because these values persist across tests. It then captures every listener report
 * as "id,code,info" in a list that is safe to read while other threads write to it. Tests call the
 * assistant or DefaultRecordMgr directly and check the reports, intents, files and provider rows
 * that result. Reports produced on other threads are awaited with waitUntil, and work posted to
 * the main thread is run with an idle of the main looper.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.evrivel.ue4.GameActivity;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.srp.recorder.BitrateConfig;
import com.rallaria.srp.recorder.ConfigStore;
import com.rallaria.srp.recorder.DefaultRecordMgr;
import com.rallaria.srp.recorder.DefaultSettings;
import com.rallaria.srp.recorder.DigestUtil;
import com.rallaria.srp.recorder.DisplayUtil;
import com.rallaria.srp.recorder.Encoder;
import com.rallaria.srp.recorder.MediaMuxerWrapper;
import com.rallaria.srp.recorder.MediaSurfaceEncoder;
import com.rallaria.srp.recorder.PermissionRequestTask;
import com.rallaria.srp.recorder.RecordManager;
import com.rallaria.srp.recorder.RecordService;
import com.rallaria.srp.recorder.RuntimePermissionDialog;
import com.rallaria.srp.recorder.SrCommon;
import com.rallaria.srp.recorder.VideoQuality;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The screen recorder as the game starts it (GameActivity calls initScreenRecord). Its licence
 * check refuses, so the jobs it guards are run on the record manager it would call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.rallaria.pandora.srp.sdk", "com.rallaria.pandora.nsr"})
public class ScreenRecorderTest {
    // Authority passed to convertUri in the test of refused calls.
    private static final String AUTHORITY = "com.alletia.meemo.fileprovider";
    // Prefix of the extra keys on the service start intent, read back in the consent test.
    private static final String EXTRA = "com.rallaria.pandora.nsr.RecordService.";

    // A CopyOnWriteArrayList because reports can arrive from worker threads while waitUntil reads
    // the list on the test thread.
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private DefaultRecordMgr manager;

    @Before
    public void setUp() {
        // These statics survive between tests in one process, so each one is reset to keep one
        // test's config, status, recorder, dialog, manager or loaded settings from steering the
        // next.
        ConfigStore.values.clear();
        RecorderTypeMgr.mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_IDLE;
        RecordService.recorder = null;
        RuntimePermissionDialog.current = null;
        RecordManager.instance = null;
        DefaultSettings.instance.loaded = false;
        DefaultSettings.instance.context = null;
        // Building the game runs its setup, which creates the manager read two lines below.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Drops any services the game itself started, so getNextStartedService only returns the
        // recorder's.
        shadowOf(activity.getApplication()).clearStartedServices();
        // Cast to DefaultRecordMgr to reach members such as prepareRecordEnv and captureEncoder.
        manager = (DefaultRecordMgr) ScreenRecordAssistant.mScreenRecordMgr;
        // An empty info leaves a trailing comma, as in "1,1003,".
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
    }

    @After
    public void tearDown() {
        RecordService.recordListener = null;
    }

    @Test
    public void licenceCheckRefusesEveryGuardedCall() {
        // Any non-zero result counts as a refusal.
        assertTrue(ScreenRecordAssistant.pxaSetSecretKey("any key") != 0);
        assertFalse(ScreenRecordAssistant.startRecorder());
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        ScreenRecordAssistant.clipVideo(31, "[]");
        ScreenRecordAssistant.moveVideoToAlbum(32, "Game", "/sdcard/a.mp4");
        ScreenRecordAssistant.convertUri(33, "content://media/external/video/media/1", AUTHORITY, "com.other");
        ScreenRecordAssistant.requestSDKPermission(34, "RECORD_AUDIO");
        assertEquals(-1000, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        assertEquals(0, ScreenRecordAssistant.getFreeDiskSpace());
        // Seven reports for nine calls: calls that take an id report under it (31 to 34), the
        // others appear under ids 1 and 6, and not every refused call reports.
        assertEquals(Arrays.asList("1,-1000,auth fail", "6,-1000,auth fail", "31,-1000,auth fail",
                "32,-1000,auth fail", "33,-1000,auth fail", "34,-1000,auth fail", "6,-1000,auth fail"), events);
        // nothing started: no consent asked, no panel, no service, the recorder stays idle
        assertNull(nextConsent());
        assertNull(RecordManager.getInstance().panel);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(RecorderTypeMgr.TYPE_RECORD_IDLE, RecorderTypeMgr.mCurVideoStatus);
    }

    @Test
    public void settingsDecideVideoSizeAndBitRate() {
        ScreenRecordAssistant.setScreenResolution(2400, 1080);
        ScreenRecordAssistant.setUseScreenMaxSize(true);
        ScreenRecordAssistant.setVideoQuality(2, 600);
        // 600 is kept as the size for type 2 and the later 5000 is refused.
        ScreenRecordAssistant.setVideoQuality(2, 5000);
        ScreenRecordAssistant.setVideoBitrate(2, 3_000_000);
        // Likewise 3,000,000 is kept and 500,000 is refused.
        ScreenRecordAssistant.setVideoBitrate(2, 500_000);
        // After this, key 100025 still reads back 30, so a frame rate of 20 is not stored.
        ScreenRecordAssistant.setFrameRate(20);
        // Selects type 2 (size 600); in landscape 600 × 2400 / 1080 is 1333.3, and rounding down
        // to a multiple of 4 gives the 1332 checked below.
        ScreenRecordAssistant.setVideoQuality(2);
        assertEquals(600, ConfigStore.getInt(101102, 0));
        assertEquals(3_000_000, BitrateConfig.getBitrate(2));
        assertEquals(30, ConfigStore.getInt(100025, 30));
        // landscape: the short side is the type's size, the long side follows the screen, both /4
        assertArrayEquals(new int[]{1332, 600}, ScreenRecordAssistant.getVideoQuality());
        // portrait 600x1333 and 540x1200 are taller than the screen: down to type 0 (360)
        ScreenRecordAssistant.setVideoOrientation(1);
        // Type 0 gives 360 × 2400 / 1080 = 800 exactly, already a multiple of 4.
        assertArrayEquals(new int[]{360, 800}, ScreenRecordAssistant.getVideoQuality());
    }

    @Test
    public void renderHookKeepsOneFrameEvery33ms() throws InterruptedException {
        // At 30 fps one frame is kept every 33 ms (1000 / 30): the first call keeps its frame and
        // an immediate second call is dropped; after a 40 ms sleep the next frame is kept again.
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(30));
        assertTrue(ScreenRecordAssistant.isNeedToDropFrame(30));
        Thread.sleep(40);
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(30));
        // a frame right after a kept one is dropped again
        assertTrue(ScreenRecordAssistant.isNeedToDropFrame(30));
    }

    @Test
    public void startAsksConsentThenStartsTheServiceWithItsExtras() {
        // The bitrate set for type 2 must come back as EXTRA_VIDEO_BIT_RATE on the service start
        // intent.
        ScreenRecordAssistant.setVideoBitrate(2, 3_000_000);
        // Asks for screen-capture consent through an activity started for result; nextConsent
        // skips the game's own starts.
        manager.prepareRecordEnv(2);
        ShadowActivity.IntentForResult consent = nextConsent();
        assertEquals(DefaultRecordMgr.REQUEST_MEDIA_PROJECTION, consent.requestCode);
        // The grant extra shows that extras from the consent result are carried into the start
        // intent.
        Intent data = new Intent().putExtra("grant", 7);
        // Delivers the consent result to the game, which passes it on to the manager.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, data);

        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), start.getComponent().getClassName());
        assertEquals(7, start.getIntExtra("grant", 0));
        assertEquals(Activity.RESULT_OK, start.getIntExtra(EXTRA + "EXTRA_RESULT_CODE", 0));
        String path = start.getStringExtra(EXTRA + "EXTRA_VIDEO_FILE_PATH");
        // A name of fourteen digits inside the manual TMP folder.
        assertTrue(path, path.matches(".*/ManualScreenRecord/TMP/\\d{14}\\.mp4"));
        // Computed from the same settings, so its size has to match the extras.
        VideoQuality quality = new VideoQuality(2);
        assertEquals(quality.mVideoWidth, start.getIntExtra(EXTRA + "EXTRA_VIDEO_FORMAT_WIDTH", 0));
        assertEquals(quality.mVideoHeight, start.getIntExtra(EXTRA + "EXTRA_VIDEO_FORMAT_HEIGHT", 0));
        assertEquals(3_000_000, start.getIntExtra(EXTRA + "EXTRA_VIDEO_BIT_RATE", 0));
        assertEquals(1, start.getIntExtra(EXTRA + "EXTRA_AUDIO_SOURCE", 0));
        assertEquals(RecorderTypeMgr.TYPE_MANUAL, start.getIntExtra(EXTRA + "EXTRA_VIDEO_TYPE", 0));

        // The service posts its notification; this consent holds no projection, so the start fails.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        // Code 1003 with empty info is the failed start; afterwards no recorder remains and the
        // status is idle again.
        assertEquals(Arrays.asList("1,1003,"), events);
        assertNull(RecordService.recorder);
        assertEquals(RecorderTypeMgr.TYPE_RECORD_IDLE, RecorderTypeMgr.mCurVideoStatus);

        // A refused consent is reported and starts nothing.
        manager.prepareRecordEnv(1);
        consent = nextConsent();
        // A cancelled result that carries no data intent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // It is at index 1 because the failed start above filled index 0.
        assertEquals("1,-17,screen capture permission denied", events.get(1));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void surfaceCaptureStartsWithoutConsentAndReportsAFailedEncoderOnce() {
        // Capture source 2 records from a surface, so prepareRecordEnv goes to the encoder without
        // asking for consent.
        ScreenRecordAssistant.setCaptureSource(2);
        manager.prepareRecordEnv(1);
        // Runs the posted start so that its failure is reported before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // no video codec here: the encoder cannot make its input surface
        assertNull(nextConsent());
        assertEquals(Arrays.asList("1,1003,Unable to find an appropriate codec for video/avc"), events);
        assertNull(RecordService.recorder);
        // The failure leaves neither a recorder nor a capture encoder.
        assertNull(manager.captureEncoder);
        // The render hook is called with no encoder left.
        manager.onPostRender();
    }

    @Test
    public void muxerFinishesTheFileOutOfTmpOrReportsItTooShort() throws Exception {
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        // The service is created but not started, so the video type the muxer reports has to be
        // set here.
        service.videoType = RecorderTypeMgr.TYPE_MANUAL;
        File tmp = new File(PathUtil.createVideoFilePathTmp(RecorderTypeMgr.TYPE_MANUAL));
        // Same file name in the folder above TMP, which is where a finished recording is moved.
        File dest = new File(tmp.getParentFile().getParentFile(), tmp.getName());
        // Metadata and a frame are registered for the destination path, because the finished file
        // is read from there.
        ShadowMediaMetadataRetriever.addMetadata(dest.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(dest.getPath(), 1_000_000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // Four seconds is above the 2000 ms minimum, so the file is moved and reported.
        record(service, tmp, 4);
        assertFalse(tmp.exists());
        assertTrue(dest.length() > 0);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("2,1000,{"));
        // The info is the JSON that follows the "2,1000," prefix.
        JSONObject info = new JSONObject(events.get(0).substring("2,1000,".length()));
        assertEquals(dest.getPath(), info.getString("localVideoPath"));
        assertEquals(RecorderTypeMgr.TYPE_MANUAL, info.getInt("type"));
        assertEquals(4.0, info.getDouble("duration"), 0);
        assertTrue(info.has("rts"));
        // A finished recording leaves the status at RECORD_END.
        assertEquals(RecorderTypeMgr.TYPE_RECORD_END, RecorderTypeMgr.mCurVideoStatus);

        // Shorter than the minimum duration (2000 ms): -18, and the file stays where it is.
        File shortTmp = new File(tmp.getParentFile(), "short.mp4");
        // One second is below the minimum, so the file stays in TMP and -18 is reported.
        record(service, shortTmp, 1);
        assertTrue(shortTmp.exists());
        assertEquals("2,-18,duration less than 2000ms", events.get(1));

        // The move out of TMP fails (a folder holds the name): the file stays and -911 is reported.
        File kept = new File(tmp.getParentFile(), "kept.mp4");
        // A folder named kept.mp4 at the destination blocks the move.
        new File(dest.getParentFile(), "kept.mp4").mkdirs();
        record(service, kept, 4);
        assertTrue(kept.exists());
        assertTrue(events.get(2), events.get(2).startsWith("2,-911,"));
    }

    /** One video track with one sample, stopped after the given number of seconds. */
    private static void record(RecordService service, File file, int seconds) throws Exception {
        // The muxer reports to the service's recorder callback, which produces the listener events
        // the test checks.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(file.getPath(), service.recorderCallback);
        new MediaSurfaceEncoder(muxer, service.encoderCallback, 640, 360, 2_000_000);
        // A single video/avc track at 640x360, the same size as the encoder.
        int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 360));
        assertTrue(muxer.startMuxer());
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        // Offset 0, size 4 (the four bytes written below), presentation time 0, marked as a key
        // frame.
        sample.set(0, 4, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{0, 0, 0, 1}), sample);
        // Set just before the stop; the test above passes 4 where the file is kept and 1 where it
        // is reported too short.
        RecordService.state = seconds;
        muxer.stopMuxer();
    }

    @Test
    public void videoInfoMd5AndCoverOfAFile() throws Exception {
        // A file in the app's external files folder, read by path.
        File video = new File(activity.getExternalFilesDir(null), "clip.mp4");
        byte[] bytes = new byte[10_000];
        for (int i = 0; i < bytes.length; i++) {
            // Values cycle through 0 to 250, so the head and tail samples used for the MD5 differ.
            bytes[i] = (byte) (i % 251);
        }
        Files.write(video.toPath(), bytes);
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // paths and timeUs are parallel arrays, so the frame at 1,000,000 µs belongs to the first
        // path.
        String request = new JSONObject().put("paths", new JSONArray().put(path))
                .put("timeUs", new JSONArray().put(1_000_000)).toString();
        // MD5 of bytes 0-255 and N-512..N-256
        byte[] sampled = new byte[512];
        System.arraycopy(bytes, 0, sampled, 0, 256);
        // With N = 10,000 the tail block is bytes 9,488 to 9,743, placed after the first 256.
        System.arraycopy(bytes, bytes.length - 512, sampled, 256, 256);
        String md5 = DigestUtil.digestToHex(sampled, "MD5");

        ScreenRecordAssistant.getVideoInfo(21, request);
        // getVideoInfo reports at once with code 0 and a JSON array holding one object per path.
        JSONObject info = new JSONArray(events.get(0).substring("21,0,".length())).getJSONObject(0);
        // 12345 ms of metadata is reported as 12.345 seconds.
        assertEquals(12.345, info.getDouble("duration"), 1e-9);
        assertEquals(10_000, info.getLong("size"));
        assertEquals(md5, info.getString("md5"));
        assertEquals(400, info.getInt("videoWidth"));
        String cover = info.getString("cover");
        // The 400x300 frame at 1,000,000 µs is stored as a 200x150 PNG in the ScreenRecordImg
        // folder.
        assertTrue(cover, cover.matches(".*/ScreenRecordImg/\\d+-200x150\\.png"));
        assertTrue(new File(cover).length() > 0);

        ScreenRecordAssistant.getVideoMd5(22, request);
        // getVideoMd5 reports from another thread, so the test waits for the second entry.
        waitUntil(() -> events.size() == 2);
        // The answer is a JSON object that maps each path to its MD5.
        assertEquals("22,0," + new JSONObject().put(path, md5), events.get(1));

        manager.generatePandoraJson(23, request, true);
        waitUntil(() -> events.size() == 3);
        // generatePandoraJson answers with an array whose objects map each path to a thumbnail
        // file.
        String thumb = new JSONArray(events.get(2).substring("23,0,".length())).getJSONObject(0).getString(path);
        assertTrue(thumb, thumb.endsWith("-200x150.png"));
    }

    /** The MediaStore side of the album copy: one row, its bytes kept in a file. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * The file that holds the bytes of the single row; the test sets it before use.
         */
        static File row;
        /**
         * The values of the last insert, merged with any updates after it.
         */
        static ContentValues values;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues v) {
            // Copied, so that later changes to the caller's values do not alter what the test
            // reads.
            values = new ContentValues(v);
            // Every insert gets id 1, so the URI handed back ends in /1.
            return Uri.withAppendedPath(uri, "1");
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens the row's backing file in the mode the caller asked for, such as write for
                // the copy.
                return ParcelFileDescriptor.open(row, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // Wrapped as unchecked because openFile here declares no checked exception.
                throw new IllegalStateException(e);
            }
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            // Updates merge into the saved values, which is how is_pending can be read as 0 after
            // the copy.
            values.putAll(v);
            return 1;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            // Deleting the row deletes its backing file and reports 1 row, or 0 if nothing was
            // removed.
            return row.delete() ? 1 : 0;
        }
    }

    @Test
    public void videoAndImageMoveToTheAlbum() throws Exception {
        File video = new File(activity.getExternalFilesDir(null), "v.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4, 5});
        // The shipped settings turn the gallery on.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        FakeMediaStore.row = new File(activity.getCacheDir(), "row");
        // The false last argument selects video; the callback gets the source path and the new
        // row's URI.
        manager.scanSavedMediaFile(42, video.getPath(), "Game", (p, u) -> events.add("scan " + p + " " + u), false);
        // The scan reports from another thread.
        waitUntil(() -> events.size() == 1);
        String uri = "content://media/external/video/media/1";
        assertEquals("scan " + video.getPath() + " " + uri, events.get(0));
        // The copy wrote the video's bytes into the row's file.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(FakeMediaStore.row.toPath()));
        assertEquals("DCIM/Game", FakeMediaStore.values.getAsString("relative_path"));
        // is_pending is cleared to 0 once the copy is done.
        assertEquals(0, (int) FakeMediaStore.values.getAsInteger("is_pending"));
        ScreenRecordAssistant.deleteVideoByAlbum(44, "Game", uri);
        // deleteVideoByAlbum reports at once with code 0.
        assertEquals("44,0,deleteVideoByAlbum", events.get(1));
        assertFalse(FakeMediaStore.row.exists());

        File image = new File(activity.getExternalFilesDir(null), "i.png");
        Files.write(image.toPath(), new byte[]{9});
        // The true last argument selects the image path.
        manager.scanSavedMediaFile(43, image.getPath(), "Game", (p, u) -> events.add("scan " + u), true);
        waitUntil(() -> events.size() == 3);
        assertEquals("scan content://media/external/images/media/1", events.get(2));
        // Images go under Pictures, where the video went under DCIM, and are typed as PNG.
        assertEquals("Pictures/Game", FakeMediaStore.values.getAsString("relative_path"));
        assertEquals("image/png", FakeMediaStore.values.getAsString("mime_type"));
    }

    @Test
    public void theGameInTheBackgroundPausesTheRecording() throws Exception {
        File tmp = new File(PathUtil.createVideoFilePathTmp(RecorderTypeMgr.TYPE_MANUAL));
        // No callbacks are needed, since only the encoder's paused flag is checked.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(tmp.getPath(), null);
        Encoder video = new MediaSurfaceEncoder(muxer, null, 640, 360, 2_000_000);
        muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 360));
        assertTrue(muxer.startMuxer());
        // Installed as the service's recorder, which is what pausing the activity reaches.
        RecordService.recorder = muxer;
        controller.pause();
        assertTrue(video.paused);
        controller.resume();
        assertFalse(video.paused);
    }

    @Test
    public void workFoldersCleanAndFreeSpaceIsChecked() throws Exception {
        File manual = new File(PathUtil.getVideoPathDir(RecorderTypeMgr.TYPE_MANUAL, false));
        File old = new File(manual, "old.mp4");
        File nested = new File(new File(manual, "TMP"), "part.mp4");
        nested.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        Files.write(nested.toPath(), new byte[]{1});
        // With argument 0 the files are removed, including those in the nested TMP folder, while
        // the folder itself is kept.
        ScreenRecordAssistant.cleanWorkFolders(0);
        assertFalse(old.exists());
        assertFalse(nested.exists());
        assertTrue(manual.isDirectory());

        // Free space: a minimum above it stops a start before the consent is asked.
        File files = activity.getExternalFilesDir(null);
        // Reports 200,000 total blocks and 100,000 free and available blocks for the external
        // files folder.
        ShadowStatFs.registerStats(files, 200_000, 100_000, 100_000);
        long free = DisplayUtil.getFreeDiskSpaceMB();
        // 100,000 blocks × 4096 bytes / 1,048,576 is 390.6, truncated to 390 MB by integer
        // division.
        assertEquals(100_000L * 4096 / (1024 * 1024), free);
        // A minimum one MB above the free space.
        ScreenRecordAssistant.setMinAvailableSpaceMB((int) free + 1);
        manager.prepareRecordEnv(1);
        // Code 1003 names the minimum, and no consent is asked.
        assertEquals("1,1003,free disk space is less than " + (free + 1) + "MB", events.get(0));
        assertNull(nextConsent());
    }

    @Test
    public void runtimePermissionIsRequestedAndTheAnswerReported() {
        List<String> answers = new CopyOnWriteArrayList<>();
        // The task is posted to the main thread, and the listener records each answer as
        // "permission=granted".
        SrCommon.runOnMainThread(new PermissionRequestTask(activity, (p, granted) -> answers.add(p + "=" + granted),
                Manifest.permission.RECORD_AUDIO));
        // Runs the posted task, which asks the system for the permission.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // No answer is given until the system replies.
        assertTrue(answers.isEmpty());
        // the game forwards the system's answer
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        // A grant result of -1 (denied) is reported as false.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO + "=false"), answers);
        // The dialog reference is cleared once the answer has been handled.
        assertNull(RuntimePermissionDialog.current);

        // Granted already: answered at once, without asking the system.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SrCommon.runOnMainThread(new PermissionRequestTask(activity, (p, granted) -> answers.add(p + "=" + granted),
                Manifest.permission.RECORD_AUDIO));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO + "=false", Manifest.permission.RECORD_AUDIO + "=true"), answers);
        // The same request object is still the last one, so no new system request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    /** The screen-capture consent asked of the game, or null (the game's own starts are skipped). */
    private ShadowActivity.IntentForResult nextConsent() {
        ShadowActivity.IntentForResult next;
        do {
            // Pops started activities until one carries the projection request code, or until none
            // are left.
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode != DefaultRecordMgr.REQUEST_MEDIA_PROJECTION);
        return next;
    }

    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition five seconds before the test fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Checks again every 20 ms.
            Thread.sleep(20);
        }
    }
}
