// Stand-in for the TouchShare OBB source, which this repo does not hold: it finds no data, so the
// download task falls back to the Google Play download.
package com.evrivel.ue4;

import java.io.File;

final class TouchShareSource {
    static boolean fetchObb(File obbDir) {
        return false;
    }
}
