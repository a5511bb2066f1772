package com.rallaria.srp.recorder;

/**
 * Filter held by Task; it decides whether a given task is accepted.
 */
public interface Condition {
    /**
     * 判断任务是否满足条件
     */
    boolean accept(Task task);
}
