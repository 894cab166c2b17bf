/*
 * Mints the IRIs of the parts that hang off a subject: route points and list cells, styles,
 * property-value pairs, amounts and folder list items.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import java.security.MessageDigest

/**
 * Each part IRI extends its subject's IRI with "/", which never occurs in an encoded id, so a
 * part cannot take another subject's IRI. Parts named by content carry a SHA-256 digest of that
 * content: the same input gives the same IRI on every run, different inputs different IRIs.
 */
object PartIri {

    private val vf = SimpleValueFactory.getInstance()

    fun routePoint(link: IRI, index: Int): IRI = part(link, "point/$index")

    fun routeCell(link: IRI, index: Int): IRI = part(link, "route/$index")

    fun style(subject: IRI): IRI = part(subject, "style")

    fun propertyValue(subject: IRI, definitionRef: String?, key: String?, value: String?, lang: String? = null): IRI =
        part(subject, "property/" + digest(definitionRef, key, value, lang))

    fun propertyAmount(node: IRI, value: String, currency: String): IRI =
        part(node, "amount/" + digest(value, currency))

    fun listItem(folder: IRI, member: IRI): IRI = part(folder, "item/" + digest(member.stringValue()))

    private fun part(subject: IRI, path: String): IRI = vf.createIRI(subject.stringValue() + "/" + path)

    // Each field is length-prefixed, and null differs from "", so distinct tuples never join alike.
    internal fun digest(vararg fields: String?): String {
        val joined = fields.joinToString("") { it?.let { f -> "${f.length}:$f" } ?: "-" }
        return MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
            .take(16).joinToString("") { "%02x".format(it) }
    }
}
