package io.flutter.plugins.videoplayer;

/** Pre-cache task priorities; PriorityFuture.COMPARATOR runs lower ordinals first. */
public enum Priority {
    HIGH, MIDDLE, LOW
}
