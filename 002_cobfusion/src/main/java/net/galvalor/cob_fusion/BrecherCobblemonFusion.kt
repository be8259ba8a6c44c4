package net.galvalor.cob_fusion

// Returns null cast to an arbitrary type T.
@Suppress("UNCHECKED_CAST")
private fun <T> typedNull(): T = null as T
