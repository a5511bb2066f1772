package com.tencent.imsdk.android.tools;

import android.app.Activity;

public class T {
    /** The game's current activity, handed in at SDK init. */
    public static volatile Activity mGlobalActivityUpToDate;
}
