/*
 * Predicate interface whose accept method decides whether a given Event passes.
 */
package com.rallaria.srp.recorder;

public interface EventFilter {
    /**
     * 接收消息，判断是否允许接受
     */
    boolean accept(Event event);
}
