// Stand-in for Minecraft 1.21.1 (not the real game): a world: blocks, block entities and entities kept in memory.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps blocks, block entities, their tickers and entities in plain in-memory maps keyed by
 * position or UUID, with no chunks. setBlock makes the new block's entity and ticker, and
 * tickBlockEntities runs the tickers from a copy, so a ticker may change blocks while they run.
 * playSound has an empty body in this stub, so nothing is played or sent, unlike Minecraft, where
 * the server sends the sound to nearby players.
 */
public class Level implements BlockGetter {
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public Level(boolean clientSide, RegistryAccess registryAccess) {
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() { return clientSide; }

    public RegistryAccess registryAccess() { return registryAccess; }

    @Override public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public boolean setBlock(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Sets the block; replaces the block entity when the block changes (flags are accepted and ignored). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.is(Blocks.AIR)) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && old.getBlock() == state.getBlock()) {
            existing.setBlockState(state);
            return true;
        }
        if (existing != null) {
            existing.setRemoved();
            blockEntities.remove(pos);
            tickers.remove(pos);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(pos, state);
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(pos, be);
                addTicker(entityBlock, state, be);
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void addTicker(EntityBlock block, BlockState state, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) tickers.put(be.getBlockPos(), () -> ticker.tick(this, be.getBlockPos(), be.getBlockState(), be));
    }

    /** Runs the tickers of all block entities that have one. */
    protected void tickBlockEntities() {
        for (Runnable ticker : List.copyOf(tickers.values())) ticker.run();
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entities.put(entity.getUUID(), entity);
        entity.onAddedToLevel(this);
        return true;
    }

    public Entity getEntity(UUID uuid) { return entities.get(uuid); }

    public Collection<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    /** Called by Entity.discard. */
    public void removeEntity(Entity entity) {
        if (entities.get(entity.getUUID()) == entity) entities.remove(entity.getUUID());
    }

    /** Plays a sound heard by everyone near pos except {@code except}; the server sends it to clients. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
