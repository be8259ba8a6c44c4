/*
 * Holds the published snapshot and replaces it only with a Success result from the loader. A
 * failed result is returned with the previous snapshot left in place.
 */
package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.UnmodifiableConfig

public class FusionConfigStore(
    private val loader: TomlConfigLoader,
    initialSnapshot: ConfigSnapshot = ConfigSnapshot.DEFAULT,
) {
    /**
     * Volatile lets readers see a new snapshot without taking the lock, while the synchronized
     * methods keep loads from overlapping.
     */
    @Volatile
    public var snapshot: ConfigSnapshot = initialSnapshot
        private set

    @Synchronized
    public fun loadOrCreate(): ConfigOperationResult {
        val result = loader.loadOrCreate()
        if (result is ConfigOperationResult.Success) snapshot = result.snapshot
        return result
    }

    @Synchronized
    public fun reload(): ConfigOperationResult = publish(loader.loadExisting())

    /**
     * Builds the snapshot from a config object that was already parsed, rather than reading the
     * file.
     */
    @Synchronized
    public fun accept(config: UnmodifiableConfig): ConfigOperationResult = publish(loader.load(config))

    private fun publish(result: ConfigOperationResult): ConfigOperationResult {
        if (result is ConfigOperationResult.Success) snapshot = result.snapshot
        return result
    }
}
