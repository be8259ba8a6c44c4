// Stand-in for NeoForge 21.1 (not the real loader): menu types whose client side is built from opening data.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<T>(factory) {
            @Override
            public T create(int id, Inventory inventory, RegistryFriendlyByteBuf extraData) {
                return factory.create(id, inventory, extraData);
            }
        };
    }
}
