/*
 * Base class for recorder implementations that capture the screen, a texture or a surface. It
 * holds the state they share: activities, output directory, video size, the result listener,
 * projection objects and the capture source. Subclasses implement the start, stop, pause and
 * render hooks. This class supplies the post-processing steps: header and tail merging through the
 * native VideoMergeNdk, cut-and-merge through MMCodecSdk, thumbnails, partial MD5 digests and
 * copying files to the gallery. Every outcome reaches the caller as
 * recordListener.onRecordEvent(eventID, code, info). For cut-and-merge, that call comes from the
 * RecordCallback that setMMCodecSdkCallback registers once.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.recorder.ConfigStore;
import com.rallaria.srp.recorder.DigestUtil;
import com.rallaria.srp.recorder.DisplayUtil;
import com.rallaria.srp.recorder.DefaultSettings;
import com.rallaria.srp.recorder.ImageToVideoConverter;
import com.rallaria.srp.recorder.PermissionRequestTask;
import com.rallaria.srp.recorder.RecordService;
import com.rallaria.srp.recorder.SrCommon;
import com.rallaria.srp.recorder.VideoEditInfo;
import com.rallaria.srp.recorder.VideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IRecorderProtocol {
    public static int globalState;
    /**
     * Set by initRecordEnv, not by either constructor. The content resolver, asset and permission
     * calls below all read this field, so initRecordEnv must run before thumbnails, digests,
     * gallery copies or setCaptureSource(1).
     */
    public Activity activity;
    public Activity hostActivity;
    /**
     * Passed into each VideoEditInfo built by generateMomentVideo, then reset to null once
     * MMCodecSdk.VideoCutMerge has accepted a batch.
     */
    public String outputDir;
    /**
     * Copied into every VideoInfo built here. While it is still 0, createThumbnail fills it from
     * the first decoded frame.
     */
    public int videoWidth;
    public int videoHeight;
    public OnRecordListener recordListener;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    /**
     * 0 = system capture, 1 = texture, 2 = surface, as read by the isCapture* helpers.
     * initRecordEnv resets it to 0.
     */
    public int captureSource;
    public IRecorderProtocol(){}
    
    /** 最小可用磁盘空间阈值(MB)；为 0 表示不限制 */
    public int minAvailableSpaceMB = 0;
    
    /** 标记 MMCodecSdk 的 onVideoCutTime/onStatus 回调是否已注册 */
    public boolean mmCallbackRegistered = false;
    public IRecorderProtocol(Activity activity){
        this.hostActivity = activity;
    }
    
    /**
     * set the min available size of the disk, 0 means no limitation
     *
     * @param minAvailableSpaceMB The size of the disk
     */
    public void setMinAvailableSpaceMB(int minAvailableSpaceMB) {
        // Negative input is clamped, so setMinAvailableSpaceMB(-5) stores 0, which means no limit.
        this.minAvailableSpaceMB = Math.max(0, minAvailableSpaceMB);
    }
    
    /**
     * No-op by default; subclasses that record override it.
     */
    public void startRecord(){
    
    }
    
    public abstract void stopRecord(int stopType);

    public abstract void pauseRecord();

    public abstract void resumeRecord();

    public abstract void prepareRecordEnv(int mode);

    public void initRecordEnv(Activity activity) {
        this.activity = activity;
        this.captureSource = 0;
    }

    public abstract void handleActivityResult(int code, int resultCode, Intent data);

    public abstract void clearAllOnPostRender();
    
    public abstract void onPostRender();

    /**
     * Prepends and/or appends clips to srcPath, writing the result beside it as "merge_" plus the
     * file name. If that file already exists, its path is returned with code 0 and no work is
     * done. The header and tail are transcoded through a reflectively loaded helper. Each
     * completion stores its result in a shared one-element array, and whichever of the two
     * finishes second starts VideoMergeNdk. If the class lookup or either invoke throws, the error
     * is only logged and no event is sent.
     */
    public void videoMergeInner(final int eventID, final String srcPath, final String headerPath, final String tailPath) {
        if(srcPath == null || srcPath.isEmpty()) {
            recordListener.onRecordEvent(eventID, -2, "src path is empty");
            return;
        }

        // At least one side is required; a null header plus an empty tail gives code -1.
        if((headerPath == null || headerPath.isEmpty()) &&
                (tailPath == null || tailPath.isEmpty())) {
            recordListener.onRecordEvent(eventID, -1, "header and tail both empty");
            return;
        }

        final String dirPath = PathUtil.getFileDir(srcPath);
        final String fileName = PathUtil.getFileName(srcPath);

        final StringBuffer dstPath = new StringBuffer();
        dstPath.append(dirPath);
        dstPath.append(File.separator);
        dstPath.append("merge_");
        dstPath.append(fileName);

        File dstFile  = new File(dstPath.toString());
        // An existing merge output is treated as a cached result.
        if(dstFile.exists()) {
            dispatchResult(eventID, 0, dstFile.getAbsolutePath());
            return;
        }

        // "init" marks a side that has not finished yet. One-element arrays let the anonymous
        // listeners write results that the other listener can see.
        final String[] header = {"init"};
        final String[] tail = {"init"};

        try {
            Class<?> clazz = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
            // Looks up a static transCoder(String, String, OnTransCodeListener, boolean), which is
            // why invoke gets a null receiver. The boolean is true for the header call and false
            // for the tail call.
            Method method = clazz.getMethod("transCoder", String.class, String.class, VideoUtil.OnTransCodeListener.class, boolean.class);
            method.invoke(null, headerPath, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String resultPath) {
                    header[0] = resultPath;
                    // Merges only once the other side has also replaced its "init" marker, so the
                    // merge starts at most from the later of the two completions.
                    if(!"init".equals(tail[0])) {
                        VideoMergeNdk(eventID, srcPath, dstPath.toString(), header[0], tail[0]);
                    }
                }
            }, true);

            method.invoke(null, tailPath, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String resultPath) {
                    tail[0] = resultPath;
                    if(!"init".equals(header[0])) {
                        VideoMergeNdk(eventID, srcPath, dstPath.toString(), header[0], tail[0]);
                    }
                }
            }, false);
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "not found VideoUtilExt and ignore header and tail operate : " + e.getMessage());
        }
    }


    /**
     * Turns a single image into a short clip with ImageToVideoConverter and merges it as either
     * the header or the tail; the other side goes to VideoMergeNdk as null. It uses the same
     * merge_ destination and the same cached-result shortcut as videoMergeInner.
     */
    public void videoMergeImage(final int eventID, final String srcPath, final String imgPath, final boolean header) {
        if(srcPath == null || srcPath.isEmpty()) {
            dispatchResult(eventID, -2, "src path is empty");
            return;
        }

        if(imgPath == null || imgPath.isEmpty()) {
            dispatchResult(eventID, -1, "img path is empty");
            return;
        }

        final String dirPath = PathUtil.getFileDir(srcPath);
        final String fileName = PathUtil.getFileName(srcPath);
        
        final StringBuffer dstPath = new StringBuffer();
        dstPath.append(dirPath);
        dstPath.append(File.separator);
        dstPath.append("merge_");
        dstPath.append(fileName);
        
        File dstFile = new File(dstPath.toString());
        if(dstFile.exists()) {
            dispatchResult(eventID, 0, dstFile.getAbsolutePath());
            return;
        }

        // Label used in log lines and failure messages, e.g. "tail transCode failed".
        final String part = header ? "header" : "tail";

        try {
            new ImageToVideoConverter().transCoder(imgPath, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String resultPath) {
                    // A null or empty conversion result reports -1 and skips the merge entirely.
                    if (resultPath != null && !resultPath.isEmpty()) {
                        if (header) {
                            VideoMergeNdk(eventID, srcPath, dstPath.toString(), resultPath, null);
                        } else {
                            VideoMergeNdk(eventID, srcPath, dstPath.toString(), null, resultPath);
                        }
                    } else {
                        LogUtil.e("PSR IRecorderProtocol", part + " transCode failed, result is null");
                        dispatchResult(eventID, -1, part + " transCode failed");
                    }
                }
            }, header);
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "ImageToVideoConverter.transCoder failed (" + part + "): " + e.getMessage());
            e.printStackTrace();
            dispatchResult(eventID, -1, part + " transCode exception: " + e.getMessage());
        }
    }

    /**
     * Null-safe: events are dropped silently while no listener is set.
     */
    public void dispatchResult(int eventID, int code, String info) {
        if(recordListener != null) {
            recordListener.onRecordEvent(eventID, code, info);
        }
    }

    /**
     * Declared native, so a library exporting the matching JNI symbol must already be loaded, or
     * the call throws UnsatisfiedLinkError.
     */
    public native void VideoMergeNdk(int eventID, String srcPath, String dstPath, String headerPath, String tailPath);

    /**
     * Also publishes the listener to the static RecordService.recordListener and registers the
     * MMCodecSdk callback. Calling this more than once does not register the callback twice.
     */
    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
        LogUtil.i("PSR RecordService", "setRecordListener");
        RecordService.recordListener = recordListener;
        setMMCodecSdkCallback();
    }

    /**
     * Copies a saved picture or video into the gallery on a new thread. If the "IsSupportGallery"
     * setting is off (the default), it only reports code 0 with the name of the skipped step.
     * Below API 29, the copy needs WRITE_EXTERNAL_STORAGE. When that permission is missing, a
     * request is posted to the main thread, and ScanPermissionListener finishes the copy or
     * reports the denial later.
     */
    public void scanSavedMediaFile(final int eventID, final String filePath, final String mimeType,
                                   final MediaScannerConnection.OnScanCompletedListener scanListener, final boolean isPicture) {
        if (!DefaultSettings.instance.getBoolean("IsSupportGallery", false)) {
            recordListener.onRecordEvent(eventID, 0, isPicture ? "movePictureToAlbum" : "moveVideoToAlbum");
            return;
        }
        // API 29 (Android 10) and above copy straight away without checking the storage
        // permission.
        if (Build.VERSION.SDK_INT >= 29) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isPicture) {
                        DisplayUtil.movePictureToAlbum(activity, filePath, mimeType, scanListener);
                    } else {
                        DisplayUtil.moveVideoToAlbum(activity, filePath, mimeType, scanListener);
                    }
                }
            }).start();
            return;
        }
        if (DisplayUtil.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isPicture) {
                        DisplayUtil.movePictureToAlbum(activity, filePath, mimeType, scanListener);
                    } else {
                        DisplayUtil.moveVideoToAlbum(activity, filePath, mimeType, scanListener);
                    }
                }
            }).start();
            return;
        }
        // no storage permission yet: request it and scan once granted
        ScanPermissionListener permissionListener =
                new ScanPermissionListener(this, isPicture, filePath, mimeType, scanListener, eventID);
        SrCommon.runOnMainThread(new PermissionRequestTask(activity, permissionListener, "android.permission.WRITE_EXTERNAL_STORAGE"));
    }

    /**
     * 1 selects texture capture and, when config key 103202 (default ENV_OpenGL) equals
     * ENV_Vulkan, loads the Vulkan library and gives it the activity's assets. Because of that,
     * activity must be set first. 2 selects surface capture; any other value falls back to 0.
     */
    public void setCaptureSource(int sourceType) {
        if(sourceType == 1) {
            this.captureSource = 1;
            int renderEnv = ConfigStore.getInt(103202, RecorderTypeMgr.ENV_OpenGL);
            if(renderEnv == RecorderTypeMgr.ENV_Vulkan) {
                VulkanRTSdk.getInstance().systemLoadLibrary();
                if(VulkanRTSdk.getInstance().isSystemLoadSuccess()) {
                    VulkanRTSdk.getInstance().SetAssetManager(this.activity.getAssets());
                }
            }
        } else if(sourceType == 2) {
            this.captureSource = 2;
        } else {
            this.captureSource = 0;
        }
    }

    public int getCaptureSource() {
        return captureSource;
    }

    public boolean isCaptureTexture() {
        return getCaptureSource() == 1;
    }

    public boolean isCaptureSystem() {
        return getCaptureSource() == 0;
    }

    public boolean isCaptureSurface() {
        return getCaptureSource() == 2;
    }

    public abstract void setShareRenderContext();

    public abstract void setCaptureTexture(long id, int videoWidth, int videoHeight);
    
    /**
     * check whether the free disk space (MB) reaches the configured minimum
     *
     * @return true if enough or no limitation is set
     */
    public boolean isFreeDiskSpaceEnough() {
        // For example, a minimum of 500 with 420 MB free returns false; a minimum of 0 skips the
        // disk query entirely.
        if (minAvailableSpaceMB > 0) {
            int diskFreeMB = (int) DisplayUtil.getFreeDiskSpaceMB();
            return diskFreeMB >= minAvailableSpaceMB;
        }
        return true;
    }

    /**
     * 注册 MMCodecSdk 的 onVideoCutTime / onStatus 回调，供 merge/moment 路径复用。
     * 仅注册一次。
     */
    public void setMMCodecSdkCallback() {
        // Guarded by mmCallbackRegistered, so the callback is registered once per instance. The
        // library is loaded on demand, then checked again, because systemLoadLibrary may fail.
        if (mmCallbackRegistered) {
            return;
        }
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            MMCodecSdk.getInstance().systemLoadLibrary();
        }
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            LogUtil.e("PSR IRecorderProtocol", "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }
        try {
            MMCodecSdk.getInstance().SetCallback(RecordCallback.class, new RecordCallback() {
                @Override
                public void onVideoTime(long[][] time, long[][] ttime, VideoCutAudioInfo[] info) {
                    // Locks this protocol instance, so overlapping result callbacks are handled
                    // one at a time.
                    synchronized (IRecorderProtocol.this) {
                        if(time == null || time.length <= 0) {
                            LogUtil.i("PSR IRecorderProtocol", "onVideoCutTime time is empty");
                            return;
                        }
                        // Needs one time row per clip; a length mismatch drops the whole result
                        // without notifying the listener.
                        if (info == null || info.length != time.length) {
                            LogUtil.i("PSR IRecorderProtocol", "onVideoCutTime video length not equals");
                            return;
                        }
                        // Array clone is shallow, so actualTimestamps is written onto the same
                        // VideoCutAudioInfo objects that were passed in.
                        VideoCutAudioInfo[] tmpInfo = info.clone();
                        LogUtil.i("PSR IRecorderProtocol", "time array : " + Arrays.deepToString(time));
                        for (int index = 0; index < tmpInfo.length; index++) {
                            VideoCutAudioInfo videoCutAudioInfo = tmpInfo[index];
                            long[] realTime = time[index];
                            long[] realActualTime = ttime[index];
                            // A clip is skipped when it requested more segments than times came
                            // back. For example, 3 timestamps against 2 returned times leaves that
                            // clip without actualTimestamps.
                            if (videoCutAudioInfo == null ||
                                    videoCutAudioInfo.timestamps == null ||
                                    realTime == null ||
                                    videoCutAudioInfo.timestamps.length > realTime.length) {
                                        continue;
                            }
                            // Pairs each requested segment with its returned (time, ttime) values.
                            // Slots whose requested timestamp is null, such as segments that
                            // cutAndMergeVideos filtered out, stay null.
                            videoCutAudioInfo.actualTimestamps = new Timestamp[videoCutAudioInfo.timestamps.length];
                            for (int i = 0; i < videoCutAudioInfo.actualTimestamps.length; i++) {
                                if (i < realTime.length) {
                                    if (videoCutAudioInfo.timestamps[i] != null) {
                                        videoCutAudioInfo.actualTimestamps[i] = new Timestamp(realTime[i], realActualTime[i]);
                                    }
                                }
                            }
                        }
                        // The event ID comes from the first clip, which cutAndMergeVideos sets
                        // from editType. A null clip or -1 falls back to 3.
                        final VideoCutAudioInfo info0 = tmpInfo[0];
                        int eventID = 3;
                        if (info0 != null && info0.eventID != -1) {
                            eventID = info0.eventID;
                        }
                        if (recordListener != null) {
                            JSONArray infoArray = new JSONArray();
                            // Each clip is turned into a VideoInfo. Clips that fail are left out,
                            // so the JSON array can be shorter than info.
                            for (int index = 0; index < tmpInfo.length; index++) {
                                VideoInfo videoInfo = createOneVideoInfo(tmpInfo[index]);
                                if (videoInfo != null) {
                                    infoArray.put(videoInfo.toJsonObject());
                                }
                            }
                            recordListener.onRecordEvent(eventID, 0, infoArray.toString());
                        } else {
                            LogUtil.i("PSR IRecorderProtocol", "listener is empty !!!");
                        }
                    }
                }

                @Override
                public void onStatus(int status, int speed, VideoCutAudioInfo[] info) {
                    LogUtil.i("PSR IRecorderProtocol", "statusCode " + status + " , speed : " + speed);

                    final VideoCutAudioInfo info0 = info == null ? null : info[0];
                    int eventID = 3;
                    if (info0 != null && info0.eventID != -1) {
                        eventID = info0.eventID;
                    }

                    if (recordListener != null) {
                        recordListener.onRecordEvent(eventID, status, "{\"speed\":" + speed + "}");
                    }
                }
            });
            mmCallbackRegistered = true;
            LogUtil.i("PSR IRecorderProtocol", "setMMCodecSdkCallback success");
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "setMMCodecSdkCallback failed : " + e.getMessage());
        }
    }

    /* only capture specifiedTime */
    public void generateMomentVideo(int eventID, String json) {
        if(recordListener == null) {
            LogUtil.i("PSR IRecorderProtocol", "please setScreenRecordListener first");
            return;
        }

        setMMCodecSdkCallback();

        if(!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            recordListener.onRecordEvent(eventID, -911, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }
        List<VideoEditInfo> videoEditInfos = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for(int index = 0; index < jsonArray.length(); index++) {
                VideoEditInfo editInfo = new VideoEditInfo(eventID, outputDir);
                editInfo.parseJson(jsonArray.getJSONObject(index));
                videoEditInfos.add(editInfo);
            }
            if(videoEditInfos.get(0).srcVideo == null || videoEditInfos.get(0).srcVideo.isEmpty()) {
                String info = "please invoke startRecord first";
                LogUtil.i("PSR IRecorderProtocol", info);
                // An eventID of -1 maps to 3, the same default the callbacks use.
                recordListener.onRecordEvent(eventID == -1 ? 3 : eventID, -2, info);
                return;
            }
            cutAndMergeVideos(videoEditInfos, "", "", videoEditInfos.get(0).cover);
        } catch (Exception exp) {
            recordListener.onRecordEvent(eventID == -1 ? 3 : eventID, -1, "video edit info invalid");
        }
    }

    /**
     * No-op hook for subclasses.
     */
    public void stopServiceIfNeed() {

    }

    /* path thumb toMD5*/
    public void generatePandoraJson(int eventID, final String json, final boolean thumb) {
        LogUtil.e("PSR IRecorderProtocol", json);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray paths = jsonObject.getJSONArray("paths");
                    JSONArray timeUs = null;
                    if(jsonObject.has("timeUs")) {
                        timeUs = jsonObject.getJSONArray("timeUs");
                    }
                    boolean closest = false;
                    if (jsonObject.has("closest")) {
                        closest = jsonObject.getBoolean("closest");
                    }
                    JSONArray thumbnails = new JSONArray();
                    JSONObject md5s = null;
                    for(int index = 0; index < paths.length(); index++) {
                        String path = paths.getString(index);
                        if(thumb) {
                            JSONObject object = new JSONObject();
                            long frameTimeUs = timeUs == null ? 0 :
                                    timeUs.getLong(index);
                            byte[] thumbPath = createThumbnail(path, frameTimeUs, true, null, true, closest);
                            object.put(path, new String(thumbPath));
                            thumbnails.put(object);
                        } else {
                            if(md5s == null) { //只有解析md5时才需要这个对象
                                md5s = new JSONObject();
                            }
                            md5s.put(path, getVideoChanceToMD5(path));
                        }
                    }
                    // md5s stays null when thumb is true or when paths is empty, so an empty paths
                    // list reports "[]" in either mode.
                    recordListener.onRecordEvent(eventID, 0, md5s == null ? thumbnails.toString() : md5s.toString());
                } catch (Exception exp) {
                    if(recordListener != null) {
                        recordListener.onRecordEvent(eventID, -1, exp.getMessage());
                    }
                }
            }
        }).start();
    }

    /* video true info of VideoInfo */
    public void generateVideoInfoJson(int eventID, final String json, final boolean withCover) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray paths = jsonObject.getJSONArray("paths");
            JSONArray timeUs = null;
            if(jsonObject.has("timeUs")) {
                timeUs = jsonObject.getJSONArray("timeUs");
            }
            JSONArray infos = new JSONArray();
            VideoInfo videoInfo = null;

            for(int index = 0; index < paths.length(); index++) {
                String path = paths.getString(index);
                long time = timeUs != null ? timeUs.getLong(index) : 0;
                videoInfo = buildVideoInfo(path, null, null, time, withCover);
                if(videoInfo != null) {
                    infos.put(videoInfo.toJsonObject());
                } else {
                    LogUtil.i("PSR IRecorderProtocol", "create video info error : " + path);
                }
            }

            recordListener.onRecordEvent(eventID, 0, infos.toString());
        } catch (Exception exp) {
            if(recordListener != null) {
                recordListener.onRecordEvent(eventID, -1, exp.getMessage());
            }
        }
    }

    /**
     * Builds one VideoCutAudioInfo per edit and hands the whole batch to MMCodecSdk.VideoCutMerge;
     * results come back through the RecordCallback. editType doubles as the event ID that the
     * callbacks report. Any exception is reported as -911 under the first edit's type, or 3 when
     * that is -1.
     */
    public final void cutAndMergeVideos(List<VideoEditInfo> videoEditInfos, String header, String tail, boolean withCover) {
        VideoCutAudioInfo[] infos = new VideoCutAudioInfo[videoEditInfos.size()];
        VideoEditInfo firstEditInfo = videoEditInfos.get(0);
        try {
            for (int index = 0; index < videoEditInfos.size(); index++) {
                VideoEditInfo editInfo = videoEditInfos.get(index);
                infos[index] = new VideoCutAudioInfo();
                String destVideo = editInfo.destVideo;
                // A caller-supplied destVideo is kept only if that file already exists; otherwise
                // PathUtil generates a path per index.
                if (editInfo.editType == -1 || destVideo.isEmpty() || !new File(destVideo).exists()) {
                    //editType is -1, or destVideo is empty or invalid path，need auto specified.
                    destVideo = PathUtil.createVideoFilePath(index, RecorderTypeMgr.TYPE_CUT_MERGE);
                }
                infos[index].eventID = editInfo.editType;
                infos[index].withCover = withCover;
                infos[index].tailVideoPath = tail;
                infos[index].speed = editInfo.speed;
                infos[index].headerVideoPath = header;
                infos[index].srcVideoPath = editInfo.srcVideo;
                infos[index].destVideoPath = destVideo;
                infos[index].srcAudioFilePath = editInfo.bgmPath;
                infos[index].timestamps = new Timestamp[editInfo.timestamps.length];
                for (int i = 0; i < editInfo.timestamps.length; i++) {
                    // Segments shorter than 3000 units are dropped but keep their index as a null
                    // slot. For example, start 1000 and end 3500 gives 2500, so that slot stays
                    // null.
                    if(editInfo.timestamps[i].endTime -
                            editInfo.timestamps[i].startTime >= 3000) {
                        infos[index].timestamps[i] = new Timestamp();
                        infos[index].timestamps[i].startTime = editInfo.timestamps[i].startTime;
                        infos[index].timestamps[i].endTime = editInfo.timestamps[i].endTime;
                    } else {
                        LogUtil.e("PSR IRecorderProtocol", "timestamp filtered by the limit of 3000");
                    }
                }
            }
            MMCodecSdk.getInstance().VideoCutMerge(infos);
            // clear outputDir for cache
            outputDir = null;
        } catch (Exception exp) {
            LogUtil.e("PSR IRecorderProtocol", exp.getMessage());
            int eventID = 3;
            if(firstEditInfo != null) {
                eventID = firstEditInfo.editType != -1 ? firstEditInfo.editType : eventID;
            }
            recordListener.onRecordEvent(eventID, -911, exp.getMessage());
        }
    }

    /**
     * Uses 1000000 µs, which is the frame at 1 second, as the cover time for merged outputs.
     */
    public VideoInfo createOneVideoInfo(VideoCutAudioInfo info) {
        return info == null ? null : buildVideoInfo(
                info.destVideoPath, info.timestamps, info.actualTimestamps, 1000000L, info.withCover);
    }

    /**
     * createThumbnail also fills duration and size into the VideoInfo it is given. cover holds the
     * saved thumbnail path, or the "cover not generated" text when withCover is false. If
     * createThumbnail returns null, new String(null) throws and this method returns null.
     */
    public VideoInfo buildVideoInfo(String path, Timestamp[] timestamps,
                                    Timestamp[] actualTimestamps, final long timeUs, boolean withCover) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            byte[] coverByteArr = createThumbnail(path, timeUs, true, videoInfo, withCover, false);
            videoInfo.cover = new String(coverByteArr);
            videoInfo.md5 = getVideoChanceToMD5(path);
            videoInfo.videoWidth = videoWidth;
            videoInfo.videoHeight = videoHeight;
            videoInfo.localVideoPath = path;
            videoInfo.originalTimeStamps = timestamps;
            videoInfo.trueTimeStamps = actualTimestamps;
            return videoInfo;
        } catch (Exception exp) {
            LogUtil.e("PSR IRecorderProtocol", "createOneVideoInfo : " + exp.getMessage());
        }
        return null;
    }

    /**
     * Opens the path first as a content URI through the resolver. It falls back to a plain file
     * when the resolver returns null or throws. The digest covers a fixed 512-byte sample rather
     * than the whole file. It returns null for a null path and "" when reading or hashing fails.
     */
    public String getVideoChanceToMD5(String filePath) {
        if (filePath == null) {
            LogUtil.e("PSR IRecorderProtocol", "filePath is null");
            return null;
        }
        String value = "";
        FileInputStream in = null;
        ParcelFileDescriptor parcelFD = null;
        byte[] data = null;

        try {
            Uri uri = Uri.parse(filePath);
            /* content: 形式 */
            try {
                parcelFD = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFD != null) {
                    in = new FileInputStream(parcelFD.getFileDescriptor());
                } else {
                    File file = new File(filePath);
                    in = new FileInputStream(file);
                }
            } catch (Exception e) {
                File file = new File(filePath);
                in = new FileInputStream(file);
            }

            // hash only the first and last 256 bytes of the file
            data = new byte[256 + 256];
            // Small inputs are read in one call; any part of the 512-byte buffer left unfilled
            // stays zero, so a 100-byte file hashes its 100 bytes plus 412 zeros.
            if (in.available() <= 512) {
                in.read(data);
            } else {
                in.read(data, 0, 256);
                in.skip(in.available() - 512);
                in.read(data, 256, 256);
            }

            value = DigestUtil.digestToHex(data, "MD5");

            try {
                in.close();
                if (parcelFD != null) {
                    parcelFD.close();
                }
            } catch (Exception exp) {
                //ignore
            }

        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "getVideoChanceToMD5 : " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (parcelFD != null) {
                    parcelFD.close();
                }
            } catch (Exception exp) {
                //ignore
            }
        }

        return value;
    }

    /**
     * isSave true:save in path and return path
     * false: return bytes by byte[]
     */
    public byte[] createThumbnail(String srcVideo, long usec, boolean isSave, VideoInfo formatInfo, boolean cover, boolean closest) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        ParcelFileDescriptor parcelFD = null;
        Bitmap bitmap = null;
        FileOutputStream out = null;
        byte[] info = null;
        try {
            File file;
            long size;
            try {
                Uri uri = Uri.parse(srcVideo);
                parcelFD = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFD != null) {
                    media.setDataSource(parcelFD.getFileDescriptor());
                    size = parcelFD.getStatSize();
                } else {
                    media.setDataSource(srcVideo);
                    file = new File(srcVideo);
                    size = file.length();
                }
            } catch (Exception e) {
                media.setDataSource(srcVideo);
                file = new File(srcVideo);
                size = file.length();
            }

            if(formatInfo != null) {
                // The metadata duration is in milliseconds, so "12500" becomes 12.5 seconds.
                // Missing metadata throws here, and the method returns null.
                formatInfo.duration = Double.parseDouble(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
                formatInfo.size = size;
            }

            // Returns before any frame is decoded, but after formatInfo has already received
            // duration and size.
            if (!cover) return "cover not generated, check 'withCover' param!".getBytes(StandardCharsets.UTF_8);

            // OPTION_CLOSEST (exact frame) needs API 28; otherwise the nearest sync frame is used.
            // If no frame exists at usec, frame 0 is tried.
            int option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
            if (closest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                option = MediaMetadataRetriever.OPTION_CLOSEST;
            } else if (closest && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                LogUtil.i("PSR IRecorderProtocol", "OPTION_CLOSEST not supported on Android < 9.0 (API " + Build.VERSION.SDK_INT + "), using OPTION_CLOSEST_SYNC");
            }
            bitmap = media.getFrameAtTime(usec, option);
            if (bitmap == null) {
                bitmap = media.getFrameAtTime(0, option);
            }
            if(bitmap == null) return null;

            int maxW = ConfigStore.getInt(100016, 200);
            int maxH = ConfigStore.getInt(100017, 200);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaledWidth = (float)maxW / width;
            float scaledHeight = (float)maxH / height;

            // Records the unscaled frame size as the video size only while it is still unset.
            if(videoWidth == 0) {
                videoWidth = width;
            }

            if(videoHeight == 0) {
                videoHeight = height;
            }

            // Shrinks only when both ratios are below 1. For example, 800×400 with 200×200 caps
            // gives ratios 0.25 and 0.5, so the frame becomes 200×100. A 300×100 frame (ratios
            // 0.67 and 2) is left as is.
            if (scaledWidth > 0 && scaledHeight > 0 &&
                    scaledWidth < 1.0 && scaledHeight < 1.0) {
                float scaled = Math.min(scaledWidth, scaledHeight);
                width = Math.round(width * scaled);
                height = Math.round(height * scaled);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            float quality = ConfigStore.getFloat(103209, 1f);
            // Quality 1.0 gives 100 and PNG output; 0.8 gives 80 and JPEG at 80.
            int percent = Math.round(quality * 100);
            if (isSave) {
                String path = PathUtil.createImgPath(width, height);
                if (path != null) {
                    File image = new File(path);
                    if(!image.exists()) {
                        // A failed createNewFile is only logged; FileOutputStream still tries to
                        // open the path.
                        boolean result = image.createNewFile();
                        if(!result) {
                            LogUtil.e("PSR IRecorderProtocol", "can not create file " + image.getAbsolutePath());
                        }
                    }
                    out = new FileOutputStream(image);
                    bitmap.compress(percent == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, percent, out);
                    info = path.getBytes();
                } else {
                    LogUtil.i("PSR IRecorderProtocol", "can not create thumbnail path");
                }
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(percent == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, percent, outputStream);
                info = outputStream.toByteArray();
            }
        } catch (Exception e) {
            LogUtil.i("PSR IRecorderProtocol", e.getMessage());
        } finally {
            try {
                if (parcelFD != null) {
                    parcelFD.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (out != null) {
                    out.close();
                }
                media.release();
            } catch (Exception exp) {
                LogUtil.i("PSR IRecorderProtocol", exp.getMessage());
            }
        }

        return info;
    }
}
