// Stand-in for Cobblemon (not the real mod): a slot within a Pokémon store.
package com.cobblemon.mod.common.api.storage;

public interface StorePosition {}
