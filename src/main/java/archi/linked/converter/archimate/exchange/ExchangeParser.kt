package archi.linked.converter.archimate.exchange

/** Trim and return null when blank. */
internal fun String.trimOrNull(): String? = trim().ifEmpty { null }
