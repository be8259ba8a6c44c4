// Stand-in for Cobblemon (not the real mod): a Pokémon with species, level, IVs, held item and NBT.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.reactive.SettableObservable;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Cobblemon's Pokémon, this one carries no nature, EVs, moves or ability. Its getForm
 * always returns the species' standard form, whereas Cobblemon tracks a current form for each
 * Pokémon.
 */
public class Pokemon {
    public static final int MAX_LEVEL = 100;

    private UUID uuid = UUID.randomUUID();
    private Species species = PokemonSpecies.getByName("bulbasaur");
    private int level = 1;
    private boolean shiny;
    private Gender gender = Gender.GENDERLESS;
    private IVs ivs = IVs.createRandomIVs();
    private CompoundTag persistentData = new CompoundTag();
    private ItemStack heldItem = ItemStack.EMPTY;
    private int currentHealth = -1; // -1 = full
    private final SettableObservable<StoreCoordinates<?>> storeCoordinates = new SettableObservable<>(null);

    public Pokemon() {
        ivs.onChange = () -> onChange(null);
        gender = species.randomGender();
    }

    void initialise(Species species, int level, Gender gender) {
        this.species = species;
        this.level = clampLevel(level);
        this.gender = gender;
    }

    private static int clampLevel(int level) { return Math.max(1, Math.min(MAX_LEVEL, level)); }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; onChange(null); }
    public FormData getForm() { return species.getStandardForm(); }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = clampLevel(level); onChange(null); }
    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { if (this.shiny != shiny) { this.shiny = shiny; onChange(null); } }
    public Gender getGender() { return gender; }
    public void setGender(Gender gender) { this.gender = gender; onChange(null); }
    public IVs getIvs() { return ivs; }
    public void setIV(Stat stat, int value) { ivs.set(stat, value); }
    public CompoundTag getPersistentData() { return persistentData; }
    public SettableObservable<StoreCoordinates<?>> getStoreCoordinates() { return storeCoordinates; }

    public MutableComponent getDisplayName() { return species.getTranslatedName(); }

    /** "shiny" when shiny; the model variant keys a renderer would use. */
    public Set<String> getAspects() {
        Set<String> aspects = new LinkedHashSet<>();
        if (shiny) aspects.add("shiny");
        if (gender == Gender.MALE) aspects.add("male");
        if (gender == Gender.FEMALE) aspects.add("female");
        return aspects;
    }

    /** HP from base stat, IV and level (no EVs). */
    public int getMaxHealth() {
        int base = getForm().getBaseStats().getOrDefault(Stats.HP, 1);
        Integer iv = ivs.get(Stats.HP);
        return (2 * base + (iv == null ? 0 : iv)) * level / 100 + level + 10;
    }
    public int getCurrentHealth() { return currentHealth < 0 ? getMaxHealth() : Math.min(currentHealth, getMaxHealth()); }
    public void setCurrentHealth(int health) { this.currentHealth = Math.max(0, Math.min(health, getMaxHealth())); onChange(null); }

    public ItemStack heldItem() { return heldItem; }

    /** Gives the Pokémon (a copy of one of) the stack and returns what it held before. */
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement, boolean playSound) {
        ItemStack old = heldItem;
        if (stack.isEmpty()) heldItem = ItemStack.EMPTY;
        else if (decrement) { heldItem = stack.copyWithCount(1); stack.shrink(1); }
        else heldItem = stack;
        onChange(null);
        return old;
    }
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement) { return swapHeldItem(stack, decrement, true); }

    /** Tells the store holding this Pokémon that it changed (the party then syncs to its player). */
    public void onChange(Object packet) {
        StoreCoordinates<?> c = storeCoordinates.get();
        if (c != null) c.getStore().onPokemonChanged(this);
    }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        nbt.putUUID("UUID", uuid);
        nbt.putString("Species", species.getResourceIdentifier().toString());
        nbt.putInt("Level", level);
        nbt.putBoolean("Shiny", shiny);
        nbt.putString("Gender", gender.name());
        nbt.put("IVs", ivs.saveToNBT(new CompoundTag()));
        nbt.put("PersistentData", persistentData.copy());
        if (currentHealth >= 0) nbt.putInt("Health", currentHealth);
        if (!heldItem.isEmpty()) nbt.put("HeldItem", heldItem.save(registryAccess));
        return nbt;
    }

    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        if (!nbt.hasUUID("UUID")) throw new IllegalArgumentException("Pokémon NBT has no UUID");
        Species sp = PokemonSpecies.getByIdentifier(ResourceLocation.parse(nbt.getString("Species")));
        if (sp == null) throw new IllegalArgumentException("Unknown species '" + nbt.getString("Species") + "'");
        uuid = nbt.getUUID("UUID");
        species = sp;
        level = clampLevel(nbt.contains("Level") ? nbt.getInt("Level") : 1);
        shiny = nbt.getBoolean("Shiny");
        try { gender = Gender.valueOf(nbt.getString("Gender").toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { gender = sp.randomGender(); }
        ivs.loadFromNBT(nbt.getCompound("IVs"));
        persistentData = nbt.getCompound("PersistentData").copy();
        currentHealth = nbt.contains("Health") ? nbt.getInt("Health") : -1;
        heldItem = nbt.contains("HeldItem", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registryAccess, nbt.getCompound("HeldItem")) : ItemStack.EMPTY;
        return this;
    }

    @Override public String toString() {
        String g = gender == Gender.MALE ? "male" : gender == Gender.FEMALE ? "female" : "genderless";
        return species.getName() + " Lv." + level + " " + g + (shiny ? " shiny" : "") + " IVs " + ivs + " (total " + ivs.total() + ")"
            + (heldItem.isEmpty() ? "" : " holding " + heldItem.getCount() + "x " + heldItem.getHoverName().getString())
            + " [" + uuid + "]";
    }
}
