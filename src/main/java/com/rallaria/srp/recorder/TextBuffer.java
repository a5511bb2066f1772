package com.rallaria.srp.recorder;

import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ordered text chunks in a concurrent queue that can be written out in bulk.
 */
public class TextBuffer implements Iterable<String> {
    public ConcurrentLinkedQueue<String> queue;
    public AtomicInteger count;

    public TextBuffer() {
        queue = new ConcurrentLinkedQueue<String>();
        count = new AtomicInteger(0);
    }

    /**
     * Reset the buffer and clear all accumulated text.
     */
    public void reset() {
        // The queue and the count are cleared one after the other, not as one atomic step.
        queue.clear();
        count.set(0);
    }

    @Override
    public Iterator<String> iterator() {
        return queue.iterator();
    }

    /**
     * Writes the contents of the buffer, in order written, to the given output writer.
     *
     * @param out writer that receives the text
     * @param buffer scratch buffer used to copy the text in chunks
     */
    public void writeTo(Writer out, final char[] buffer) {

        // A null or empty scratch buffer writes nothing and does not flush.
        if (buffer == null || buffer.length == 0) return;
        int capacity = buffer.length;
        int offset = 0;
        int remaining = capacity;
        int item;
        int chunk;

        try {
            for (String s : this) {
                item = s.length();
                // Copies each string in pieces sized to the free space, so one string can span
                // several writes. Example: capacity 4 with "abc" and "de" writes "abcd", then "e".
                for (int i = 0; item > 0;) {
                    if (remaining > item) {
                        chunk = item;
                    } else {
                        chunk = remaining;
                    }
                    s.getChars(i, i + chunk, buffer, offset);
                    remaining -= chunk;
                    offset += chunk;
                    item -= chunk;
                    i += chunk;

                    // buffer is full, write to out
                    if (remaining == 0) {
                        out.write(buffer, 0, capacity);
                        offset = 0;
                        remaining = capacity;
                    }
                }
            }

            // flush remains
            if (offset > 0) out.write(buffer, 0, offset);
            out.flush();

        } catch (Exception e) {
            // Write errors are only printed, and earlier chunks may already be written.
            e.printStackTrace();
        }
    }

}
