// Stand-in for the engine's generated expansion-file glue: the main OBB of this version code in
// getObbDir(), present and not empty, counts as delivered.
package com.evrivel.ue4;

import android.app.Activity;

import java.io.File;

public class DownloadShim {
    static boolean expansionFilesDelivered(Activity activity) {
        try {
            int versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
            File obb = new File(activity.getObbDir(),
                    "main." + versionCode + "." + activity.getPackageName() + ".obb");
            return obb.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
