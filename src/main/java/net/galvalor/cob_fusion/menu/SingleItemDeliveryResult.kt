/*
 * The two outcomes that SingleItemDelivery reports for one delivery attempt.
 */
package net.galvalor.cob_fusion.menu

enum class SingleItemDeliveryResult {
    DELIVERED,
    NOT_DELIVERED
}
