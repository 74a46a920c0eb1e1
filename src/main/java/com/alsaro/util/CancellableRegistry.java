/*
 * Keeps weak references to cancellable tasks in one static set shared by all instances; cancelAll
 * cancels each task still alive and drops entries whose task was collected.
 */
package com.alsaro.util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public class CancellableRegistry {
    private static HashSet<WeakReference<Cancellable>> listeners = new HashSet<>();


    public CancellableRegistry() {
    }

    public void cancelAll() {
        Iterator<WeakReference<Cancellable>> it = listeners.iterator();
        while (it.hasNext()) {
            Cancellable task = it.next().get();
            if (task == null) {
                it.remove();
            } else {
                task.cancel();
            }
        }

    }




}
