// Stand-in for Cobblemon (not the real mod): a Pokémon in the world; on defeat it posts LOOT_DROPPED and spawns the drops.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.drop.DropEntry;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PokemonEntity extends LivingEntity {
    private final Pokemon pokemon;

    public PokemonEntity(Level level, Pokemon pokemon) {
        super(level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() { return pokemon; }

    @Override public Component getName() { return pokemon.getDisplayName(); }

    /**
     * Stand-in for dying to an attacker: records the attacker, posts LOOT_DROPPED with an empty drop
     * list that handlers may fill, rolls each entry's percentage, spawns the stacks as item entities
     * at this position, then discards itself. Returns the spawned item entities.
     */
    public List<ItemEntity> defeat(LivingEntity attacker) {
        setLastHurtByMob(attacker);
        List<DropEntry> drops = new ArrayList<>();
        CobblemonEvents.LOOT_DROPPED.post(new LootDroppedEvent(this, drops));
        List<ItemEntity> spawned = new ArrayList<>();
        for (DropEntry entry : drops) {
            if (ThreadLocalRandom.current().nextFloat() * 100f >= entry.getPercentage()) continue;
            for (ItemStack stack : entry.produce()) {
                ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
                if (level().addFreshEntity(item)) spawned.add(item);
            }
        }
        discard();
        return spawned;
    }
}
