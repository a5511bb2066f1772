/*
 * Holds the parameters of one video edit job and fills them from a JSON object. parseJson reads
 * cover, speed, a background music path, source and destination paths and a list of start/end
 * timestamps. When a destination path is given, that file and any missing parent directories are
 * created. Any exception stops parsing at that point and is only logged, so fields read earlier
 * keep their new values.
 */
package com.rallaria.srp.recorder;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEditInfo {
    public boolean cover ;
    public float speed;
    public String srcVideo;
    public String destVideo;
    public String bgmPath;
    public int editType;
    public Timestamp[] timestamps;


    /**
     * destVideo starts as an empty string rather than null.
     */
    public VideoEditInfo(int editType,String srcVideo){
        this.srcVideo = srcVideo;
        this.editType = editType;
        destVideo = "";
    }

    public void parseJson(JSONObject json){
        try{
            
            // cover is true when the key is absent or its value is 1; e.g. cover 0 gives false.
            cover = json.has("cover") == false || json.getLong("cover") == 1;
            // Absent keys leave speed and bgmPath unchanged, which on a new object means 0 and
            // null.
            if(json.has("speed")){
                speed = (float) json.getDouble("speed");
            }
            if(json.has("bgmFilePath")){
                bgmPath = json.getString("bgmFilePath");
            }
            if(json.has("header")){
                String header = json.getString("header");
            }
            if(json.has("tail")){
                String tail = json.getString("tail");
            }

            // With editType -1, the source and destination in the JSON are ignored and the
            // constructor values stay.
            if(editType != -1 && json.has("srcVideo")){
                srcVideo = json.getString("srcVideo");
            }
            if(editType != -1 && json.has("destVideo")){
                destVideo = json.getString("destVideo");
                if(destVideo != null && !destVideo.isEmpty()){
                    try {
                        File editFile = new File(destVideo);
                        // Creates the destination as an empty file, making parents first, only
                        // when it does not exist and has a parent. File errors are logged without
                        // ending the parse.
                        if (!editFile.exists()) {

                            File parent = editFile.getParentFile();
                            if(parent != null) {
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }
                                editFile.createNewFile();
                            }
                        }
                    }catch (Exception e){
                        LogUtil.e("PSR VideoEditInfo",e.getMessage());
                    }
                }
            }

            // timestamps is required: if it is missing, parsing ends here and timestamps keeps its
            // previous value, null on a new object. Each entry needs start and end as longs.
            JSONArray timestampArray = json.getJSONArray("timestamps");
            timestamps = new Timestamp[timestampArray.length()];
            for(int i=0;i<timestampArray.length();i++){
                timestamps[i] = new Timestamp();
                timestamps[i].startTime = timestampArray.getJSONObject(i).getLong("start");
                timestamps[i].endTime = timestampArray.getJSONObject(i).getLong("end");
            }
        }catch (Exception e){
            LogUtil.e("PSR VideoEditInfo",e.getMessage());
        }
    }
}
