/*
 * Identifies an event source by a non-empty name plus an optional sender object. Equality and
 * hashing depend only on the name, so two sources with the same name but different senders are
 * equal and share a hash bucket. The sender appears only in toString.
 */
package com.rallaria.srp.recorder;

/**
 * <p>
 * 消息源
 * </p>
 * 
 */
public class EventSource {
    public String eventName;
    public Object sender = null;

    /**
     * Create a new event source.
     * 
     * @param theEventName
     *            Name of event source.
     * @throws NullPointerException
     *             If <code>theEventName</code> is <code>null</code> or empty.
     */
    public EventSource(final String theEventName, final Object sender) {
        // A null name and an empty name both throw NullPointerException, not
        // IllegalArgumentException.
        if (theEventName == null
                || theEventName.length() == 0) {
            throw new NullPointerException("The mEventName of EventSource cannot be empty");
        }

        this.eventName = theEventName;
        this.sender = sender;
    }

    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject) {
            return true;
        }

        if (theObject == null) {
            return false;
        }

        // Compares exact classes, so an instance of a subclass never equals an EventSource.
        if (EventSource.class != theObject.getClass()) {
            return false;
        }

        final EventSource es = (EventSource) theObject;
        if (this.eventName == null) {
            if (es.eventName != null) {
                return false;
            }
        } else {
            if (!eventName.equals(es.eventName)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the name; for example, name "a" gives 31 + 97 = 128.
        return 31
                + (eventName == null ? 0 : eventName.hashCode());
    }

    @Override
    public String toString() {
        return "EventSource [mName=" + eventName + ", mSender=" + sender + "]";
    }

}
