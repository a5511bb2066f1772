/*
 * Passes a log call on to the subclass's write only when the logger is enabled and the call's
 * level bits are all set in the logLevel mask.
 */
package com.rallaria.srp.recorder;

public abstract class AbstractLogger {
	/** bitmask of the log levels that are written */
	public volatile int logLevel = 60;
	/** Defines whether or not this Logger implementation is enabled */
	public volatile boolean enabled = true;
	public SingletonHolder formatter = SingletonHolder.INSTANCE;

    public AbstractLogger(int logLevel, boolean enabled, SingletonHolder formatter) {
        setLevel(logLevel);
        setEnabled(enabled);
        setFormatter(formatter);
    }

    public AbstractLogger() {
        this(60, true, SingletonHolder.INSTANCE);
    }

    public void setLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setFormatter(SingletonHolder formatter) {
        this.formatter = formatter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(int logLevel, Thread thread, long timestamp, String tag, String message, Throwable throwable) {
        // The level passes only if all its bits are in the mask: with the default 60 (binary
        // 111100), level 4 or 12 is written and level 2 is dropped. Level 0 always passes, because
        // 0 equals 60 & 0.
        if (enabled && logLevel == (this.logLevel & logLevel)) {
            write(logLevel, thread, timestamp, tag, message, throwable);
        }
    }

    public abstract void write(int logLevel, Thread thread, long timestamp, String tag, String message, Throwable throwable);

}
