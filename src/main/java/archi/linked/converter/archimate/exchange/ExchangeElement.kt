package archi.linked.converter.archimate.exchange

/**
 * A single element of the Archi exchange model.
 *
 * @property id        raw exchange format id
 * @property type      raw type value; nullable
 * @property name      optional name with language tag
 * @property documentation optional documentation with language tag
 * @property properties optional property values
 * @property names     all name alternatives (by default only [name])
 * @property documentations all documentation alternatives (by default only [documentation])
 */
data class ExchangeElement(
    val id: String,
    val type: String?,
    val name: LangString? = null,
    val documentation: LangString? = null,
    val properties: List<ExchangePropertyValue> = emptyList(),
    val names: List<LangString> = listOfNotNull(name),
    val documentations: List<LangString> = listOfNotNull(documentation),
)
