// Stand-in for Fabric API (not the real library): builds array-backed events.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Objects;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** The invoker is rebuilt from all listeners (in registration order) on every register. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private T[] listeners;

        @SuppressWarnings("unchecked")
        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            this.listeners = (T[]) Array.newInstance(type, 0);
            this.invoker = invokerFactory.apply(listeners);
        }

        /**
         * Always appends at the end with no event phases, unlike Fabric API, whose events also
         * take a phase identifier and order listeners by phase.
         */
        @Override
        public synchronized void register(T listener) {
            Objects.requireNonNull(listener, "Tried to register a null listener");
            T[] grown = java.util.Arrays.copyOf(listeners, listeners.length + 1);
            grown[listeners.length] = listener;
            listeners = grown;
            invoker = invokerFactory.apply(listeners);
        }

        @Override
        public String toString() { return "Event<" + type.getSimpleName() + ">[" + listeners.length + " listeners]"; }
    }
}
