// Stand-in for NeoForge 21.1 (not the real loader): where a payload handler runs (both are the main thread here).
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN, NETWORK
}
