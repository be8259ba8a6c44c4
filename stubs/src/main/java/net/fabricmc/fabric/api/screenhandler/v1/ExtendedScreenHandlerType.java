// Stand-in for Fabric API (not the real library): a menu type whose opening data is encoded by a codec.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ExtendedScreenHandlerType<T extends AbstractContainerMenu, D> extends MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final StreamCodec<? super RegistryFriendlyByteBuf, D> packetCodec;

    public ExtendedScreenHandlerType(ExtendedFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> packetCodec) {
        super((id, inventory) -> {
            throw new UnsupportedOperationException("An ExtendedScreenHandlerType needs its opening data");
        });
        this.factory = factory;
        this.packetCodec = packetCodec;
    }

    /**
     * Decodes the opening data from the buffer itself, whereas in Fabric API this create takes the
     * already decoded data as its third argument.
     */
    @Override
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        if (extraData == null) throw new IllegalArgumentException("No opening data for an ExtendedScreenHandlerType menu");
        return factory.create(containerId, inventory, packetCodec.decode(extraData));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeOpeningData(MenuProvider provider, ServerPlayer player, RegistryFriendlyByteBuf buf) {
        if (!(provider instanceof ExtendedScreenHandlerFactory<?> extended)) {
            throw new IllegalArgumentException("Menus of an ExtendedScreenHandlerType must be opened with an ExtendedScreenHandlerFactory, got " + provider);
        }
        packetCodec.encode(buf, ((ExtendedScreenHandlerFactory<D>) extended).getScreenOpeningData(player));
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
        T create(int syncId, Inventory inventory, D data);
    }
}
