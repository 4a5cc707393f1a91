package com.renvozo.core.types;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Gives each object of the library's Java side the int handle its native calls take (never 0),
 * and finds the object again from the handle. Objects are held weakly, so a handle lives as long
 * as its object or until it is removed.
 */
final class InstanceTable<T> {
    private final HashMap<Integer, WeakReference<T>> mObjects = new HashMap<Integer, WeakReference<T>>();
    /**
     * Counting starts at 1, leaving 0 free to mean no object.
     */
    private int mNextInstance = 1;

    synchronized int add(T pObject) {
        // Entries whose object has been collected are dropped before a new one goes in.
        Iterator<WeakReference<T>> it = mObjects.values().iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        int instance = mNextInstance++;
        // The reference is weak, so the table never keeps its object alive.
        mObjects.put(instance, new WeakReference<T>(pObject));
        return instance;
    }

    synchronized T get(int pInstance) {
        WeakReference<T> ref = mObjects.get(pInstance);
        // null for a handle never given, removed, or whose object was collected.
        return ref == null ? null : ref.get();
    }

    synchronized void remove(int pInstance) {
        mObjects.remove(pInstance);
    }
}
