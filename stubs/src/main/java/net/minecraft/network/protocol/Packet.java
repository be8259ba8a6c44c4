// Stand-in for Minecraft 1.21.1 (simplified, not the real game): an in-process packet, handled by the end that
// receives it (no byte encoding; custom payloads are the ones that go through codecs, see Connection).
package net.minecraft.network.protocol;

import net.minecraft.network.Connection;

public interface Packet {
    void handle(Connection receiver);
}
