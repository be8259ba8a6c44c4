// Stand-in for NeoForge 21.1 (not the real loader): client tick events (Post is fired after each Minecraft.tick()).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
