/*
 * Holds an imported exchange model as immutable data: its elements, relationships, views and
 * folders, plus model-level names, documentation and properties.
 */
package archi.linked.converter.archimate.exchange

/**
 * Every field has a default, so an empty model needs no arguments; names starts as a one-entry
 * list of name when name is set, else empty, and does not follow later copies that change name.
 */
data class ExchangeModel(
    val modelId: String? = null,
    val name: LangString? = null,
    val elements: List<ExchangeElement> = emptyList(),
    val relationships: List<ExchangeRelationship> = emptyList(),
    val views: List<ExchangeView> = emptyList(),
    val folders: Map<String, String> = emptyMap(),
    /** Recursive folder tree of the model. */
    val folderTree: List<ExchangeFolder> = emptyList(),
    /** All names of the model (primary first). */
    val names: List<LangString> = listOfNotNull(name),
    /** All model-level documentation entries. */
    val documentations: List<LangString> = emptyList(),
    /** Model-level exchange properties. */
    val properties: List<ExchangePropertyValue> = emptyList()
)
