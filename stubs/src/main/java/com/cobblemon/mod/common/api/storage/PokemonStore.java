// Stand-in for Cobblemon (not the real mod): common slot logic of party and PC stores.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.List;
import java.util.UUID;

public abstract class PokemonStore<T extends StorePosition> {
    private final UUID uuid;
    private Runnable changeListener = () -> {};

    protected PokemonStore(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }

    /** Every position of the store, in order. */
    protected abstract List<T> positions();
    protected abstract Pokemon slot(T position);
    protected abstract void slot(T position, Pokemon pokemon);

    public Pokemon get(T position) { return slot(position); }

    public Pokemon get(UUID id) {
        for (T p : positions()) { Pokemon pk = slot(p); if (pk != null && pk.getUuid().equals(id)) return pk; }
        return null;
    }

    /** Puts the Pokémon at the position (taking it out of any store it was in); the previous occupant is detached. */
    public void set(T position, Pokemon pokemon) {
        Pokemon old = slot(position);
        if (old == pokemon) { pokemon.getStoreCoordinates().set(new StoreCoordinates<>(this, position)); return; }
        if (pokemon != null) {
            StoreCoordinates<?> from = pokemon.getStoreCoordinates().get();
            if (from != null) from.getStore().remove(pokemon);
        }
        if (old != null) old.getStoreCoordinates().set(null);
        slot(position, pokemon);
        if (pokemon != null) pokemon.getStoreCoordinates().set(new StoreCoordinates<>(this, position));
        changed();
    }

    /** Into the first empty position; false when full. */
    public boolean add(Pokemon pokemon) {
        if (get(pokemon.getUuid()) != null) return false;
        for (T p : positions()) if (slot(p) == null) { set(p, pokemon); return true; }
        return false;
    }

    /** Removes the Pokémon (matched by UUID); false when it is not here. */
    public boolean remove(Pokemon pokemon) {
        for (T p : positions()) {
            Pokemon pk = slot(p);
            if (pk != null && (pk == pokemon || pk.getUuid().equals(pokemon.getUuid()))) {
                slot(p, null);
                pk.getStoreCoordinates().set(null);
                if (pk != pokemon && pokemon.getStoreCoordinates().get() != null && pokemon.getStoreCoordinates().get().getStore() == this)
                    pokemon.getStoreCoordinates().set(null);
                changed();
                return true;
            }
        }
        return false;
    }

    /** Called by a stored Pokémon when it changes, and by the store when its slots change. */
    public void onPokemonChanged(Pokemon pokemon) { changed(); }

    protected void changed() { changeListener.run(); }

    public void setChangeListener(Runnable listener) { this.changeListener = listener == null ? () -> {} : listener; }
}
