// Stand-in for Cobblemon (not the real mod): individual values (0..31) per permanent stat.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.nbt.CompoundTag;

public final class IVs implements Iterable<Map.Entry<Stat, Integer>> {
    public static final int MAX_VALUE = 31;
    private final Map<Stat, Integer> values = new LinkedHashMap<>();
    Runnable onChange = () -> {};

    public static IVs createRandomIVs() {
        IVs ivs = new IVs();
        for (Stats s : Stats.PERMANENT) ivs.values.put(s, ThreadLocalRandom.current().nextInt(MAX_VALUE + 1));
        return ivs;
    }

    /** Null when the stat has no value. */
    public Integer get(Stat stat) { return values.get(stat); }

    /** Clamped to 0..31. */
    public void set(Stat stat, int value) {
        Integer old = values.put(stat, Math.max(0, Math.min(MAX_VALUE, value)));
        if (old == null || old != Math.max(0, Math.min(MAX_VALUE, value))) onChange.run();
    }

    public int total() {
        int sum = 0;
        for (int v : values.values()) sum += v;
        return sum;
    }

    @Override public Iterator<Map.Entry<Stat, Integer>> iterator() { return values.entrySet().iterator(); }

    public CompoundTag saveToNBT(CompoundTag tag) {
        for (Map.Entry<Stat, Integer> e : values.entrySet()) tag.putInt(e.getKey().getShowdownId(), e.getValue());
        return tag;
    }

    public IVs loadFromNBT(CompoundTag tag) {
        values.clear();
        for (Stats s : Stats.PERMANENT) if (tag.contains(s.getShowdownId())) values.put(s, Math.max(0, Math.min(MAX_VALUE, tag.getInt(s.getShowdownId()))));
        return this;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Stats s : Stats.PERMANENT) sb.append(sb.length() == 0 ? "" : "/").append(values.getOrDefault(s, 0));
        return sb.toString();
    }
}
