package archi.linked.converter.archimate.rdf

/**
 * Summary statistics for a single ArchiMate-to-RDF conversion.
 */
data class ConversionStats(
    val elementsInput: Int,
    val elementsEmitted: Int,
    val relationshipsInput: Int,
    val relationshipsEmitted: Int,
    val propertiesEmitted: Int,
    val viewsEmitted: Int,
    val viewNodesEmitted: Int,
    val viewConnectionsEmitted: Int,
    val totalTriples: Int,

    // Timing (milliseconds), as measured by the converter
    val parseTimeMs: Long = 0,
    val indexingTimeMs: Long = 0,
    val elementsTimeMs: Long = 0,
    val relationshipsTimeMs: Long = 0,
    val viewsTimeMs: Long = 0,
    val serializationTimeMs: Long = 0,
    val totalTimeMs: Long = 0,

    // Diagnostics gathered during this conversion
    val undefinedProperties: Set<String> = emptySet(),
    val unresolvedTypes: Set<String> = emptySet(),
    val unresolvedObjectValues: Set<String> = emptySet()
)
