// Stand-in for Fabric API (not the real library): a server player with no client behind it (connection stays null).
package net.fabricmc.fabric.api.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public static final UUID DEFAULT_UUID = UUID.fromString("41c82c87-7afb-4024-ba57-13d2c99cae77");

    protected FakePlayer(ServerLevel level, UUID uuid, String name) {
        super(level.getServer(), level, uuid, name);
    }

    public static FakePlayer get(ServerLevel level) { return new FakePlayer(level, DEFAULT_UUID, "[Minecraft]"); }
}
