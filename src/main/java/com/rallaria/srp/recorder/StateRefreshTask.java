/*
 * Applies the panel's RecordState to its RecordControlView. run() reads panel.state and sets the
 * record icon, progress view and progress wheel, along with the blinking animator and the
 * one-second timer. The timer's Condition calls showElapsed each second and returns false to stop
 * once the state is no longer RECORDING or the ClockTask is cancelled. The view's recording,
 * startTime, pausedDuration and pauseStartTime fields carry the clock between runs, so repeated
 * runs in RECORDING keep counting from the first start.
 */
package com.rallaria.srp.recorder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Message;
import android.view.View;

/**
 * Draws the record bubble for its panel's state. Runs on the main thread, and only once the
 * panel's views are bound.
 */
public class StateRefreshTask implements Runnable {
    /**
     * Read both by run() and by the timer Condition, which checks panel.state again on every tick.
     */
    public final RecordDialog panel;

    public StateRefreshTask(RecordDialog panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        final RecordControlView view = panel.floatView;
        // Until viewsBound is true nothing is touched, not even the red dot.
        if (!view.viewsBound) {
            return;
        }
        // The red dot is the only view checked for null, and its visibility follows the static
        // RecordDialog.redDotVisible in every state.
        if (view.redDot != null) {
            view.redDot.setVisibility(RecordDialog.redDotVisible ? View.VISIBLE : View.GONE);
        }
        switch (panel.state) {
            case INIT:
                // Clearing recording here means the next RECORDING run resets the clock instead of
                // continuing it.
                view.cancelTimer();
                view.cancelAnimation();
                view.recording = false;
                view.recordIcon.setVisibility(View.VISIBLE);
                view.progressView.setVisibility(View.GONE);
                view.progressWheel.setVisibility(View.GONE);
                view.setVisible(false);
                break;
            case RECORDING:
                // Only the change into RECORDING resets startTime and the pause bookkeeping; a
                // second run while already recording keeps the original start.
                if (!view.recording) {
                    view.recording = true;
                    view.startTime = System.currentTimeMillis();
                    view.pausedDuration = 0;
                    view.pauseStartTime = -1L;
                }
                view.recordIcon.setVisibility(View.VISIBLE);
                view.progressView.setVisibility(View.GONE);
                // The zero label is soon replaced, because showElapsed below posts the real time
                // when recording and statusText is null.
                view.label.setText(TimeFormatter.format(0, 2));
                view.setVisible(true);
                // The old animator is cancelled before the field is replaced, so an earlier
                // infinite animation is not left running unreferenced.
                view.cancelAnimation();
                // Alpha goes from 1 to 0.2 in 800 ms and reverses without end, so one full blink
                // takes 1600 ms.
                view.animator = ObjectAnimator.ofFloat(view.recordIcon, "alpha", 1f, 0.2f);
                view.animator.setDuration(800);
                view.animator.setRepeatMode(ValueAnimator.REVERSE);
                view.animator.setRepeatCount(ValueAnimator.INFINITE);
                view.animator.start();
                // Cancelling first keeps a single timer alive across repeated runs; the new one
                // fires after 1000 ms and then every 1000 ms.
                view.cancelTimer();
                view.timer = ClockTask.schedule(1000, 1000, new Condition() {
                    @Override
                    public boolean accept(Task task) {
                        if (panel.state != RecordDialog.RecordState.RECORDING || ((ClockTask) task).cancelled) {
                            return false;
                        }
                        showElapsed(view);
                        return true;
                    }
                });
                // An immediate call updates the wheel and label without waiting for the first
                // tick.
                showElapsed(view);
                break;
            case ENCODING:
                view.cancelTimer();
                view.cancelAnimation();
                view.recording = false;
                // ENCODING shows only the progress view; the bubble's own visibility is left as it
                // was.
                view.recordIcon.setVisibility(View.GONE);
                view.progressWheel.setVisibility(View.GONE);
                view.progressView.setVisibility(View.VISIBLE);
                break;
            case PREVIEW:
                view.cancelTimer();
                view.cancelAnimation();
                view.recording = false;
                // PREVIEW brings the icon back and hides the progress view, but leaves the wheel
                // and the bubble visibility unchanged.
                view.recordIcon.setVisibility(View.VISIBLE);
                view.progressView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Recorded time, without the pauses: the label shows it as mm:ss and the wheel fills toward
     * the shortest file kept (FreeRecordMinDuration), then hides.
     */
    public final void showElapsed(final RecordControlView view) {
        long now = System.currentTimeMillis();
        // Adds the pause still in progress when pauseStartTime is not -1. For example, with 10000
        // ms since start, pausedDuration 2000 and a pause begun 1000 ms ago, paused is 3000 and
        // elapsed is 7000.
        long paused = view.pausedDuration + (view.pauseStartTime != -1L ? now - view.pauseStartTime : 0);
        // The clamp keeps elapsed at zero if the wall clock moved backwards.
        final long elapsed = Math.max(0, now - view.startTime - paused);
        int minDuration = DefaultSettings.instance.getMinRecordDuration(2000);
        // Progress is in degrees: 500 ms of a 2000 ms minimum gives 90, and reaching the minimum
        // gives 360. A minimum of 0 always takes the 360 branch, so there is no division by zero.
        int progress = elapsed >= minDuration ? 360 : (int) (elapsed * 360 / minDuration);
        // Sends message what 0 to uiHandler, with the progress boxed as obj.
        Message.obtain(panel.uiHandler, 0, progress).sendToTarget();
        SrCommon.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so a tick landing after recording stopped does not
                // overwrite the label. For example, 7000 ms elapsed shows format(7, 2).
                if (view.recording && view.statusText == null) {
                    view.label.setText(TimeFormatter.format((int) (elapsed / 1000), 2));
                }
            }
        });
    }
}
