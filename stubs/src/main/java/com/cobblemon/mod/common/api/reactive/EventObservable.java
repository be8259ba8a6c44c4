// Stand-in for Cobblemon (not the real mod): an event stream with prioritised subscribers.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventObservable<T> {
    private record Subscription<T>(Priority priority, long order, Consumer<T> handler) {}

    private final List<Subscription<T>> subscriptions = new ArrayList<>();
    private long counter;

    /** Returns a Runnable that unsubscribes. */
    public Runnable subscribe(Priority priority, Consumer<T> handler) {
        Subscription<T> s = new Subscription<>(priority, counter++, handler);
        subscriptions.add(s);
        subscriptions.sort(Comparator.comparing((Subscription<T> x) -> x.priority()).thenComparingLong(Subscription::order));
        return () -> subscriptions.remove(s);
    }

    public Runnable subscribe(Consumer<T> handler) { return subscribe(Priority.NORMAL, handler); }

    /** Runs every handler in priority order (then subscription order). */
    public void post(T event) {
        for (Subscription<T> s : List.copyOf(subscriptions)) s.handler().accept(event);
    }

    public int subscriberCount() { return subscriptions.size(); }
}
