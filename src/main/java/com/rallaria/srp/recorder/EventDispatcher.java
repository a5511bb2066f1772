package com.rallaria.srp.recorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subscriber table: for each event source (equal by name) the sinks are kept per event code.
 */
public class EventDispatcher {
    public final HashMap<EventSource, SparseListMap<EventSink>> table = new HashMap<>();

    /**
     * A sink already subscribed to a code is not added again, so it gets each event once.
     */
    public synchronized void subscribe(EventSink sink, EventSource source, int... whats) {
        SparseListMap<EventSink> sinks = table.get(source);
        if (sinks == null) {
            sinks = new SparseListMap<>();
            table.put(source, sinks);
        }
        for (int what : whats) {
            ArrayList<EventSink> list = sinks.values.get(what);
            if (list == null) {
                list = new ArrayList<>();
                sinks.values.put(what, list);
            }
            if (!list.contains(sink)) {
                list.add(sink);
            }
        }
    }

    public synchronized void unsubscribe(EventSink sink, EventSource source, int... whats) {
        SparseListMap<EventSink> sinks = table.get(source);
        if (sinks == null) {
            return;
        }
        for (int what : whats) {
            List<EventSink> list = sinks.getList(what);
            if (list != null) {
                list.remove(sink);
            }
        }
    }

    /**
     * Delivers to a copy of the subscriber list, so a sink may unsubscribe while it consumes.
     */
    public void dispatch(Event event) {
        List<EventSink> targets;
        synchronized (this) {
            SparseListMap<EventSink> sinks = table.get(event.source);
            List<EventSink> list = sinks == null ? null : sinks.getList(event.what);
            if (list == null || list.isEmpty()) {
                return;
            }
            targets = new ArrayList<>(list);
        }
        for (EventSink sink : targets) {
            sink.consume(event);
        }
    }
}
