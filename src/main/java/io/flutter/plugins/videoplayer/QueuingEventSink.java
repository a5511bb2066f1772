package io.flutter.plugins.videoplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import io.flutter.plugin.common.EventChannel;

/**
 * An implementation of {@link EventChannel.EventSink} that queues events up internally when the
 * delegate {@link EventChannel.EventSink} provided by {@link #setDelegate(EventChannel.EventSink)} has not
 * been set, or is null. When a valid delegate is subsequently set by calling {@link
 * #setDelegate(EventChannel.EventSink)}, the queued events will be flushed to it.
 */
final class QueuingEventSink implements EventChannel.EventSink {
    @Nullable
    private EventChannel.EventSink delegate;
    @NonNull
    private ArrayList<Object> pendingEvents = new ArrayList<>();
    private boolean endOfStream = false;

    private void enqueue(Object event) {
        // Once the end of stream has been sent, later events are dropped.
        if (endOfStream) {
            return;
        }
        pendingEvents.add(event);
    }

    private void flush() {
        if (delegate == null) {
            return;
        }
        // Events go out in arrival order, and the list is cleared only after all of them are
        // delivered.
        int size = pendingEvents.size();
        for (int i = 0; i < size; i++) {
            Object event = pendingEvents.get(i);
            // The marker maps to endOfStream(), an envelope to error(), and anything else, null included, to
            // success().
            if (event instanceof EndOfStreamMarker) {
                this.delegate.endOfStream();
            } else if (event instanceof ErrorEnvelope) {
                ErrorEnvelope errorEnvelope = (ErrorEnvelope)event;
                this.delegate.error(
                        errorEnvelope.errorCode,
                        errorEnvelope.errorMessage,
                        errorEnvelope.errorDetails);
            } else {
                this.delegate.success(event);
            }
        }
        pendingEvents.clear();
    }

    @Override
    public void endOfStream() {
        // The marker is queued and flushed before endOfStream is set. Setting the flag first would
        // drop the marker itself.
        enqueue(new EndOfStreamMarker());
        flush();
        endOfStream = true;
    }

    /**
     * Flushes anything queued so far. Passing null makes later events queue again.
     */
    public void setDelegate(@Nullable EventChannel.EventSink delegate) {
        this.delegate = delegate;
        flush();
    }

    @Override
    public void error(
            @NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
        enqueue(new ErrorEnvelope(errorCode, errorMessage, errorDetails));
        flush();
    }

    @Override
    public void success(@Nullable Object event) {
        enqueue(event);
        flush();
    }

    private static class ErrorEnvelope {
        @NonNull String errorCode;
        @Nullable String errorMessage;
        @Nullable Object errorDetails;

        ErrorEnvelope(
                @NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }
    }

    private static class EndOfStreamMarker {}
}
