/*
 * Base for settings bound to a PreferenceStore. It keeps a list of listeners and notifies them on
 * the main thread; subclasses call notifyListeners after their store reports an update.
 */
package com.alsaro.prefs;

import com.alsaro.util.MainThreadTask;

import java.util.ArrayList;

public class ObservableSetting {

    public interface Listener {
        void onChanged();
    }

    protected final PreferenceStore store;
    private ArrayList<Listener> listeners;

    public ObservableSetting(PreferenceStore store) {
        this.listeners = new ArrayList<>();
        this.store = store;
    }

    /**
     * Returns the same listener so callers can keep it for removeListener; adding one twice makes
     * it fire twice.
     */
    public Listener addListener(Listener listener) {
        this.listeners.add(listener);
        return listener;
    }

    public boolean removeListener(Listener listener) {
        return this.listeners.remove(listener);
    }

    /**
     * Listeners run on the main thread in the order they were added; the list is read when the
     * task runs, not when notify is called.
     */
    protected void notifyListeners() {
        MainThreadTask.runOnMainThread(()->{
            for (Listener listener : this.listeners) {
                listener.onChanged();
            }
        });
    }
}
