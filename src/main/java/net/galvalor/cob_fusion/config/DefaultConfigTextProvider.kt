package net.galvalor.cob_fusion.config

/**
 * Supplies the default configuration text for the TOML loader.
 */
internal object DefaultConfigTextProvider : () -> String {
    /**
     * Builds the text on every call, so nothing is cached.
     */
    override fun invoke(): String = defaultConfigText()
}
