/*
 * Keeps one process-wide recording status in a static field, along with integer constants for
 * video types, stop reasons, capture texture formats, render environments and color spaces.
 * toggleVideoStart moves the status from idle or end to start. updateRecordStatus moves it to
 * running, idle or end according to an event type and code. toggleVideoEnd resets it to idle.
 * isRecording is true only in the running state.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecorderTypeMgr {
    private static final String TAG = "PSR RecorderTypeMgr";
    //视频类型
    public static final int NOT_RECORDER = -1;
    public static     final int TYPE_MOMENT = 1;
    public static final int TYPE_MANUAL = 2;
    // 判断
    public static final int TYPE_JUDGEMENT = 3;
    public static final int TYPE_AR = 4;
    // 拼接剪辑
    public static final int TYPE_CUT_MERGE = 5;
    // 其它
    public static final int TYPE_OTHER = 6;
    // 图片
    public static final int TYPE_IMG = 7;


    public static final int TYPE_STOP_REASON_DEFAULT = 14;
    // Activity 停止
    public static final int TYPE_STOP_REASON_ACTIVITY_STOP = 15;


    public static final int TYPE_CAPTURE_TEXTURE_FORMAT_RGBA = 16;

    public static final int TYPE_CAPTURE_TEXTURE_FORMAT_BGRA = 17;



    // 录制相关
    public static final int TYPE_RECORD_IDLE = 100;
    public static final int TYPE_RECORD_START = 101;
    public static final int TYPE_RECORD_RUNNING = 102;
    public static final int TYPE_RECORD_END = 103;

    // 渲染环境
    public static final int ENV_OpenGL = 10;
    public static final int ENV_Vulkan = 11;

    // 颜色空间
    public static final int ColorSpace_Gamma = 12;
    public static final int ColorSpace_Linear = 13;

    // 录制状态
    public static int mCurVideoStatus = TYPE_RECORD_IDLE;

    public static boolean isRecording(){
        return mCurVideoStatus == TYPE_RECORD_RUNNING;
    }

    public static boolean toggleVideoEnd() {
        mCurVideoStatus = TYPE_RECORD_IDLE;
        return true;
    }

    /**
     * Only an idle or ended status can begin a new start, so a call while a start is pending or
     * running returns false and leaves the status unchanged.
     */
    public static boolean toggleVideoStart() {
        LogUtil.i(TAG,"mCurVideoStatus "+ mCurVideoStatus);
        if (mCurVideoStatus == TYPE_RECORD_IDLE || mCurVideoStatus == TYPE_RECORD_END) {
            mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_START;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 1 with code 1002 marks running, and type 1 with any other code falls back to idle; for
     * example (1, 1003) gives idle. Type 2 marks end, and any other type leaves the status
     * untouched.
     */
    public static void updateRecordStatus(int type, int code) {
        if (type == 1)
        {
            if (code == 1002) {
                mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_RUNNING;
            } else {
                mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_IDLE;
            }
        } else if (type == 2) {
            mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_END;
        }
    }
}
