/*
 * The rules a rollback rests on: FusionTransaction.rollbackDecision, which compares the base's
 * current state with what the fusion left, and FusionTransactionExpiry's window.
 */
package net.galvalor.cob_fusion.command

import net.galvalor.cob_fusion.fusion.FusionBreedingRestrictions
import net.galvalor.cob_fusion.fusion.FusionMutation
import net.galvalor.cob_fusion.fusion.FusionTrackingSnapshot
import net.galvalor.cob_fusion.fusion.FusionTransaction
import net.galvalor.cob_fusion.fusion.FusionTransactionExpiry
import net.galvalor.cob_fusion.fusion.IVStore
import net.galvalor.cob_fusion.fusion.RollbackDecision.ALLOWED
import net.galvalor.cob_fusion.fusion.RollbackDecision.BASE_STATE_CHANGED
import net.galvalor.cob_fusion.fusion.RollbackDecision.NOT_LATEST
import net.galvalor.cob_fusion.fusion.RollbackDecision.UNSUPPORTED_TRANSACTION
import net.minecraft.nbt.CompoundTag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

class RollbackRulesTest {
    @Test
    fun `rollbackDecision allows only the latest, complete fusion whose changed fields are as it left them`() {
        val before = IVStore(10, 10, 10, 10, 10, 10)
        // Only Attack differs between before and after, and the results below show that Attack is
        // compared while HP is not.
        val after = before.copy(attack = 20)
        val tracking = FusionTrackingSnapshot(1, true, 5L)
        // The change is derived from a sterile restriction against an empty tag, and data has it
        // applied, so data matches the recorded breeding result.
        val breeding = FusionBreedingRestrictions(sterile = true).changesTo(CompoundTag())!!
        val data = CompoundTag().also(breeding::applyResult)
        val tx = FusionTransaction(
            UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), before, before, after, 0L, true,
            mutation = FusionMutation(setOf(1), true), originalTracking = FusionTrackingSnapshot(null, null, null),
            resultTracking = tracking, resultShiny = true, breedingChange = breeding,
        )
        // Each default is the state the fusion left, so every call below varies exactly one input
        // from a passing rollback.
        fun decide(t: FusionTransaction = tx, ivs: IVStore = after, shiny: Boolean = true, track: FusionTrackingSnapshot = tracking,
                   latest: Boolean = true, current: CompoundTag? = data) = t.rollbackDecision(ivs, shiny, track, latest, current)
        // The expected list matches the calls by position. With hp = 0 the result is still
        // ALLOWED, while attack = 21 fails. An empty tag and a null tag both fail the breeding
        // check.
        assertEquals(
            listOf(ALLOWED, ALLOWED, NOT_LATEST, UNSUPPORTED_TRANSACTION, UNSUPPORTED_TRANSACTION,
                BASE_STATE_CHANGED, BASE_STATE_CHANGED, BASE_STATE_CHANGED, BASE_STATE_CHANGED, BASE_STATE_CHANGED),
            listOf(
                decide(), decide(ivs = after.copy(hp = 0)), decide(latest = false),
                decide(tx.copy(mutation = null)), decide(tx.copy(resultShiny = null)),
                decide(ivs = after.copy(attack = 21)), decide(shiny = false), decide(track = tracking.copy(fusionCount = 2)),
                decide(current = CompoundTag()), decide(current = null),
            )
        )
    }

    @Test
    fun `expiry keeps the boundary and future timestamps and expires older or overflowed ages`() {
        val expiry = FusionTransactionExpiry(nowMillis = 10_000, windowMillis = 1_000)
        // Now is 10 000 and the window is 1 000. An age of exactly 1 000 (9 000) is kept, while 1
        // 001 (8 999) expires. A future time (20 000) is kept, and Long.MIN_VALUE, whose age
        // overflows, expires.
        assertEquals(listOf(false, true, false, true), listOf(9_000L, 8_999L, 20_000L, Long.MIN_VALUE).map(expiry::isExpired))
    }
}
