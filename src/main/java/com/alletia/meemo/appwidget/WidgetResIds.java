/*
 * Holds widget layout resource IDs as public static ints that are not final, so they can be
 * reassigned at runtime and are read at each use rather than inlined as compile-time constants.
 */
package com.alletia.meemo.appwidget;

/**
 * 资源 ID
 */
public abstract class WidgetResIds {

    /**
     * Each value is used exactly as written; nothing here checks it against the resource IDs
     * generated for the build.
     */
    public static int LAYOUT_BATTLE_HEADER = 2131492894;

    public static int LAYOUT_BATTLE_ITEM = 2131492895;

    public static int itemLayout = 2131492902;

    public static int loadingLayout = 2131492903;

    public static int smallItemLayout = 2131492904;

    public static int LAYOUT_ITEM_LOADING = 2131492905;

    public static int LAYOUT_ITEM_LOADING_NEW = 2131492984;

    public static int resIdH = 2131492985;

    public static int resIdI = 2131492986;

    public static int resIdJ = 2131492995;

    public static int resIdK = 2131492996;

    public static int resIdL = 2131493009;

    public static int resIdM = 2131493010;

    public static int resIdN = 2131493011;

    public static int resIdO = 2131493012;

    public static int resIdP = 2131493013;

    public static int resIdQ = 2131493014;

    public static int resIdR = 2131493015;

    public static int resIdS = 2131493016;

    public static int resIdT = 2131493019;

    public static int resIdU = 2131493021;

    public static int resIdV = 2131493026;

    public static int resIdW = 2131493028;

    public static int resIdX = 2131493029;

    public static int resIdY = 2131493030;

    public static int resIdZ = 2131493031;

    public static int resIdCapA = 2131493033;

    public static int resIdCapB = 2131493034;
}
