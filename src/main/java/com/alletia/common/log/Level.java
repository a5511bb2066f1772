package com.alletia.common.log;

/** Log levels; the Dart side sends their ordinals, so the order stays VERBOSE(0) to FATAL(5). */
public enum Level {
    VERBOSE, DEBUG, INFO, WARN, ERROR, FATAL
}
