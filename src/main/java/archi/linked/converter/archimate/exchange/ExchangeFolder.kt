package archi.linked.converter.archimate.exchange

/**
 * A folder from the Archi exchange model, with recursive sub-folder structure.
 *
 * @property id       raw exchange format id
 * @property name     human-readable folder name
 * @property children nested sub-folders
 * @property memberRefs ids of the members directly under this folder
 * @property nameLang optional language of the folder's name
 * @property otherNames alternative name values with language tags
 * @property identifier optional identifier of the folder
 */
data class ExchangeFolder(
    val id: String,
    val name: String,
    val children: List<ExchangeFolder> = emptyList(),
    val memberRefs: List<String> = emptyList(),
    val nameLang: String? = null,
    val otherNames: List<LangString> = emptyList(),
    val identifier: String? = null,
)
