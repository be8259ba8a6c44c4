/*
 * Types /cob_fusion reload as the example's operator and checks the answer in the player's chat.
 */
package net.galvalor.cob_fusion

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

@Tag("loader")
class ReloadCommandTest : GameTest() {
    @Test
    fun `reload answers with the loaded summary`() {
        game.run("/cob_fusion reload")
        assertEquals("[chat] Loaded fusion configuration from $configPath", game.client.connection.chatLog.last())
    }
}
