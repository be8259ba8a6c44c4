// Stand-in for Fabric Loader 0.16 (not the real loader): the "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
