/*
 * Static factory for NotificationChannel. TargetApi only silences the lint check, so callers must
 * check for API 26 before calling create.
 */
package compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;

/**
 * Builds notification channels (API 26 and above).
 */
@TargetApi(26)
public class NotificationChannels {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
