/*
 * Holds one mutable flag, enabled, which starts out false.
 */
package io.flutter.plugins.videoplayer;

class PlaybackOptions {
    public boolean enabled = false;
}
