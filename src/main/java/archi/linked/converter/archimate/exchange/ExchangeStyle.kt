/*
 * Holds optional visual styling: colors, font settings and line width, each null unless supplied.
 */
package archi.linked.converter.archimate.exchange

data class ExchangeStyle(
    val fillColor: String? = null,
    val lineColor: String? = null,
    val fontName: String? = null,
    val fontSize: Int? = null,
    val fontColor: String? = null,
    val lineWidth: Int? = null,
    val fontStyle: String? = null
)
