/*
 * Handles taps on the recording panel's control layout and drives the panel from them. onClick
 * debounces the tapped view, then branches on the ordinal of the owning RecordDialog's state. One
 * branch shows the expand dialog through RecordManager. Another cancels the clock task and icon
 * animation, asks the listener to stop, and marks the manager's panel as encoding. A third asks
 * the listener to reset. cancelAnimation and setReddotVisible need recordIcon and label bound
 * first.
 */
package com.rallaria.srp.recorder;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;

public class RecordControlView implements View.OnClickListener {

    public ClockTask timer;
    public RelativeLayout rootLayout;
    public ImageView recordIcon;
    public ImageView stopIcon;
    public String statusText;
    public TextView label;
    public Context context;
    public RecordControlListener listener;
    public volatile boolean pending = false;
    public ProgressWheel progressWheel;
    public RoundProgressView progressView;
    public ObjectAnimator animator;
    public int clickCount = 0;
    public long startTime = 0;
    public boolean recording = false;
    public boolean paused = false;
    public long pauseStartTime = -1L;
    public long pausedDuration;
    public ImageView redDot;
    public boolean viewsBound;
    public long lastTapTime;
    public ClockTask pauseTimer;
    public RecordDialog panel;

    public RecordControlView(RecordDialog controlPanel, Context context, RecordControlListener listener) {
        this.context = context;
        this.panel = controlPanel;
        this.listener = listener;
        DefaultSettings.instance.getMinRecordDuration(2000);
    }


    public final void cancelAnimation() {
        if (animator != null) {
            // The repeat count is cleared before cancel so a repeating animation cannot start
            // again, and the icon is left fully opaque.
            animator.setRepeatCount(0);
            animator.cancel();
            animator.end();
            recordIcon.setAlpha(1f);
        }
    }

    public final void cancelTimer() {
        if (timer != null) {
            ClockTask.cancel(timer);
        }
    }

    @Override
    public void onClick(final View v) {
        // Disabling the view for 500 ms drops repeated taps during that window.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500L);
        // The id is looked up by resource name, so only the view named record_layout reacts and
        // other clicks do nothing.
        int id = DisplayUtil.getViewId(context, "record_layout");
        if (v.getId() == id) {
            // the panel state is matched by its ordinal
            switch (panel.state.ordinal()) {
                case 0: {
                    //启动窗口
                    RecordManager.getInstance().dismiss();
                    RecordManager manager = RecordManager.getInstance();
                    ExpandDialog dialog = manager.clickPanel;
                    if (dialog != null && !dialog.removed) {
                        dialog.runOnMainThread(dialog.showTask);
                        return;
                    }
                    manager.clickPanel = new ExpandDialog(context);
                    // The new dialog's visibility follows the manager's controlUI flag.
                    manager.clickPanel.setUiVisible(manager.controlUI);
                    manager.clickPanel.recorder = RecordManager.protocol;
                    manager.clickPanel.runOnMainThread(manager.clickPanel.showTask);
                    break;
                }
                case 1: {
                    //停止录屏
                    ClockTask.cancel(timer);
                    cancelAnimation();
                    if (listener != null) {
                        listener.onRecordStopRequested();
                        //let panel show encoding status
                        RecordDialog recordPanel = RecordManager.getInstance().panel;
                        // The switch to ENCODING happens only when a listener exists and the
                        // manager still holds a panel.
                        if (recordPanel != null) {
                            recordPanel.state = RecordDialog.RecordState.ENCODING;
                            SrCommon.runOnMainThread(new StateRefreshTask(recordPanel));
                        }
                    }
                    break;
                }
                // Ordinals other than 0, 1 and 3 do nothing.
                case 3:
                    if (listener != null) {
                        listener.onResetRequested();
                    }
                    break;
            }

        }
    }

    public final void setReddotVisible(boolean visible) {
        // An id of 0 leaves the label with no left drawable.
        int icon = 0;
        if (visible) {
            icon = DisplayUtil.getDrawableId(context, "psr_reddot_bg");
        }
        label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }


    public void setVisible(boolean visible) {
        // Unlike setReddotVisible, this does nothing while the label is unbound.
        if (label != null) {
            label.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callbacks run from onClick, on the thread that delivers the click.
     */
    public interface RecordControlListener {

        void onRecordStopRequested();

        void onResetRequested();
    }

}
