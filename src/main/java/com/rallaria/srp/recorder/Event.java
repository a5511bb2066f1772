/*
 * Holds one event: its number, source, parameters, flags and rank. toString is for logs and leaves
 * out flags.
 */
package com.rallaria.srp.recorder;

/**
 * 事件信息，包含事件号、来源、参数和事件等级。
 */
public final class Event {
    public static enum Rank {
        NORMAL,
        SYSTEM,
        CORE,
    }

    public EventSource source;
    public int what;
    public Object params;
    public int flags = 0;
    public Rank eventRank;
    
    
    @Override
    public String toString() {
        return "Event [what=" + what + ", source=" + source + ", params=" + params + ", eventRank=" + eventRank + "]";
    }
}
