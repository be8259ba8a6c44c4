package net.galvalor.cob_fusion.platform

import java.util.ServiceLoader

/**
 * Loads the single FusionPlatform provider on first use, and single() throws if there are none or
 * several.
 */
object Services {
    val platform: FusionPlatform by lazy {
        ServiceLoader.load(
            FusionPlatform::class.java,
            FusionPlatform::class.java.classLoader
        ).toList().single()
    }
}
