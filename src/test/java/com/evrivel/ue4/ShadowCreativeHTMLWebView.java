/*
 * Implements the two native callbacks of CreativeHTMLWebView by appending one space-separated line
 * per call to a static list. Tests read that list in call order, and each test clears it itself
 * because it persists from one test to the next.
 */
package com.evrivel.ue4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the engine's native side of CreativeHTMLWebView and records what it is told. */
@Implements(value = CreativeHTMLWebView.class, isInAndroidSdk = false)
public class ShadowCreativeHTMLWebView {
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeOnMessage(long handle, int loadId, int generation,
            String key, String message, int sequence) {
        calls.add("message " + handle + " " + loadId + " " + generation + " " + key + " " + message + " " + sequence);
    }

    @Implementation
    protected static void nativeOnPageState(long handle, int loadId, int generation, int state) {
        calls.add("state " + handle + " " + loadId + " " + generation + " " + state);
    }
}
