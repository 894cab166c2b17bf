/*
 * Models one property assignment that carries either a single scalar value with its language and
 * currency or a list of value entries, and exposes allValues to read both shapes as one list.
 */
package archi.linked.converter.archimate.exchange

/**
 * One exchange-shape property assignment.
 *
 * @property propertyDefinitionRef reference to a property definition, if any.
 * @property key the property key, if any.
 * @property value single scalar value, if any.
 * @property lang language tag of the single value.
 * @property currency currency of the single value.
 * @property values all value entries.
 */
data class ExchangePropertyValue(
    val propertyDefinitionRef: String? = null,
    val key: String? = null,
    val value: String? = null,
    val lang: String? = null,
    val currency: String? = null,
    val values: List<ExchangeValue> = emptyList(),
) {
    /**
     * Flat values list: prefers the [values] list, falls back to the
     * single [value] when present, otherwise empty.
     */
    val allValues: List<ExchangeValue>
        get() = when {
            // A non-empty values list wins, so a single value set alongside it is ignored.
            values.isNotEmpty() -> values
            // For example, value x with lang en and no values gives one ExchangeValue built from
            // x, en and a null currency; the list is built anew on each read.
            value != null       -> listOf(ExchangeValue(value, lang, currency))
            else                -> emptyList()
        }
}
