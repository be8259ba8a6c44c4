// Stand-in for Fabric API (not the real library): an event; listeners register, the game calls invoker().
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() { return invoker; }

    public abstract void register(T listener);
}
