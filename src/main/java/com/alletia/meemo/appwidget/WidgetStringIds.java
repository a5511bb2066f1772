/*
 * Holds widget string resource IDs as public static ints that are not final, so each use reads the
 * current value, and a reassignment anywhere changes what every later lookup receives.
 */
package com.alletia.meemo.appwidget;

public abstract class WidgetStringIds {

    /**
     * Like the layout IDs, these are bare numbers with no check against the build's generated
     * string resources.
     */
    public static int stringIdA = 2131755123;

    public static int stringIdB = 2131755222;

    public static int stringIdC = 2131755223;

    public static int stringIdD = 2131755235;

    public static int stringIdE = 2131755237;

    public static int stringIdF = 2131755238;

    public static int beVisitHomestead = 2131755282;

    public static int onlineGaming = 2131755283;

    public static int onlineIdle = 2131755284;

    public static int visitHomestead = 2131755285;

    public static int wowGaming = 2131755286;

    public static int stringIdL = 2131755287;

    public static int stringIdM = 2131755288;

    public static int stringIdN = 2131755291;

    public static int stringIdO = 2131755292;

    public static int stringIdP = 2131755293;

    public static int stringIdQ = 2131755305;

    public static int stringIdR = 2131755573;

    public static int stringIdS = 2131755574;

    public static int stringIdT = 2131755575;

    public static int stringIdU = 2131755577;

    public static int stringIdV = 2131755583;

    public static int stringIdW = 2131755587;

    public static int stringIdX = 2131755588;

    public static int stringIdY = 2131755589;

    public static int stringIdZ = 2131755596;
}
