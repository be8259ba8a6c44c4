// Stand-in for Cobblemon (not the real mod): the six permanent stats.
package com.cobblemon.mod.common.api.pokemon.stats;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Unlike Cobblemon, which also has accuracy and evasion, this stub holds only the six permanent
 * stats.
 */
public enum Stats implements Stat {
    HP("hp", "HP"), ATTACK("attack", "Attack"), DEFENCE("defence", "Defence"),
    SPECIAL_ATTACK("special_attack", "Sp. Atk"), SPECIAL_DEFENCE("special_defence", "Sp. Def"), SPEED("speed", "Speed");

    public static final Set<Stats> PERMANENT = Collections.unmodifiableSet(EnumSet.allOf(Stats.class));

    private final String id;
    private final String label;

    Stats(String id, String label) { this.id = id; this.label = label; }

    @Override public String getShowdownId() { return id; }

    public static Stats getStat(String id) {
        for (Stats s : values()) if (s.id.equalsIgnoreCase(id) || s.name().equalsIgnoreCase(id)) return s;
        return null;
    }
}
