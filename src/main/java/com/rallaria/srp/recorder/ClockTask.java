/*
 * Runs up to 32 repeating timer tasks on one shared HandlerThread. schedule() puts a task in the
 * first empty slot of a static array and posts a message whose what is that slot index. The
 * handler looks the task up by that index and asks its Condition whether to continue; it then
 * either re-posts after the task's repeat delay or cancels the task. cancel() frees the slot and
 * drops its pending messages.
 */
package com.rallaria.srp.recorder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class ClockTask extends Task {
    
    public volatile boolean cancelled;
    
    public static HandlerThread clockThread;
    public static Handler clockHandler;
    
    /**
     * The array index is also the task's priority and its message code; a null entry marks a free
     * slot.
     */
    public static ClockTask[] slots; 

    public static ClockTask schedule(long loopTimeout, long timeout, Condition condition) {
        ClockTask task = null;
        synchronized (ClockTask.class) {
            ensureClockRunning();
            int freeSlot = -1;
            for (int i=0;i<slots.length;i++) {
                ClockTask slotTask = slots[i];
                if (slotTask == null) {
                    freeSlot = i;
                    break;
                }
            }
            if (freeSlot < 0) 
                return null;    // 不能超过32个计时事件
            
            // loopTimeout becomes the repeat delay the handler reads. timeout only delays the
            // first run, and a value of 0 or less runs it at once.
            task = new ClockTask(freeSlot, loopTimeout, condition);
            slots[freeSlot] = task;
            if (clockHandler != null) {
                if (timeout > 0) {
                    clockHandler.sendEmptyMessageDelayed(freeSlot, timeout);
                } else {
                    clockHandler.sendEmptyMessage(freeSlot);
                }
            }
        }
        return task;
    }
    
    public static void ensureClockRunning() {
        synchronized (ClockTask.class) {
            if (slots == null) {
                slots = new ClockTask[32];
            }
            if (clockThread == null) {
                clockThread = new HandlerThread("base.clock.service");
            }
            // Starts the clock thread on first use. The handler is built only once and is bound to
            // that thread's looper.
            if (!clockThread.isAlive()) {
                clockThread.start();
            }
            if (clockThread.isAlive()) {
                if (clockHandler == null) {
                    clockHandler = new Handler(clockThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            int taskPos = msg.what;
                            if (taskPos < 0 || taskPos >= slots.length)
                                return;
                            ClockTask task = slots[taskPos];
                            if (task == null)
                                return; //任务运行中被取消
                            Condition condition = task.filter;
                            if (condition == null)
                                return;
                            // A true result keeps the task going, after task.timeout ms or at once
                            // if that is 0 or less; a false result removes it.
                            if (condition.accept(task)) {
                                long time = task.timeout;
                                if (clockHandler != null) {
                                    if (time > 0) {
                                        clockHandler.sendEmptyMessageDelayed(taskPos, time);
                                    } else {
                                        clockHandler.sendEmptyMessage(taskPos);
                                    }
                                }
                            } else {
                                cancel(task);
                            }
                        }
                    };
                }
                
            }
        }
    }
    
    public static void cancel(ClockTask task) {
        if (task == null)
            return;
        synchronized (task) {
            task.cancelled = true;
        }
        int taskPos = task.priority;
        if (taskPos < 0 || taskPos >= slots.length)
            return;
        synchronized (ClockTask.class) {
            ClockTask slotTask = slots[taskPos];
            // The slot is cleared only if it still holds this task, so cancelling a task whose
            // index was already reused leaves the newer task alone.
            if (slotTask != null && slotTask == task) {
                slots[taskPos] = null;
                clockHandler.removeMessages(taskPos);
            }
        }
    }


    public ClockTask(int priority, long timeout, Condition filter) {
        super(priority, timeout, filter);
    }
}
