/*
 * Holds one imported relationship linking a source id to a target id, with optional type, names,
 * documentation, properties, access type and modifier.
 */
package archi.linked.converter.archimate.exchange

/**
 * names and documentations default to one-entry lists built from name and documentation, or to
 * empty lists when those are null.
 */
data class ExchangeRelationship(
    val id: String,
    val type: String?,
    val source: String,
    val target: String,
    val name: LangString? = null,
    val documentation: LangString? = null,
    val properties: List<ExchangePropertyValue> = emptyList(),
    /** Access type of the relationship. Null when the source carried none. */
    val accessType: String? = null,
    /** Modifier of the relationship. Null when the source carried none. */
    val modifier: String? = null,
    /** All names for this relationship. */
    val names: List<LangString> = listOfNotNull(name),
    /** All documentation strings for this relationship. */
    val documentations: List<LangString> = listOfNotNull(documentation),
)
