// Stand-in for Minecraft 1.21.1 (not the real game): Fabric intermediary name of BlockEntityType, with its builder class_2592.
package net.minecraft;

import com.mojang.datafixers.types.Type;
import java.util.Set;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class class_2591<T extends BlockEntity> extends BlockEntityType<T> {
    public class_2591(BlockEntityType.BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Type<?> dataType) {
        super(factory, validBlocks, dataType);
    }

    /** Intermediary name of BlockEntityType.Builder. */
    public static final class class_2592<T extends BlockEntity> {
        private final BlockEntityType.BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private class_2592(BlockEntityType.BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** Builder.of */
        public static <T extends BlockEntity> class_2592<T> method_20528(BlockEntityType.BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Set.of throws on a duplicate block, unlike Minecraft's builder, which copies the
            // blocks into a set that drops duplicates.
            return new class_2592<>(factory, Set.of(validBlocks));
        }

        /** Builder.build */
        public class_2591<T> method_11034(Type<?> dataType) {
            return new class_2591<>(factory, validBlocks, dataType);
        }
    }
}
