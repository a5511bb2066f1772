/*
 * Formats a count of seconds as mm:ss (hms 2) or hh:mm:ss (hms 3). Every call reuses one static
 * StringBuilder and Formatter.
 */
package com.rallaria.srp.recorder;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatter {
    public static StringBuilder sb = new StringBuilder();
    public static Formatter formatter = new Formatter(sb, Locale.getDefault());

    /**
     * 时间格式转化
     * @return 返回格式化之后的字符串时间
     */
    public static String format(int seconds, int hms){
        if (seconds < 0) return "未知";

        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so hms 3 yields
        // "01:02:05" and hms 2 yields "02:05" with the hour dropped. Any other hms value, or a
        // negative input, returns the placeholder.
        int mS = seconds % 60;
        int mM = (seconds / 60) % 60;
        int mH = seconds / 3600;

        String r = "未知";
        // The Formatter appends to sb, so it is emptied before each call or the results would pile
        // up.
        sb.setLength(0);
        switch (hms) {
            case 2:
                r = formatter.format("%02d:%02d", mM, mS).toString();
                break;
            case 3:
                r = formatter.format("%02d:%02d:%02d", mH, mM, mS).toString();
                break;
        }
        return r;
    }
}
