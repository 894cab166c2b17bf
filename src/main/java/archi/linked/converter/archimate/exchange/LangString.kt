/*
 * Pairs a text value with an optional language tag.
 */
package archi.linked.converter.archimate.exchange

data class LangString(
    val value: String,
    val lang: String? = null
)
