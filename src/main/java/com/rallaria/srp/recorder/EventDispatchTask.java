/*
 * Binds an event to a dispatcher so the dispatch can run later on whatever thread executes this
 * Runnable.
 */
package com.rallaria.srp.recorder;

/**
 * 把事件交给 {@link EventDispatcher} 分发的 Runnable。
 */
public final class EventDispatchTask implements Runnable {
    public EventDispatchTask(EventDispatcher target, Event eventInfo) {
        this.target = target;
        this.event = eventInfo;
    }

    public final EventDispatcher target;
    public final Event event;
    
    @Override
    public void run() {
        target.dispatch(event);
    }
}
