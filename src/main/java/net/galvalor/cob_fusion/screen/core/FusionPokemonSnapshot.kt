/*
 * Holds a Pokémon's UUID, IV store and shiny flag together.
 */
package net.galvalor.cob_fusion.screen.core

import java.util.UUID
import net.galvalor.cob_fusion.fusion.IVStore

internal data class FusionPokemonSnapshot(
    val uuid: UUID,
    val ivs: IVStore,
    val shiny: Boolean,
)
