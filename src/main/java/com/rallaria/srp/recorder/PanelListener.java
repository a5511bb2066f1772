package com.rallaria.srp.recorder;

/**
 * Told when a message panel is closed.
 */
public interface PanelListener {
    void onPanelClosed();
}
