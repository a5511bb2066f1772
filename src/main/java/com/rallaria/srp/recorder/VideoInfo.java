/*
 * Describes a recorded video and serializes it to JSON, writing each field under its own name plus
 * paired lists of true and original timestamps. Any exception while building is logged, and the
 * partly filled object is still returned.
 */
package com.rallaria.srp.recorder;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoInfo {
    public int type;               //视频类型
    public String localVideoPath;  //原始视频本地路径
    public String md5;             //原始视频MD5值
    public String cover;           //视频封面,图片本地路径
    public double duration;        //原始视频时长
    public long size;              //原始视频大小
    public int videoWidth;         //原始视频宽度
    public int videoHeight;        //原始视频高度
    public Timestamp[] trueTimeStamps;
    public Timestamp[] originalTimeStamps;

    /**
     * 转为JSON对象, 时间戳列表仅在trueTimeStamps不为空时写入
     */
    public JSONObject toJsonObject() {

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("type", type);
            // JSONObject.put with a null value removes the key, so albumVideoPath never appears in
            // the output.
            jObject.put("albumVideoPath", null);
            jObject.put("localVideoPath", localVideoPath);
            jObject.put("md5", md5);
            jObject.put("cover", cover);
            // A NaN or infinite duration makes put throw, leaving only the fields written before
            // it.
            jObject.put("duration", duration);
            jObject.put("size", size);
            jObject.put("videoWidth", videoWidth);
            jObject.put("videoHeight", videoHeight);

            JSONArray trueTimeStampList = new JSONArray();
            JSONArray originalTimeStampList = new JSONArray();
            if (trueTimeStamps!=null) {

                for(int i=0; i<trueTimeStamps.length; i++) {
                    Timestamp t = trueTimeStamps[i];
                    // Pairs stay index-aligned: true [a, null, c] with original [x, y, z] gives
                    // [a, c] and [x, z]. A shorter or null originalTimeStamps array throws, and
                    // neither list is written.
                    if (t==null || originalTimeStamps[i]==null)
                        continue;
                    trueTimeStampList.put(t.toJsonObject());
                    originalTimeStampList.put(originalTimeStamps[i].toJsonObject());
                }

                jObject.put("trueTimeStamp", trueTimeStampList);
                jObject.put("originalTimeStamp", originalTimeStampList);
            }
        }
        catch (Exception e) {

            LogUtil.e("VideoInfo", e.getMessage());
        }

        return jObject;
    }

}
