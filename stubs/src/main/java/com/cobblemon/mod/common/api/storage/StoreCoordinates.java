// Stand-in for Cobblemon (not the real mod): where a Pokémon is stored (store + position).
package com.cobblemon.mod.common.api.storage;

public final class StoreCoordinates<T extends StorePosition> {
    private final PokemonStore<T> store;
    private final T position;

    public StoreCoordinates(PokemonStore<T> store, T position) { this.store = store; this.position = position; }

    public PokemonStore<T> getStore() { return store; }
    public T getPosition() { return position; }
    @Override public String toString() { return store.getClass().getSimpleName() + "@" + position; }
}
