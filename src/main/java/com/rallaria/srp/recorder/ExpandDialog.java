/*
 * A floating panel with back, record, video-manager and show/hide-UI buttons. onCreate looks up
 * its layout and views by resource name, wires clicks to onClick, and reads the red-dot flag from
 * RedDotSettings. A record click subscribes recordStatusListener to status events 1002 and 1003
 * before recording starts; each event hides the panel. On 1002 RecordManager starts recording, and
 * on 1003 it calls show(dialogContext, false). progressHandler runs on the main looper and updates
 * the progress wheel and red dot from messages posted to it. onDestroy saves the red-dot flag and
 * removes the subscription.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ExpandDialog extends MovableClickFloatPanel implements View.OnClickListener {
	public String logTag = "PSR ExpandDialog";
	public boolean uiVisible = true;
	public ImageView recordButton;
	public TextView uiControlText;
	public ProgressBar loadingBar;
	public ImageView uiControlButton;
	public ProgressWheel progressWheel;
	public ImageView redDotView;
	/**
	 * Static, so it is shared by every panel instance and by setRedDotShown. onDestroy persists
	 * it.
	 */
	public static boolean redDotShown = false;
	public Context dialogContext;
	/**
	 * Makes sure the outside-touch flag is added to the window params at most once per instance,
	 * even if onCreate runs again.
	 */
	public boolean windowFlagsSet;

	/**
	 * Shows the action for the opposite state: while visible, the hide icon and text.
	 * RecordManager.controlUI always mirrors uiVisible.
	 */
	public void setUiVisible(boolean visible) {
		if(visible) {
			if(uiControlButton != null) {
				uiControlButton.setImageResource(DisplayUtil.getDrawableId(dialogContext, "psr_ic_hide_ui"));
			}
			if(uiControlText != null) {
				uiControlText.setText(DisplayUtil.getString(dialogContext, "psr_title_float_window_hide_ui"));
			}
		} else {
			if(uiControlButton != null) {
				uiControlButton.setImageResource(DisplayUtil.getDrawableId(dialogContext, "psr_ic_show_ui"));
			}
			if(uiControlText != null) {
				uiControlText.setText(DisplayUtil.getString(dialogContext, "psr_title_float_window_show_ui"));
			}
		}
		uiVisible = visible;
		RecordManager.getInstance().controlUI = uiVisible;
	}

	@Override
	public void onCreate() {
		lifecycleCalled = true;

		// The layout id is found by name in the app's own package; it is 0 when context is null.
		int layout_id = context == null ? 0
				: context.getResources().getIdentifier("psr_layout_float_record_expand", "layout", context.getPackageName());
		// Cleared first so a repeated onCreate does not stack a second copy of the layout.
		contentView.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(contentView.getContext());
		View view = inflater.inflate(layout_id, contentView);


		measureContent();

		int backId = DisplayUtil.getViewId(context, "ic_back");
		view.findViewById(backId).setOnClickListener(this);

		int recordId = DisplayUtil.getViewId(context, "btn_record");
		recordButton = (ImageView) view.findViewById(recordId);
		recordButton.setOnClickListener(this);

		int videoManagerId = DisplayUtil.getViewId(context, "btn_videomanager");
		view.findViewById(videoManagerId).setOnClickListener(this);

		int loadingIconId = DisplayUtil.getViewId(context, "record_loading_icon");
		loadingBar = (ProgressBar) view.findViewById(loadingIconId);

		int progressId = DisplayUtil.getViewId(context, "pb_progress");
		progressWheel = (ProgressWheel)view.findViewById(progressId);

		int redDotId = DisplayUtil.getViewId(context, "red_dot");
		redDotView = (ImageView)view.findViewById(redDotId);
		// Missing prefs count as red dot off.
		SharedPreferences prefs = RedDotSettings.instance.prefs;
		redDotShown = prefs != null && prefs.getBoolean("is_open_red_dot", false);
		if(redDotShown){
			redDotView.setVisibility(View.VISIBLE);
		} else {
			redDotView.setVisibility(View.GONE);
		}

		int uiControlButtonId = DisplayUtil.getViewId(context, "btn_ui_control");
		uiControlButton = (ImageView)view.findViewById(uiControlButtonId);
		if(uiControlButton != null) {
			uiControlButton.setOnClickListener(this);
		}

		int uiControlTextId = DisplayUtil.getViewId(context, "text_ui_control");
		uiControlText = (TextView)view.findViewById(uiControlTextId);

		loadingBar.setVisibility(View.GONE);

		recordButton.setClickable(true);
		if(!windowFlagsSet){
			getWindowParams().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			windowFlagsSet = true;
		}
		// Config key 100005 turns on lockDrag for this panel.
		boolean drag = ConfigStore.getBoolean(100005, false);
		if (drag) {
			lockDrag();
		}
		// Refreshes the toggle's icon and text from the stored uiVisible, and writes it to
		// RecordManager again.
		setUiVisible(uiVisible);
		float factor_x = ConfigStore.getFloat(103211, 1.0f);
		float factor_y = ConfigStore.getFloat(103212, 1.0f);
		// Scaling applies only when both factors differ from 1.0; for example, x 1.5 with y 1.0
		// leaves the background unscaled.
		if(factor_x != 1.0f && factor_y != 1.0f) {
			int backgroundId = DisplayUtil.getViewId(context, "background");
			RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(backgroundId);
			ViewGroup.LayoutParams lp = relativeLayout.getLayoutParams();
			// The compound assignment truncates to int, so a width of 201 times 1.5 becomes 301.
			lp.width *= factor_x;
			lp.height *= factor_y;

			relativeLayout.setLayoutParams(lp);
			DisplayUtil.scaleView(relativeLayout, factor_x, factor_y);
			relativeLayout.requestLayout();
			relativeLayout.invalidate();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the red-dot state that was last shown, so the next onCreate restores it.
		RedDotSettings.instance.setRedDotOpen(redDotShown);
		RecordStatusDispatcher.unsubscribe(recordStatusListener, new EventSource("RecordStatus", null),
				1002, 1003);
	}

	@Override
	public void onStop() {
		lifecycleCalled = true;
		savePosition();
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// Every button except the UI toggle is disabled for 500 ms after a click, which blocks
		// double taps. The toggle stays usable for rapid switching.
		if(viewId != DisplayUtil.getViewId(context, "btn_ui_control")) {
			v.setEnabled(false);
			v.postDelayed(new Runnable() {
				public void run() {
					v.setEnabled(true);
				}
			}, 500);
		}

		if(viewId == DisplayUtil.getViewId(context, "ic_back")){
			runOnMainThread(hideTask);
			RecordManager.getInstance().show(dialogContext, false);
		} else if(viewId == DisplayUtil.getViewId(context, "btn_record")) {
			//注册监听器  监听录屏开启
			RecordStatusDispatcher.subscribe(recordStatusListener, "RecordStatus",
					1002, 1003);
			// The subscription is made before the launch so 1002 or 1003 from this attempt is not
			// missed. onDestroy removes it.
			if(ConfigStore.getBoolean(100023, false)) {
				// Config key 100023 decides whether recording goes through
				// RecordControllerActivity or through recorder.prepareRecordEnv; both receive 2.
				RecordControllerActivity.launch(2, dialogContext);
			} else {
				recorder.prepareRecordEnv(2);
			}
		} else if(viewId == DisplayUtil.getViewId(context, "btn_videomanager")) {
			// Result code 4 is reported for the video-manager button, with no payload.
			recorder.dispatchResult(4, 0, "");
		} else if(viewId == DisplayUtil.getViewId(context, "btn_ui_control")) {
			// Flips the state, updates the toggle's label, and reports code 7 with "1" for visible
			// or "0" for hidden.
			final boolean new_status = !uiVisible;

			setUiVisible(new_status);
			recorder.dispatchResult(7, 0, new_status ? "1" : "0");
		}
	}

	public ExpandDialog(Context context) {
		super(context);
		dialogContext = context;
	}

	/**
	 * Events other than 1002 and 1003, and null events, are ignored. Both handled codes post
	 * hideTask through runOnMainThread.
	 */
	public EventSink recordStatusListener = new EventSink() {
		@Override
		public void consume(Event event) {
			if (event != null) {
				int eventCode = event.what;
				if (eventCode == 1002) {
					runOnMainThread(hideTask);
					RecordManager.getInstance().startRecording(dialogContext);  //直接提示录屏已经开启
				} else if (eventCode == 1003) {
					runOnMainThread(hideTask);
					RecordManager.getInstance().show(dialogContext, false);
				}
			}
		}
	};

	/**
	 * Returns its argument so that callers can use it inline.
	 */
	public static boolean setRedDotShown(boolean val){
		redDotShown = val;
		return val;
	}

	/**
	 * Bound to the main looper, so any thread may post messages here and the views are still
	 * touched on the UI thread. what 0 carries an Integer progress and what 1 carries a Boolean
	 * red-dot flag; any other value is ignored.
	 */
	public Handler progressHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 处理消息
			int what = msg.what;
			switch (what){
				case 0:  //progress
					int progress = (Integer) msg.obj;
					LogUtil.i(logTag, "progress ="+progress);
					if(progressWheel != null) {
						// A progress of 360 or more hides the wheel; smaller values show it and
						// set that progress.
						if(progress >= 360) {
							progressWheel.setVisibility(View.INVISIBLE);
						} else {
							progressWheel.setVisibility(View.VISIBLE);
							progressWheel.setProgress(progress);
						}
					}
					break;
				case 1:  //red dot
					boolean redDot = (Boolean) msg.obj;
					LogUtil.i(logTag, "redDot ="+redDot);
					// Updates the shared static flag and the view, then persists the flag at once
					// instead of waiting for onDestroy.
					setRedDotShown(redDot);
					if(redDotShown){
						redDotView.setVisibility(View.VISIBLE);
					} else {
						redDotView.setVisibility(View.GONE);
					}
					RedDotSettings.instance.setRedDotOpen(redDotShown);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so that it does nothing here; every other key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//do nothing
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
