/*
 * A floating panel that holds a FloatViewContainer, either as a window added through a
 * WindowManager or, when miExToast is set, as a toast view shown through ToastWrapper. init picks
 * the window manager and the window parameters once. showTask, hideTask and removePanel then move
 * the panel through the create, start and destroy hooks, and PanelHideTask uses the stop hook.
 * Each hook is wrapped in a Runnable that clears lifecycleCalled and then checks that the subclass
 * called super. The flags created, shown, added and removed are shared by these tasks and decide
 * which steps run, and work from other threads goes to the main looper through runOnMainThread.
 */
package com.rallaria.srp.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

/**
 * Floating panel shown as a window over the activity, as a TYPE_TOAST window, or through a
 * ToastWrapper when miExToast is set. Subclasses override the lifecycle hooks and must call
 * super in each.
 */
public class FloatPanel implements KeyEvent.Callback, FloatViewContainer.ContainerListener {
    /**
     * This is the activity's window manager when it has one, which sets useActivityWindow, and
     * otherwise the system WINDOW_SERVICE.
     */
    public WindowManager windowManager;
    public Context context;

    public FloatViewContainer contentView;
    public int width;// 屏幕宽度
    public int height;// 屏幕高度

    public boolean removed;
    public boolean shown;
    public boolean added;
    public final WindowManager.LayoutParams layoutParams;// 窗口的布局
    /**
     * PanelHideTask stores isFocusable() here (1 focusable, 0 not) before it drops focus. showTask
     * restores focus when the value is 1, and FloatPanelRefresher resets it to -1.
     */
    public int focusState = -1;
    public boolean useActivityWindow;

    /**
     * Each task clears this before it calls a hook, and only the base hook sets it again, so
     * checkSuperCalled can tell whether super ran.
     */
    public volatile boolean lifecycleCalled;
    public volatile boolean stopped;
    public boolean created;

    public Handler handler;
    public boolean miExToast = false;
    public ToastWrapper toastHelper;
    public DisplayMetrics displayMetrics;  // 屏幕参数


    public FloatPanel(Context context){
        this.layoutParams = new WindowManager.LayoutParams();

        init(context);
    }

    public final void init(Context context){
        this.context = context;

        // The handler is bound to the main looper, so runOnMainThread can post to it from any
        // thread.
        handler = new Handler(Looper.getMainLooper());

        // 创建悬浮View
        contentView = new FloatViewContainer(context);
        contentView.listener = this;

        // 创建窗口管理器
        final Activity activity = SrCommon.activity;
        windowManager = activity.getWindowManager();
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            useActivityWindow = true;
        }

        // 屏幕参数
        displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including the areas under the system bars.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        updateScreenSize(null);


        // The activity-window path always uses the WindowManager. The toast wrapper is considered
        // only for the system window manager.
        if (!useActivityWindow) {
            miExToast = DisplayUtil.shouldUseMiExToast(context);
        }
        if (miExToast) {
            LogUtil.i("PSR FloatPanel", "initMiExToast");
            toastHelper = new ToastWrapper(context);
            // 0 表示不自动隐藏
            toastHelper.hideDelaySeconds = 0;
        } else {
            LogUtil.i("PSR FloatPanel", "initFloatViewContainer is called!");

            // 窗口坐标
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.format = PixelFormat.RGBA_8888;// 默认透明
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // With an activity window manager the panel is an application window of the activity.
            // Otherwise it is a TYPE_TOAST window.
            layoutParams.type = useActivityWindow ? WindowManager.LayoutParams.TYPE_APPLICATION : WindowManager.LayoutParams.TYPE_TOAST;

            if (useActivityWindow) {
                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
                int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                LogUtil.i("PSR FloatPanelUtil", "systemUiVisibility:" + systemUiVisibility);
                systemUiVisibility = DisplayUtil.resolveSystemUiVisibility(rootView, systemUiVisibility);
                LogUtil.i("PSR FloatPanel", "systemUiVisibility:" + systemUiVisibility);
                // -1 means no visibility could be resolved from the decor view, so the panel falls
                // back to sticky immersive flags that hide both the status bar and the navigation
                // bar.
                if (systemUiVisibility == -1) {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    LogUtil.i("PSR FloatPanel", "systemUiVisibility original:" + systemUiVisibility);
                }
                layoutParams.systemUiVisibility = systemUiVisibility;
            }

            // 保持屏幕常亮
            layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | (useActivityWindow ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            ;
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            ;
            // The panel always covers the whole screen, whichever window type it uses.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }


    /**
     * Sets width and height from the real display metrics so that they match the orientation. For
     * example, metrics of 1080x2340 in landscape give width 2340 and height 1080, and in portrait
     * they give 1080 and 2340. Any other orientation keeps the raw values. With a null
     * configuration and no activity, it only logs and leaves the previous size.
     */
    public void updateScreenSize(Configuration configuration) {
        if (configuration == null) {
            if (SrCommon.activity == null) {
                LogUtil.e("PSR FloatPanel",  "please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }
            configuration = SrCommon.activity.getResources().getConfiguration();
        }
        DisplayMetrics dm = this.displayMetrics;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                width = Math.max(dm.widthPixels, dm.heightPixels);
                height = Math.min(dm.widthPixels, dm.heightPixels);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                width = Math.min(dm.widthPixels, dm.heightPixels);
                height = Math.max(dm.widthPixels, dm.heightPixels);
                break;

            default:
                width = dm.widthPixels;
                height = dm.heightPixels;
                break;
        }
    }


    /**
     * Returns 1 when FLAG_NOT_FOCUSABLE is clear, 0 when it is set, and -1 without params. The
     * result is stored in focusState.
     */
    public final int isFocusable() {
        if (layoutParams == null) {
            return -1;
        }
        return ((layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) ? 1 : 0;
    }

    /**
     * This only changes layoutParams. refreshWindowAttributes must follow for an added window to
     * pick up the change.
     */
    public void focusWindow() {
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//编辑
        LogUtil.i("PSR FloatPanel", this.getClass().getSimpleName() + " focusWindow is called! ");
    }

    public void unFocusWindow() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//取消编辑
        LogUtil.i("PSR FloatPanel", this.getClass().getSimpleName() + " unFocusWindow is called! ");
    }

    /**
     * In the toast path the toast helper's params are used instead of this panel's own.
     */
    public final WindowManager.LayoutParams getWindowParams() {
        return miExToast ? toastHelper.layoutParams : layoutParams;
    }


    /**
     * Applies layoutParams only while the view is added and not removed. An
     * IllegalArgumentException from the window manager is logged and swallowed.
     */
    public final void refreshWindowAttributes() {
        if (this.layoutParams == null || removed || !added) {
            return;
        }

        try {
            windowManager.updateViewLayout(contentView, this.layoutParams);
            LogUtil.i("PSR FloatPanel", "refreshWindowAttributes is called! isfocusable:" + isFocusable());
        } catch (IllegalArgumentException e) {
            LogUtil.e("PSR FloatPanel",  "refreshWindowAttributes fail because: " + e.getMessage());
        }
    }


    /**
     * This hook and the three below only set lifecycleCalled. An override that skips super makes
     * the wrapping task throw from checkSuperCalled.
     */
    public void onStart() {
        lifecycleCalled = true;
    }


    public void onStop(){
        lifecycleCalled = true;
    }


    public void onCreate(){
        lifecycleCalled = true;
    }


    public void onDestroy() {
        lifecycleCalled = true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starting tracking on back-down is what lets onKeyUp see isTracking(), so a back press is
        // handled only when both halves reach this panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        }
        return false;
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked, non-canceled back release runs hideTask. In the window path that removes the
        // panel and destroys it rather than just hiding it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            this.runOnMainThread(this.hideTask);
            return true;
        }
        return false;
    }


    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }


    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    /**
     * On the main thread the runnable runs inline, so tasks called from there run in call order.
     * From other threads it is posted. A null runnable is ignored.
     */
    public void runOnMainThread(final Runnable runnable) {
        if (runnable == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }


    /**
     * Runs onCreate at most once. created is set only after the super check passes, so a failing
     * check leaves the panel uncreated.
     */
    public Runnable createTask = new Runnable() {

        public void run() {
            if (created){
                return;
            }
            lifecycleCalled = false;
            onCreate();
            checkSuperCalled(FloatPanel.this, "onCreate()");
            created = true;
        }
    };


    /**
     * Removes the view only if it was added. removed is set only when removal does not throw, but
     * the finally block always runs destroyTask and clears shown and added. If removal throws,
     * removed stays false, so a later call tries again and runs destroyTask again.
     */
    public final void removePanel() {
        if (contentView == null || removed){
            return;
        }

        try {
            if (added) {
                windowManager.removeViewImmediate(contentView);
            }
            removed = true;
        } catch (Exception e) {
            LogUtil.w("PSR FloatPanel", e.getMessage(), e);
        } finally {
            destroyTask.run();
            shown = false;
            added = false;
        }
    }


    /**
     * Runs on every show of a panel that is not already shown, so onStart can run several times
     * across hide and show cycles.
     */
    public Runnable startTask = new Runnable() {
        public void run() {
            lifecycleCalled = false;
            onStart();
            checkSuperCalled(FloatPanel.this, "onStart()");
        }
    };


    public Runnable stopTask = new Runnable() {
        public void run() {
            lifecycleCalled = false;
            onStop();
            checkSuperCalled(FloatPanel.this, "onStop()");
        }
    };


    public Runnable destroyTask = new Runnable() {
        public void run() {
            lifecycleCalled = false;
            onDestroy();
            checkSuperCalled(FloatPanel.this, "onDestroy()");
        }
    };


    public Runnable showTask = new Runnable() {
        public void run() {
            if (miExToast) {
                // A removed panel is never shown again.
                if (contentView == null || removed) {
                    return;
                }

                // A panel that is already shown is only made visible again, without running
                // onStart.
                if (shown) {
                    contentView.setVisibility(View.VISIBLE);
                    return;
                }

                // When called on the main thread, onCreate and onStart run inline before the view
                // is handed to the toast or the window, so a hook can still hide or remove the
                // panel first.
                if (!created) {
                    FloatPanel.this.runOnMainThread(FloatPanel.this.createTask);
                }
                FloatPanel.this.runOnMainThread(FloatPanel.this.startTask);

                // Without a toast helper nothing is displayed and shown stays false.
                if (toastHelper != null) {
                    toastHelper.toast.setView(contentView);
                    ToastWrapper helper = toastHelper;
                    // visible keeps TN from being shown twice for one toast.
                    if (!helper.visible) {
                        // 通过反射把视图交给 Toast 内部的 TN 并调用其显示方法
                        try {
                            Toast toast = helper.toast;
                            toast.setView(toast.getView());
                            Field nextView = helper.tnObject.getClass().getDeclaredField("mNextView");
                            nextView.setAccessible(true);
                            nextView.set(helper.tnObject, helper.toast.getView());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each reflective step fails on its own and errors are only printed.
                        // visible and shown are set even if showing failed.
                        try {
                            helper.showMethod.invoke(helper.tnObject, (Object[]) null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        helper.visible = true;
                        // init sets this to 0, so no auto-hide is scheduled. A value of 3, for
                        // example, would post hideTask after 3000 ms.
                        int seconds = helper.hideDelaySeconds;
                        if (seconds > 0) {
                            helper.handler.postDelayed(helper.hideTask, seconds * 1000);
                        }
                    }
                    shown = true;
                    contentView.setVisibility(View.VISIBLE);
                }
            } else {
                if (contentView == null) {
                    return;
                }
                if (shown) {
                    contentView.setVisibility(View.VISIBLE);
                    return;
                }

                if (!created) {
                    FloatPanel.this.runOnMainThread(FloatPanel.this.createTask);
                }
                FloatPanel.this.runOnMainThread(FloatPanel.this.startTask);
                // A panel removed by a hook during create or start is not added to the window.
                if (removed) {
                    removePanel();
                    return;
                }

                // On the first show the view is added with getWindowParams(). The finally block
                // makes it visible even if addView throws, and then the exception propagates with
                // shown and added still false.
                if (!added) {
                    WindowManager.LayoutParams wlp = getWindowParams();
                    try {
                        windowManager.addView(contentView, wlp);
                        shown = true;
                        added = true;
                    } finally {
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    shown = true;
                    if (focusState == 1) {
                        FloatPanelRefresher refresher = new FloatPanelRefresher(FloatPanel.this);
                        handler.postDelayed(refresher, 500);
                    }
                }
                contentView.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * In the toast path it runs onDestroy, hides the toast and marks the panel removed, so
     * showTask never shows it again. removed is set only when a toast helper exists. The window
     * path goes through removePanel, which also runs destroyTask.
     */
    public Runnable hideTask = new Runnable() {
        public void run() {
            if (miExToast) {
                if (contentView != null && !removed) {
                    FloatPanel.this.runOnMainThread(FloatPanel.this.destroyTask);
                    if (toastHelper != null) {
                        toastHelper.hideToast();
                        removed = true;
                        shown = false;
                    }
                }
            } else {
                removePanel();
            }
        }
    };


    /**
     * Throws a RuntimeException that names the subclass and the hook when the hook's override did
     * not call through to super.
     */
    public static void checkSuperCalled(FloatPanel panel, String name) {
        if (!panel.lifecycleCalled) {
            throw new RuntimeException("FloatPanel " + panel.getClass().getName() +
                    " did not call through to super." + name);
        }
    }

}
