package com.rallaria.srp.recorder;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File logger: lines are queued in a TextBuffer and appended to the log file in
 * TraceLogger.getLogDirectory() in batches. The level mask starts at 63 (every level).
 */
public class TraceConfig extends AbstractLogger {
    public final LogConfig config;
    public final TextBuffer buffer = new TextBuffer();
    public final char[] chars = new char[4096];
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public TraceConfig(LogConfig config) {
        super(63, true, SingletonHolder.INSTANCE);
        this.config = config;
    }

    @Override
    public synchronized void write(int logLevel, Thread thread, long timestamp, String tag, String message, Throwable throwable) {
        buffer.queue.add(timeFormat.format(new Date(timestamp)) + " " + logLevel + " [" + thread.getName() + "] " + tag + ": " + message + "\n");
        if (buffer.count.incrementAndGet() >= config.flushLines || logLevel >= 16) {
            flush();
        }
    }

    /**
     * Write failures drop the queued lines; logging must not fail its caller.
     */
    public synchronized void flush() {
        try {
            File dir = TraceLogger.getLogDirectory();
            if (dir == null) {
                return;
            }
            dir.mkdirs();
            File file = new File(dir, config.fileName);
            boolean append = file.length() < config.maxFileSize;
            FileWriter out = new FileWriter(file, append);
            try {
                buffer.writeTo(out, chars);
            } finally {
                out.close();
            }
        } catch (Exception ignore) {
        } finally {
            buffer.reset();
        }
    }
}
