/*
 * Holds a static list of package names seeded with one entry, plus an empty blocking queue of
 * pending names.
 */
package com.rallaria.srp.recorder;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class PackageWhitelist {
    public static ArrayList<String> names;
    public static LinkedBlockingQueue<String> pendingNames;

    static {
        names = new ArrayList<>();
        pendingNames = new LinkedBlockingQueue<>();
        names.add("codm");
    }
}
