/*
 * Holds the snapshot that readers see and swaps in a new one only when the loader returns Success,
 * so a failed load keeps the previous snapshot. All three load paths are synchronized, so loads
 * and swaps never interleave, and @Volatile lets readers of snapshot that take no lock see the
 * latest value.
 */
package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.UnmodifiableConfig

/** Owns the current immutable snapshot and replaces it only after a load succeeds. */
internal class FusionConfigStore(
    private val loader: TomlConfigLoader,
    initialSnapshot: ConfigSnapshot = ConfigSnapshot.DEFAULT,
) {
    @Volatile
    var snapshot: ConfigSnapshot = initialSnapshot
        private set

    @Synchronized
    fun loadOrCreate(): ConfigOperationResult =
        loader.loadOrCreate().also { result ->
            if (result is ConfigOperationResult.Success) {
                snapshot = result.snapshot
            }
        }

    @Synchronized
    fun reload(): ConfigOperationResult = publish(loader.loadExisting())

    @Synchronized
    fun accept(config: UnmodifiableConfig): ConfigOperationResult = publish(loader.load(config))

    private fun publish(result: ConfigOperationResult): ConfigOperationResult {
        if (result is ConfigOperationResult.Success) {
            snapshot = result.snapshot
        }
        return result
    }
}
