/*
 * Describes one view: its id, texts, properties, nodes and connections.
 */
package archi.linked.converter.archimate.exchange

data class ExchangeView(
    val id: String,
    val type: String?,
    val name: LangString? = null,
    val documentation: LangString? = null,
    val properties: List<ExchangePropertyValue> = emptyList(),
    val nodes: List<ExchangeViewNode> = emptyList(),
    val connections: List<ExchangeViewConnection> = emptyList(),
    val viewpoint: String? = null,
    val names: List<LangString> = listOfNotNull(name),
    val documentations: List<LangString> = listOfNotNull(documentation)
)
