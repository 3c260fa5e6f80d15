/*
 * Listeners are kept in a plain list with no way to remove one. Adding the same listener twice
 * makes trigger call it twice.
 */
package com.torviria.pulseandroid;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * An event: trigger calls every listener added, in the order they were added.
 */
public class ObservableAction<T> {
    private final ArrayList<Consumer<T>> listeners = new ArrayList<>();

    public void addListener(Consumer<T> listener)
    {
        listeners.add(listener);
    }

    public void trigger(T value)
    {
        for (Consumer<T> listener : listeners) {
            listener.accept(value);
        }
    }
}
