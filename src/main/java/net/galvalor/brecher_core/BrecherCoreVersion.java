/*
 * Holds the version string, which outside code reads through the public VERSION constant.
 */
package net.galvalor.brecher_core;

final class BrecherCoreVersion {
    static final String VALUE = "0.4.2";

    private BrecherCoreVersion() {}
}
