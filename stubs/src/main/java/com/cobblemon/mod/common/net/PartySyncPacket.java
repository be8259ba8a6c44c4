// Stand-in for Cobblemon (not the real mod): server-to-client packet carrying the whole party as NBT.
package com.cobblemon.mod.common.net;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public final class PartySyncPacket implements Packet {
    private final CompoundTag data;
    private final RegistryAccess registryAccess; // stand-in: client and server share the registries

    public PartySyncPacket(PlayerPartyStore party, RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.data = new CompoundTag();
        data.putUUID("Owner", party.getUuid());
        for (int s = 0; s < PlayerPartyStore.SIZE; s++) {
            Pokemon p = party.get(s);
            if (p != null) data.put("Slot" + s, p.saveToNBT(registryAccess, new CompoundTag()));
        }
    }

    @Override
    public void handle(Connection receiver) {
        Pokemon[] slots = new Pokemon[PlayerPartyStore.SIZE];
        for (int s = 0; s < slots.length; s++) {
            if (data.contains("Slot" + s)) slots[s] = new Pokemon().loadFromNBT(registryAccess, data.getCompound("Slot" + s));
        }
        CobblemonClient.INSTANCE.getStorage().getParty().replaceAll(data.getUUID("Owner"), slots);
    }
}
