package com.rallaria.srp.recorder;

/**
 * File log settings: the file name in TraceLogger.getLogDirectory(), how many lines are queued
 * before they are written (errors are written at once) and the size at which the file starts over.
 */
public class LogConfig {
    public String fileName = "psr_trace.log";
    public int flushLines = 32;
    public long maxFileSize = 4 * 1024 * 1024;
}
