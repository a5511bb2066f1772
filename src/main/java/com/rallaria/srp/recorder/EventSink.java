package com.rallaria.srp.recorder;

/**
 * <p>
 * 消息目的地接口，所有订阅消息都需要实现 {@link EventSink#consume}接口。
 * </p>
 * 
 * @see Event
 * 
 */
public interface EventSink {
    /**
     * 消费消息
     */
    void consume(Event event);
}
