/*
 * Maps int keys to lists; getList returns the stored list itself, or null when the key has no
 * list.
 */
package com.rallaria.srp.recorder;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SparseListMap<E> {
    public SparseArray<ArrayList<E>> values = new SparseArray<ArrayList<E>>();
    
    public List<E> getList(int type) {
        return values.get(type);
    }
}
