package net.galvalor.cob_fusion.platform

/** Null typed as [T], for Java parameters that Kotlin treats as non-null. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any?> typedNull(): T = null as T
