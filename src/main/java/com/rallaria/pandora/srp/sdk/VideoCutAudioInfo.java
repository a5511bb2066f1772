package com.rallaria.pandora.srp.sdk;

/**
 * One cut/merge job handed to the native cutter. The field names are read by the native codec.
 */
public class VideoCutAudioInfo {
    public int eventID = -1;
    public boolean withCover;
    public String headerVideoPath;
    public String tailVideoPath;
    public String srcVideoPath;
    public String destVideoPath;
    public String srcAudioFilePath;
    public float speed;
    public Timestamp[] timestamps;
    public Timestamp[] actualTimestamps;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }
}
