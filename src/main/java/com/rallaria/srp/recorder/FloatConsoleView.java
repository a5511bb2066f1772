/*
 * A floating debug console inflated from psr_layout_console. The constructor wires a close button,
 * log level and quality choices, window and permission buttons, dragging of the console root, and
 * two buttons that switch between a 100 by 100 bubble and the full panel. The constructor ends
 * with toggleSize(), so the console first appears collapsed.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallaria.pandora.srp.R;

public class FloatConsoleView extends FrameLayout {

    public WindowManager windowManager = null;
    
    public FloatConsoleView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.psr_layout_console, this);
        rootView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Acts on the RecordManager's overlay reference rather than on this view, removing
                // it only when a window manager is set, and then sets that reference to null.
                RecordManager recordMgr = RecordManager.getInstance();
                FloatConsoleView overlay = recordMgr.overlay;
                if (overlay != null) {
                    if (overlay.windowManager != null) {
                        overlay.windowManager.removeView(overlay);
                    }
                    recordMgr.overlay = null;
                }
            }
        });
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        rootView.setLayoutParams(lp);
        
        // This runs before the fields below are looked up. It only uses findViewById and skips any
        // control that the layout lacks.
        bindControlListeners();

        consoleRoot = (FrameLayout) rootView.findViewById(R.id.console_root);
        scrollContainer = ((ScrollView) rootView.findViewById(R.id.scroll_container));
        toggleButton = (TextView) rootView.findViewById(R.id.btn_toggle);
        titleBar = (LinearLayout) rootView.findViewById(R.id.console_title);
        TextView scaleButton = (TextView) rootView.findViewById(R.id.btn_scale);
        scaleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSize();
            }
        });
        
        toggleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSize();
            }
        });
        // 拖动控制台：按下时记录起点，移动时按位移更新边距
        consoleRoot.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Margins move by the finger's raw screen offset since the press: a start left
                // margin of 20, a press at raw x 100 and a move to raw x 160 give a left margin of
                // 80. Raw coordinates keep the offset independent of the view moving under the
                // finger.
                LayoutParams lp = (LayoutParams) consoleRoot.getLayoutParams();
                switch (event.getAction()) { 
                case MotionEvent.ACTION_DOWN:
                    startLeftMargin = lp.leftMargin; 
                    startTopMargin = lp.topMargin;
                    startRawX = event.getRawX(); 
                    startRawY = event.getRawY(); 
                    return true;
                case MotionEvent.ACTION_MOVE: 
                    float left = startLeftMargin + (event.getRawX() - startRawX); 
                    float top = startTopMargin + (event.getRawY() - startRawY);
                    lp.leftMargin = (int) left; 
                    lp.topMargin = (int) top;
                    consoleRoot.setLayoutParams(lp); 
                    return true; 
                }
                // Other actions, such as lifting the finger, are not consumed.
                return false;
            }
        });
        
        toggleSize();
    }

    public final void bindControlListeners() {
        RadioGroup loggerGroup = (RadioGroup) findViewById(R.id.log_level_radio_group);
        if (loggerGroup != null) {
            loggerGroup.setOnCheckedChangeListener(new LogLevelListener(this));
        }
        
        RadioGroup qualityGroup = (RadioGroup) findViewById(R.id.quality_radio_group);
        if (qualityGroup != null) {
            qualityGroup.setOnCheckedChangeListener(new QualityListener(this));
        }
        
        Button openDialog = (Button) findViewById(R.id.btn_open_float_window);
        Button closeDialog = (Button) findViewById(R.id.btn_close_float_window);
        if (openDialog != null) {
            openDialog.setOnClickListener(new ShowDialogClickListener(this));
        }
        if (closeDialog != null) {
            closeDialog.setOnClickListener(new CloseDialogClickListener(this));
        }
        Button requestPermission = (Button) findViewById(R.id.btn_request_album_permission);
        Button requestPermissionMic = (Button) findViewById(R.id.btn_request_microphone_permission);
        if (requestPermission != null) {
            requestPermission.setOnClickListener(new RequestPermissionClickListener(this));
        }
        if (requestPermissionMic != null) {
            requestPermissionMic.setOnClickListener(new PermissionClickListener(this));
        }
        
    }
    
    /**
     * Drag start state, written on ACTION_DOWN and read on every ACTION_MOVE.
     */
    public float startLeftMargin;
    public float startTopMargin;
    public float startRawX;
    public float startRawY;
    public FrameLayout consoleRoot;
    public ScrollView scrollContainer;
    public TextView toggleButton;
    /**
     * True means the next toggleSize() call collapses the console, so the flag is false while the
     * console is collapsed. It starts true, and the constructor's call collapses the view.
     */
    public boolean minimized = true;
    public LinearLayout titleBar;

    @SuppressWarnings("deprecation")
    public final void toggleSize() {
        // Collapsed: a 100 by 100 white bubble with corner radius 50 that shows only the toggle
        // button. Expanded: wrap-content size, title bar and scroll area shown, grey background at
        // alpha 150 of 255, and a final corner radius of 6.
        LayoutParams lp = (LayoutParams) consoleRoot.getLayoutParams();
        GradientDrawable bgDraw = new GradientDrawable();
        if (minimized) {
            lp.height = 100;
            lp.width = 100;
            titleBar.setVisibility(GONE);
            scrollContainer.setVisibility(GONE);
            toggleButton.setVisibility(VISIBLE);
            bgDraw.setCornerRadius(50);
            bgDraw.setAlpha(255);
            bgDraw.setColor(0xffffffff);
        } else {
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = LayoutParams.WRAP_CONTENT;
            titleBar.setVisibility(VISIBLE);
            scrollContainer.setVisibility(VISIBLE);
            toggleButton.setVisibility(GONE);
            bgDraw.setCornerRadius(0);
            bgDraw.setColor(0xffc0c0c0);
            bgDraw.setAlpha(150);
            bgDraw.setCornerRadius(6);
        }
        // A new drawable is set on every toggle, and the layout params are set again so the size
        // change is laid out.
        consoleRoot.setBackground(bgDraw);
        consoleRoot.setLayoutParams(lp);
        minimized = !minimized;
    }
}
