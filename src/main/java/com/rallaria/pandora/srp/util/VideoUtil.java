/*
 * Helpers for finished recordings. They read a video's size through MediaMetadataRetriever and map
 * its shorter side to a quality tier, delete files, and estimate the recording time left from free
 * space and the stored quality's bitrate. They also make ids and ask the media scanner to index a
 * file. The private methods gather all files under a folder, sort them newest first and delete all
 * but a given number.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.rallaria.srp.recorder.BitrateConfig;
import com.rallaria.srp.recorder.ConfigStore;
import com.rallaria.srp.recorder.VideoQuality;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class VideoUtil
{
    private static final String TAG = "PSR " + VideoUtil.class.getSimpleName();
    
    /**
     * Callback that receives a result file path.
     */
    public interface OnTransCodeListener {
        void onTransResult(String filePath);
    }

  
    /**
     * 
     * 解析视频，根据可播放级别分为三档（流畅，高清，超清），给定：
     * 流畅：ps < 540p
     * 高清：540p <= ps < 720p
     * 超清：ps >= 720p
     * 
     * @param videoPath 视频文件路径
     * @return -1 返回不支持;1 返回流畅视频；2 返回高清视频；3 返回超清
     */
    public static int getVideoQualityByPath(String videoPath) throws IOException {
    	if (TextUtils.isEmpty(videoPath)) {
            return -1;
        }
        
        final Point size = getRetrieverVideoWidthHeight(videoPath);
        if (size != null) {
            // Uses the shorter side, so orientation does not matter: 1280x720 and 720x1280 both
            // give 720 and tier 3, 960x540 gives 2, and 854x480 gives 1.
            int minWH = Math.min(size.x, size.y);
            
            final int _720P_MINWH = 720;
            final int _540P_MINWH = 540;

            if (minWH >=  _720P_MINWH) {
                return 3;
            }
            if (minWH >= _540P_MINWH && minWH < _720P_MINWH) {
                return 2;
            }
            if (minWH < _540P_MINWH) {
                return 1;
            }
        }
        // Reached when the path is empty or the size could not be read.
        return -1;
    }
    
    // 调用系统api方法获取路径指定视频的宽高
    public static Point getRetrieverVideoWidthHeight(String videoPath) throws IOException {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // 获取视频宽高
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Missing metadata makes parseInt throw on null; the catch turns that, like an
            // unreadable path, into a null result.
            int width = Integer.parseInt(widthStr);
            int height = Integer.parseInt(heightStr);
            return new Point(width, height);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // release runs on every exit, including the early return, and frees the native
            // retriever.
            retriever.release();
        }
        return null;
    }
    
    /**
     * 根据视频路径删除视频文件
     */
    public static boolean deleteVideoByPath(String videoPath) {
    	if (videoPath == null) {
    		return false;
    	}

    	File videoFile = new File(videoPath);
    	if (videoFile.exists()) {
    		// Also false when the delete fails, for example on a non-empty directory.
    		return videoFile.delete();
    	}
    	return false;
    }

    public static String getAvailableTime(double freeMemory){
        // Stored quality level, defaulting to 2 when none is set.
        int currentVideoQuality = ConfigStore.getInt(100001, 2);
        //将前台码率档次等级转换为码率数字
        float currentVideoQualityBitrate = BitrateConfig.getBitrate(new VideoQuality(currentVideoQuality).mType);
        //1MB = 8000000b,1min = 60s
        //可录制时长 = 剩余内存 / (码率 * 60 / 8000000)   ( 码率单位为b/s,值为码率数字，结果单位为分钟 )
        BigDecimal availableMinutes = new BigDecimal(freeMemory / (currentVideoQualityBitrate * 60 / 8000000));
        double availableMinuteTime = availableMinutes.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Rounding to two decimals comes first, so 15 MB at that bitrate gives 0.5 minutes and
        // then "30.0秒".
        if (availableMinuteTime < 1) {
            //结果小于1分钟转换为秒
            availableMinuteTime = availableMinuteTime * 60;                                                    
            return availableMinuteTime + "秒";                        
                                                                                                               
        }else{                                                                                                 
            return   availableMinuteTime+"分钟";                                                                  
        } 
    }

    /**
     * 获取UUID
     */
    public static String getUUID() {

        // 32 hex characters: the random UUID without its four dashes.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    
    /**
     * 通知系统刷新文件
     */
    public static void scanFile(Context context, String filepath) {
        // Scanning is asynchronous. Null MIME types let the scanner infer the type from the
        // extension, and the callback only logs the resulting uri.
        MediaScannerConnection.scanFile(context, new String[] { filepath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "scanFile completed "+path+"-> uri="+uri);
                    }
                });
    } 


    /**
     * 按修改时间降序保留前reserveNum个文件，删除其余文件
     */
    private static void keepVideoPoolCache(String orderPath, final int reserveNum) {
        // Files from all subfolders come newest first, so indexes below reserveNum are kept. With
        // 5 files and reserveNum 2 the three oldest are deleted; reserveNum 0 or less deletes them
        // all.
        List<File> files = listFileSortByModifyTime(orderPath);
        int count=files.size();
        for (int i = 0; i < count; i++) {
        	if (i < reserveNum) {
        		continue;
        	}
            File item = files.get(i);
            if (item.exists()) {
                item.delete();
            }
        }
    }
    
    /**
     * 返回指定目录下（包括子文件夹）的所有文件
     */
    private static List<File> getFiles(String dirPath,
            List<File> list) {
        File file = new File(dirPath);
        // A path that is not a directory adds nothing and returns the list unchanged; the same
        // list is filled through every level of recursion.
        if (file.isDirectory()) {// 如果是文件夹
            File[] tempList = file.listFiles();
            for (File temp : tempList) {
                if (temp.isDirectory()) {
                    getFiles(temp.getAbsolutePath(),list);
                } else {
                    list.add(temp);
                }
            }
        }
        return list;
    }
    
    private static List<File> listFileSortByModifyTime(String path) {
        List<File> files = getFiles(path, new ArrayList<File>());
        if (files != null && files.size() > 0) {
            // Sorts newest first, and files with equal times keep their listing order because
            // Collections.sort is stable.
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file, File newFile) {
                    if (file.lastModified() > newFile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return files;
    }
    
}
