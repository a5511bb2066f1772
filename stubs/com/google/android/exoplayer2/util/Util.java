// Stand-in for ExoPlayer 2's Util: infers the content type of a media Uri as ExoPlayer does
// (C.CONTENT_TYPE_DASH 0, SS 1, HLS 2, RTSP 3, OTHER 4).
package com.google.android.exoplayer2.util;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Pattern;

public final class Util {
    private static final Pattern ISM_PATH_PATTERN =
            Pattern.compile(".*\\.isml?(?:/(manifest(.*))?)?", Pattern.CASE_INSENSITIVE);

    private Util() {
    }

    public static int inferContentType(Uri uri) {
        if ("rtsp".equalsIgnoreCase(uri.getScheme())) {
            return 3;
        }
        String path = uri.getPath();
        if (path == null) {
            return 4;
        }
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".mpd")) {
            return 0;
        } else if (lower.endsWith(".m3u8")) {
            return 2;
        }
        return ISM_PATH_PATTERN.matcher(path).matches() ? 1 : 4;
    }
}
