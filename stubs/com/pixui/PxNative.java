// Stand-in for the PixUI engine's Java bridge (the engine ships the real one): the recorder reads
// its field and posts its events to it by reflection; here the events are only logged.
package com.pixui;

import android.util.Log;

public class PxNative {
    public static int a;

    public static void pxPostMessage(int eventID, int errorCode, String extraInfo) {
        Log.i("PxNative", "pxPostMessage " + eventID + " " + errorCode + " " + extraInfo);
    }
}
