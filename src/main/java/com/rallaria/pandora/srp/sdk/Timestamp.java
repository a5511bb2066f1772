package com.rallaria.pandora.srp.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time range of a video in milliseconds. The field names are read by the native codec.
 */
public class Timestamp {
    public long startTime;
    public long endTime;

    public Timestamp() {
    }

    public Timestamp(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start", startTime);
        json.put("end", endTime);
        return json;
    }
}
