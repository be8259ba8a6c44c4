// Stand-in for Cobblemon (not the real mod): a value that notifies subscribers when set.
package com.cobblemon.mod.common.api.reactive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SettableObservable<T> {
    private T value;
    private final List<Consumer<T>> subscribers = new ArrayList<>();

    public SettableObservable(T initial) { this.value = initial; }

    public T get() { return value; }

    public void set(T value) {
        this.value = value;
        for (Consumer<T> s : List.copyOf(subscribers)) s.accept(value);
    }

    public Runnable subscribe(Consumer<T> subscriber) {
        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }
}
