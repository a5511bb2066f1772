/*
 * Shows the floating record-control bubble and keeps its state in step with recording events.
 * onCreate loads the red-dot flag, inflates the layout by resource name and places the window from
 * a saved point or from ratio settings. It then binds the layout's views into floatView and may
 * scale them. RecordStatus events 1000 and 1001 move state to PREVIEW or INIT and refresh it on
 * the main thread. Event 1000 also starts a one-second poll on uiHandler that keeps the bubble
 * visible for three ticks and then hides it. uiHandler also applies progress and red-dot messages,
 * and the status subscription is taken in the constructor and dropped in onDestroy.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecordDialog extends MovableClickFloatPanel {
    /**
     * 录制状态
     */
    public enum RecordState {
        INIT,       //初始化，默认状态
        RECORDING, //录制中
        ENCODING,   //编码中
        PREVIEW, //预览状态
    }

    public RecordDialog.RecordState state;
    /**
     * Both fields start at INIT; the status events change only state.
     */
    public RecordDialog.RecordState previousState = state = RecordState.INIT;

    public RecordControlView floatView;
    /**
     * Static, so every dialog shares it; onCreate reloads it from preferences and message 1
     * overwrites it.
     */
    public static boolean redDotVisible = false; // 红点是否显示

    /**
     * Number of poll ticks shown since the last hide; message 2 resets it at 3.
     */
    public int pollCount = 0;

    /**
     * When set, onStart reports result code 1005 through recorder if one exists.
     */
    public boolean notifyOnShow = false;

    public String logTag = "PSR RecordDialog";

    /**
     * Running it only removes any still-pending copy of itself from uiHandler.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            cancelHideTask();
        }
    };

    public RecordDialog(Context context, RecordControlView.RecordControlListener listener) {
        super(context);
        floatView = new RecordControlView(this, context, listener);

        // Skipped entirely when the hardware encoder is in use.
        registerStatusListener();
    }

    @Override
    public void onDragStart() {
        cancelHideTask();
    }

    /**
     * Called on drag start, on a gone view, on stop and on destroy, so a pending hideRunnable
     * never fires after any of these.
     */
    public final void cancelHideTask() {
        uiHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Called when a move to a position finds the bubble GONE; the bubble stays as it is.
     */
    public void onViewGone() {
        cancelHideTask();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and never reaches the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate() {
        lifecycleCalled = true;
        // The bubble shows the saved red dot, which the menu may have changed while it was open.
        SharedPreferences prefs = RedDotSettings.instance.prefs;
        redDotVisible = prefs != null && prefs.getBoolean("is_open_red_dot", false);
        // The layout is looked up by name at runtime, so a renamed resource is not caught at build
        // time; a null context yields id 0.
        int layoutId = context == null ? 0
                : context.getResources().getIdentifier("psr_layout_float_record", "layout", context.getPackageName());
        // Clearing first keeps a repeated onCreate from stacking a second copy of the layout.
        contentView.removeAllViews();
        LayoutInflater.from(contentView.getContext()).inflate(layoutId, contentView);
        // Runs before the views below are looked up in contentView.
        measureContent();

        RecordControlView controlView = floatView;
        String savedX = DefaultSettings.instance.getString("x");
        String savedY = DefaultSettings.instance.getString("y");
        // Saved y is flipped so it counts up from the bottom; when both parse to 0, x is 0 and y
        // is 1.0, which after clamping places the bubble at the left edge, half its height above
        // the bottom.
        PointF ratio = new PointF(ValueParser.parseOrDefault(savedX, 0.0F).floatValue(),
                1.0F - ValueParser.parseOrDefault(savedY, 0.0F).floatValue());
        Point point = loadSavedPosition();
        float x = ratio.x;
        float y = ratio.y;
        WindowManager windowManager = (WindowManager) controlView.context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = controlView.panel.getWindowParams();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // A -1 in either coordinate from loadSavedPosition means no saved point, and the ratio
        // settings are used instead.
        if (point.x != -1 && point.y != -1) {
            if (point.equals(0, 0)) {
                params.x = 0;
                params.y = 0;
            } else {
                params.x = point.x;
                params.y = point.y;
            }
        } else {
            // 不大于 1 的值按屏幕比例处理，更大的值按像素处理
            if (x < 0.0F) {
                params.x = 0;
            } else if (x <= 1.0F) {
                // The ratio marks the bubble's center: a width of 1080, x of 0.5 and content 200
                // wide give 540 - 100 = 440; a negative result is clamped to 0.
                params.x = (int) (metrics.widthPixels * x - controlView.panel.contentView.getMeasuredWidth() / 2);
                if (params.x < 0) {
                    params.x = 0;
                }
            } else {
                // Values above 1 are used as pixels, so 300.0 gives 300.
                params.x = (int) x;
            }
            if (y < 0.0F) {
                // y below 0, meaning a saved y above 1, pins the bubble to the bottom edge.
                params.y = metrics.heightPixels - controlView.panel.contentView.getMeasuredHeight();
            } else if (y <= 1.0F) {
                params.y = (int) (metrics.heightPixels * y - controlView.panel.contentView.getMeasuredHeight() / 2);
                if (params.y < 0) {
                    params.y = 0;
                }
            } else {
                // y above 1 comes from a negative saved y, so a saved -299 gives a y of 300
                // pixels.
                params.y = (int) y;
            }
        }

        // Config 100005 makes the bubble fixed in place.
        if (ConfigStore.getBoolean(100005, false)) {
            lockDrag();
        }

        RecordControlView view = floatView;
        // Views are found by resource name in the layout just inflated; viewsBound is set only
        // after all six lookups.
        view.rootLayout = (RelativeLayout) contentView.findViewById(DisplayUtil.getViewId(view.context, "record_layout"));
        view.rootLayout.setOnClickListener(view);
        view.progressWheel = (ProgressWheel) contentView.findViewById(DisplayUtil.getViewId(view.context, "pb_progress"));
        view.recordIcon = (ImageView) contentView.findViewById(DisplayUtil.getViewId(view.context, "img_record_start"));
        view.redDot = (ImageView) contentView.findViewById(DisplayUtil.getViewId(view.context, "red_dot"));
        view.progressView = (RoundProgressView) contentView.findViewById(DisplayUtil.getViewId(view.context, "record_encoding_progress_bar"));
        view.label = (TextView) contentView.findViewById(DisplayUtil.getViewId(view.context, "txt_status"));
        view.viewsBound = true;

        float scaleX = ConfigStore.getFloat(103211, 1.0F);
        float scaleY = ConfigStore.getFloat(103212, 1.0F);
        // Scaling runs only when both factors differ from 1; a pair of 1.2 and 1.0 leaves the view
        // unchanged.
        if (scaleX != 1.0F && scaleY != 1.0F) {
            ViewGroup.LayoutParams layoutParams = view.rootLayout.getLayoutParams();
            layoutParams.width = (int) (layoutParams.width * scaleX);
            layoutParams.height = (int) (layoutParams.height * scaleY);
            view.rootLayout.setLayoutParams(layoutParams);
            DisplayUtil.scaleView(view.rootLayout, scaleX, scaleY);
            view.rootLayout.requestLayout();
            view.rootLayout.invalidate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (notifyOnShow && recorder != null) {
            recorder.dispatchResult(1, 1005, "float record dialog showed");
        }
    }

    @Override
    public void onStop() {
        cancelHideTask();
        lifecycleCalled = true;
        savePosition();
    }

    @Override
    public void onDestroy() {
        cancelHideTask();
        super.onDestroy();

        // The pause timer belongs to floatView and is cancelled here, after the base teardown.
        if (floatView.pauseTimer != null) {
            ClockTask.cancel(floatView.pauseTimer);
        }

        unRegisterStatusListener();
    }

    public EventSink recordStatusListener = new EventSink() {
        @Override
        public void consume(Event event) {
            if (event != null) {
                switch (event.what) {
                    // Marks floatView's own panel as PREVIEW and refreshes it on the main thread.
                    case 1000: {
                        RecordDialog dialog = floatView.panel;
                        dialog.state = RecordState.PREVIEW;
                        SrCommon.runOnMainThread(new StateRefreshTask(dialog));
                    }

                    // 开始轮询，启动后检查是否需要悬浮球显示
                    Message msg = Message.obtain();
                    // Still part of case 1000: the poll starts at once, and message 2 then
                    // reschedules itself every 1000 ms; case 1001 never starts it.
                    msg.what = 2;
                    msg.obj = null;
                    uiHandler.sendMessage(msg);
                    break;
                    case 1001: {
                        RecordDialog dialog = RecordDialog.this;
                        // Event 1001 only resets the state to INIT and refreshes it; no poll
                        // follows.
                        dialog.state = RecordState.INIT;
                        SrCommon.runOnMainThread(new StateRefreshTask(dialog));
                    }
                    break;
                }
            }
        }
    };

    /**
     * Bound to the main looper, so each message runs on the UI thread whatever thread sent it.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: {
                    // obj must be an Integer; a null would throw when unboxed.
                    int progress = (int) msg.obj;
                    LogUtil.i(logTag, "progress =" + progress);

                    if (floatView.progressWheel != null) {
                        // At 360 or more the wheel is hidden and not updated.
                        if (progress >= 360) {
                            floatView.progressWheel.setVisibility(View.GONE);
                            return;
                        }
                        floatView.progressWheel.setVisibility(View.VISIBLE);
                        floatView.progressWheel.setProgress(progress);
                    }
                    break;
                }
                case 1: {
                    // obj must be a Boolean; the value is stored in the static flag, shown on the
                    // view and persisted.
                    boolean redDot = (boolean) msg.obj;
                    LogUtil.i(logTag, "redDot =" + redDot);
                    RecordDialog.setRedDotVisible(redDot);
                    if (floatView.redDot != null) {
                        floatView.redDot.setVisibility(RecordDialog.redDotVisible ? View.VISIBLE : View.GONE);
                    }
                    RedDotSettings.instance.setRedDotOpen(RecordDialog.redDotVisible);
                    break;
                }
                case 2: {
                    if (floatView.label != null) {
                        // Trace: ticks at about 0, 1 and 2 seconds see 0, 1 and 2, show the bubble
                        // and reschedule; the tick that sees 3 hides it, resets the count and
                        // stops. With no label view bound, the poll stops without hiding or
                        // resetting.
                        if (pollCount >= 3) {
                            pollCount = 0;
                            floatView.setVisible(false);
                            return;
                        }

                        int visibility = floatView.label.getVisibility();
                        // The label's visibility stands in for the bubble's, so setVisible(true)
                        // is only called when it is hidden.
                        if (visibility != View.VISIBLE) {
                            floatView.setVisible(true);
                        }

                        pollCount++;
                        uiHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Starts true so the first registerStatusListener subscribes; it keeps subscribe and
     * unsubscribe from running twice in a row.
     */
    public boolean listenerUnregistered = true;
    public final void registerStatusListener() {
        if (RecordManager.getInstance().isHardwareEncoder()) {
            return;
        }
        if (!listenerUnregistered) {
            return;
        }
        listenerUnregistered = false;
        RecordStatusDispatcher.subscribe(recordStatusListener, "RecordStatus", 1000, 1001);
    }

    private void unRegisterStatusListener() {
        if (listenerUnregistered) {
            return;
        }
        listenerUnregistered = true;
        // The source is built with the same name used to subscribe, with the same two event codes.
        RecordStatusDispatcher.unsubscribe(recordStatusListener, new EventSource("RecordStatus", null), 1000, 1001);
    }

    /**
     * Returns the value just stored.
     */
    public static boolean setRedDotVisible(boolean showRedDot) {
        redDotVisible = showRedDot;
        return redDotVisible;
    }

}
