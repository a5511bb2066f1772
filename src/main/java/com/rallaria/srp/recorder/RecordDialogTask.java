package com.rallaria.srp.recorder;

/**
 * Shows a tip in the record bubble's label for some seconds, then puts the label back. While the
 * tip shows, the running time is not written over it.
 */
public class RecordDialogTask implements Runnable {
    public final RecordDialog panel;
    public final String tips;
    public final int seconds;

    public RecordDialogTask(RecordDialog panel, String tips, int seconds) {
        this.panel = panel;
        this.tips = tips;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        final RecordControlView view = panel.floatView;
        if (view.label == null) {
            return;
        }
        final CharSequence text = view.label.getText();
        final int visibility = view.label.getVisibility();
        view.statusText = tips;
        view.label.setText(tips);
        view.setVisible(true);
        SrCommon.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.statusText != tips) {
                    return;
                }
                view.statusText = null;
                view.label.setText(text);
                view.label.setVisibility(visibility);
            }
        }, seconds * 1000L);
    }
}
