/*
 * Satisfies the NeoForge config-spec contract for the fusion file while leaving the real parsing
 * to the TOML loader. correct rebuilds the config from the default text and raises a flag, which
 * takeGeneratedDefault reads and clears.
 */
package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.CommentedConfig
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig
import com.electronwill.nightconfig.toml.TomlParser
import net.neoforged.fml.config.IConfigSpec
import net.neoforged.fml.config.ModConfig
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean

internal object FusionConfigSpec : IConfigSpec {
    private val generatedDefault = AtomicBoolean(false)

    override fun isEmpty(): Boolean = false

    override fun validateSpec(config: ModConfig) {
        // Both checks throw IllegalArgumentException, rejecting registration under any other type
        // or file name.
        require(config.type == ModConfig.Type.COMMON) { "Fusion configuration must be COMMON" }
        require(config.fileName == FusionConfig.CONFIG_FILE_NAME) {
            "Unexpected fusion configuration filename: ${config.fileName}"
        }
    }

    /**
     * Every parsed file counts as correct here, and validation is left to the loader.
     */
    override fun isCorrect(config: UnmodifiableCommentedConfig): Boolean = true

    override fun correct(config: CommentedConfig) {
        val defaults = TomlParser().parse(StringReader(defaultConfigText()))
        // Clearing first keeps keys that are absent from the defaults from surviving next to them.
        config.clear()
        config.putAll(defaults)
        config.putAllComments(defaults)
        generatedDefault.set(true)
    }

    override fun acceptConfig(loadedConfig: IConfigSpec.ILoadedConfig?) = Unit

    /**
     * getAndSet clears the flag, so each correction is reported to exactly one caller.
     */
    fun takeGeneratedDefault(): Boolean = generatedDefault.getAndSet(false)
}
