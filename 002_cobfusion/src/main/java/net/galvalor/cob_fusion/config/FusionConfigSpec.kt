/*
 * Plugs the mod's config into the NeoForge spec interface. validateSpec admits only the COMMON
 * config with the expected file name, and isCorrect accepts any contents. correct replaces the
 * whole config, values and comments alike, with defaults parsed from defaultConfigText(). Each
 * correct call raises a flag that takeGeneratedDefault reports once and then clears.
 */
package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.CommentedConfig
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig
import com.electronwill.nightconfig.toml.TomlParser
import net.neoforged.fml.config.IConfigSpec
import net.neoforged.fml.config.ModConfig
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Marker spec for validating and writing the mod's one COMMON TOML file.
 *
 * Accepting configuration does not enable functionality or publish the snapshot.
 */
internal object FusionConfigSpec : IConfigSpec {
    private val generatedDefault = AtomicBoolean(false)

    override fun isEmpty(): Boolean = false

    override fun validateSpec(config: ModConfig) {
        require(config.type == ModConfig.Type.COMMON) { "Fusion configuration must be COMMON" }
        require(config.fileName == FusionConfig.CONFIG_FILE_NAME) {
            "Unexpected fusion configuration filename: ${config.fileName}"
        }
    }

    override fun isCorrect(config: UnmodifiableCommentedConfig): Boolean = true

    override fun correct(config: CommentedConfig) {
        val defaults = TomlParser().parse(StringReader(defaultConfigText()))
        config.clear()
        config.putAll(defaults)
        config.putAllComments(defaults)
        generatedDefault.set(true)
    }

    override fun acceptConfig(loadedConfig: IConfigSpec.ILoadedConfig?) = Unit

    /**
     * getAndSet makes this report true once per correct call, then false until correct runs again.
     */
    fun takeGeneratedDefault(): Boolean = generatedDefault.getAndSet(false)
}
