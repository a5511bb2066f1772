/*
 * Checks QueuingEventSink. Events sent before a delegate exists are held and replayed in order
 * once setDelegate supplies one, and later events go straight through. Clearing the delegate
 * queues events again, so "buffering" and the end are only seen after the delegate returns.
 * "late", sent after endOfStream, is never delivered.
 */
package io.flutter.plugins.videoplayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.flutter.plugin.common.EventChannel;

import static org.junit.Assert.assertEquals;

public class QueuingEventSinkTest {
    private final List<String> seen = new ArrayList<>();
    /**
     * Records each call as a string, so the test can compare the whole delivery order, including
     * errors and the end of stream.
     */
    private final EventChannel.EventSink dart = new EventChannel.EventSink() {
        @Override
        public void success(Object event) {
            seen.add("success " + event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            seen.add("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void endOfStream() {
            seen.add("end");
        }
    };

    @Test
    public void queuesUntilADelegateThenFlushesInOrderAndDropsAfterTheEnd() {
        QueuingEventSink sink = new QueuingEventSink();
        sink.success("initialized");
        sink.error("VideoError", "bad source", null);
        sink.success(null);
        assertEquals(List.of(), seen);

        sink.setDelegate(dart);
        sink.success("completed");
        assertEquals(Arrays.asList("success initialized", "error VideoError bad source", "success null",
                "success completed"), seen);

        sink.setDelegate(null);
        sink.success("buffering");
        sink.endOfStream();
        sink.success("late");
        sink.setDelegate(dart);
        assertEquals(Arrays.asList("success initialized", "error VideoError bad source", "success null",
                "success completed", "success buffering", "end"), seen);
    }
}
