// Stand-in for Fabric Loader 0.16 (not the real loader): the "client" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
