/*
 * Holds one connection drawn in a view, naming its relationship and end nodes by reference strings
 * rather than by object.
 */
package archi.linked.converter.archimate.exchange

/**
 * Only id must be non-null; bend points default to an empty list and every other value to null.
 */
data class ExchangeViewConnection(
    val id: String,
    val relationshipRef: String?,
    val sourceNodeRef: String? = null,
    val targetNodeRef: String? = null,
    val bendpoints: List<Pair<Int, Int>> = emptyList(),
    val style: ExchangeStyle? = null,
    val label: LangString? = null,
    /**
     * Optional anchor on the source node, as an `(x, y)` pair.
     */
    val sourceAttachment: Pair<Int, Int>? = null,
    val targetAttachment: Pair<Int, Int>? = null
)
