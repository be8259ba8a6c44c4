// Stand-in for Cobblemon (not the real mod): a settable value.
package com.cobblemon.mod.common.api.reactive;

public class SettableObservable<T> {
    private T value;

    public SettableObservable(T initial) { this.value = initial; }

    public T get() { return value; }

    public void set(T value) {
        this.value = value;
    }
}
