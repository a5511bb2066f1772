package com.rallaria.srp.recorder;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edit settings parsed from JSON.
 */
public class VideoEditInfo {
    public boolean cover ;
    public float speed;
    public String srcVideo;
    public String destVideo;
    public String bgmPath;
    public int editType;
    public Timestamp[] timestamps;


    public VideoEditInfo(int editType,String srcVideo){
        this.srcVideo = srcVideo;
        this.editType = editType;
        destVideo = "";
    }

    /**
     * Any parse error is only logged, leaving the fields that were already set.
     */
    public void parseJson(JSONObject obj){
        try{
            
            // cover defaults to true when the key is absent; otherwise it is true only for the
            // value 1.
            cover = obj.has("cover") == false || obj.getLong("cover") == 1;
            if(obj.has("speed")){
                speed = (float) obj.getDouble("speed");
            }
            if(obj.has("bgmFilePath")){
                bgmPath = obj.getString("bgmFilePath");
            }
            if(obj.has("header")){
                String header1 = obj.getString("header");
            }
            if(obj.has("tail")){
                String tail1 = obj.getString("tail");
            }

            // An editType of -1 keeps the constructor's srcVideo and an empty destVideo.
            if(editType != -1 && obj.has("srcVideo")){
                srcVideo = obj.getString("srcVideo");
            }
            if(editType != -1 && obj.has("destVideo")){
                destVideo = obj.getString("destVideo");
                if(destVideo != null && !destVideo.isEmpty()){
                    try {
                        File editFile = new File(destVideo);
                        // Creates the destination file and any missing parent directories ahead of
                        // time. A path without a parent creates nothing.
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

            // timestamps is required. If the key is missing, the array keeps its previous value,
            // which is null on a first parse. A bad entry leaves later slots null.
            JSONArray timestampObj = obj.getJSONArray("timestamps");
            timestamps = new Timestamp[timestampObj.length()];
            for(int i=0;i<timestampObj.length();i++){
                timestamps[i] = new Timestamp();
                timestamps[i].startTime = timestampObj.getJSONObject(i).getLong("start");
                timestamps[i].endTime = timestampObj.getJSONObject(i).getLong("end");
            }
        }catch (Exception e){
            LogUtil.e("PSR VideoEditInfo",e.getMessage());
        }
    }
}
