/*
 * Base task holding a timeout, a priority and a Condition filter, all set through setters in the
 * constructor. setTimeout alone is not final, so a subclass override runs during construction.
 */
package com.rallaria.srp.recorder;

public abstract class Task {
    public long timeout = 10000;
    public int priority = -1;
    public Condition filter;

    public final void setPriority(int priority) {

        this.priority = priority;
    }

    public void setTimeout(long timeout) {

        this.timeout = timeout;
    }

    public final void setFilter(Condition filter) {

        this.filter = filter;
    }

    public Task(int priority, long timeout, Condition filter) {

        setTimeout(timeout);
        setPriority(priority);
        setFilter(filter);
    }
}
