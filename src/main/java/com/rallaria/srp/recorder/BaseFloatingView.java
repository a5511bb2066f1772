/*
 * Floating view that calls focusWindow() once the FloatingView constructor has finished its setup.
 */
package com.rallaria.srp.recorder;

import android.content.Context;

public abstract class BaseFloatingView extends FloatingView {

    public BaseFloatingView(Context context) {
        super(context);

        focusWindow();
    }
}
