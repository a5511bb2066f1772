/*
 * Exposes a shared instance through the static INSTANCE field; the class declares no state or
 * methods.
 */
package com.rallaria.srp.recorder;

public final class SingletonHolder {

    public static final SingletonHolder INSTANCE = new SingletonHolder();
}
