/*
 * Holds one node placed in a view, with optional position, size, style, parent node, label and
 * view reference.
 */
package archi.linked.converter.archimate.exchange

/**
 * Every value except id may be null, including all four geometry values.
 */
data class ExchangeViewNode(
    val id: String,
    val elementRef: String?,
    val x: Int? = null,
    val y: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
    val style: ExchangeStyle? = null,
    val parentId: String? = null,
    /** Optional node kind. */
    val type: String? = null,
    /** Optional label content of the node. */
    val label: LangString? = null,
    /** Optional reference to another view. */
    val viewRef: String? = null
)
