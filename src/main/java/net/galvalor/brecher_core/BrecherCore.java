/*
 * Publishes the mod identifier and the version, which is taken from the package-private version
 * holder.
 */
package net.galvalor.brecher_core;

public final class BrecherCore {
    public static final String MOD_ID = "brecher_core";
    public static final String VERSION = BrecherCoreVersion.VALUE;

    private BrecherCore() {}
}
