package com.rallaria.srp.recorder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Process-wide singleton. Double-checked locking in getInstance depends on instance being
 * volatile.
 */
public class RecordManager {

	public ExpandDialog clickPanel;
	public RecordDialog panel;
	public boolean controlUI;
	public boolean positionLocked;
	public FloatConsoleView overlay;
	public boolean overlayAttached;
	public volatile boolean starting;

	public static volatile IRecorderProtocol protocol;
	public static volatile RecordManager instance = null;

	public RecordManager() {
		new Handler(Looper.getMainLooper());
		controlUI = true;
		starting = false;
		clickPanel = null;
		panel = null;
		overlay = null;
		overlayAttached = false;
	}

	public static RecordManager getInstance() {
		if (instance == null) {
			synchronized (RecordManager.class) {
				if (instance == null) {
					instance = new RecordManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Recording always goes through the muxer, which reports the status events 1000 and 1001.
	 */
	public boolean isHardwareEncoder() {
		return false;
	}

	public void show(Context context, boolean auto) {
		showAt(context, auto, -1, -1);
	}

	/**
	 * createPanel keeps an existing panel. The panel is shown and then marked RECORDING.
	 */
	public void startRecording(Context context) {
		createPanel(context);
		panel.runOnMainThread(panel.showTask);
		panel.state = RecordDialog.RecordState.RECORDING;
		SrCommon.runOnMainThread(new StateRefreshTask(panel));
	}

	/**
	 * Returns true only when a new panel was built. The stop callback reads protocol at stop time,
	 * while panel.recorder keeps the value seen here.
	 */
	public final boolean createPanel(final Context context) {
		if (panel == null && context != null) {
			panel = new RecordDialog(context, new RecordControlView.RecordControlListener() {
				@Override
				public void onRecordStopRequested() {
					if (ConfigStore.getBoolean(100023, false)) {
						RecordControllerActivity.launch(103, context);
					} else {
						protocol.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
					}
				}

				@Override
				public void onResetRequested() {
					show(context, false);
				}
			});
			panel.recorder = protocol;
			return true;
		}
		return false;
	}

	/**
	 * The overlay is added once and later calls do nothing. It takes the activity's WindowManager
	 * first and falls back to the system service. SrCommon.activity must be non-null.
	 * FLAG_NOT_FOCUSABLE leaves key input with the activity.
	 */
	public void showOverlay(Context context) {
		// full-screen overlay view on top of the current activity window
		if (overlay == null) {
			overlay = new FloatConsoleView(context);
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.RGBA_8888);
			wmParams.gravity = Gravity.CENTER;
			wmParams.x = 0;
			wmParams.y = 0;
			wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			overlay.windowManager = SrCommon.activity.getWindowManager();
			if (overlay.windowManager == null) {
				overlay.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			}
			if (overlay.windowManager != null) {
				overlay.windowManager.addView(overlay, wmParams);
			}
		}
	}

	/**
	 * Hides at most one panel per call: the record panel first, and the expand dialog only when
	 * there is no record panel. controlUI is set only on that second path. Returns true if
	 * something was hidden.
	 */
	public boolean dismiss() {
		if (panel != null) {
			panel.runOnMainThread(panel.hideTask);
			panel = null;
			return true;
		} else {
			controlUI = true;
		}
		if (clickPanel != null) {
			clickPanel.runOnMainThread(clickPanel.hideTask);
			clickPanel = null;
			return true;
		}
		return false;
	}

	/**
	 * Negative x or y skips positioning, which show uses by passing -1. An auto show while
	 * notifyOnShow is already set clears the flag instead of keeping it.
	 */
	public void showAt(Context context, boolean auto, float x, float y) {
		if (panel == null || panel.removed) {
			createPanel(context);
		}
		RecordDialog recordDialog = panel;
		if (auto && recordDialog.notifyOnShow) {
			auto = false;
		}
		recordDialog.notifyOnShow = auto;
		recordDialog.runOnMainThread(recordDialog.showTask);
		panel.state = RecordDialog.RecordState.INIT;
		SrCommon.runOnMainThread(new StateRefreshTask(panel));
		if (x >= 0 && y >= 0) {
			RecordDialog positioned = panel;
			try {
				positioned.runOnMainThread(new MoveToPositionTask(positioned, x, y));
				// contentView is read right after the position task is posted, possibly before it
				// runs. A GONE view is left as is.
				if (positioned.contentView.getVisibility() == View.GONE) {
					LogUtil.i("MovableClickFloatPanel", "visible is gone!");
					positioned.onViewGone();
					return;
				}
				// relative positions outside [0, 1] hide the panel
				if (!(x < 0) && !(y < 0) && !(x > 1) && !(y > 1)) {
					positioned.contentView.setVisibility(View.VISIBLE);
					return;
				}
				positioned.contentView.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				LogUtil.e("MovableClickFloatPanel[setPosition]", e.getMessage(), e);
			}
		}
	}


}
