package com.rallaria.srp.recorder;

/**
 * The record status bus: the record service sends its status codes (1000 to 1004) from the source
 * "RecordStatus", and the subscribed panels get them on the main thread.
 */
public class RecordStatusDispatcher {
    public static final EventDispatcher dispatcher = new EventDispatcher();

    public static void subscribe(EventSink sink, String sourceName, int... whats) {
        dispatcher.subscribe(sink, new EventSource(sourceName, null), whats);
    }

    public static void unsubscribe(EventSink sink, EventSource source, int... whats) {
        dispatcher.unsubscribe(sink, source, whats);
    }

    /**
     * Always posted, also from the main thread, because the sinks build and remove panels.
     */
    public static void dispatch(EventSource source, int what, Event.Rank rank, Object params) {
        Event event = new Event();
        event.source = source;
        event.what = what;
        event.params = params;
        event.eventRank = rank;
        SrCommon.mainHandler.post(new EventDispatchTask(dispatcher, event));
    }
}
