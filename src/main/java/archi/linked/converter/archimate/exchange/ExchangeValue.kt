/*
 * Pairs a string value with optional language and currency fields.
 */
package archi.linked.converter.archimate.exchange

data class ExchangeValue(val value: String, val lang: String? = null, val currency: String? = null)
