/*
 * Records which part of a view claimed each minted diagram IRI, so that two parts never share one.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

/**
 * One registry per conversion.
 */
class ShapeRegistry {

    private val owners = HashMap<IRI, String>()

    /**
     * Claims [iri] for the part [description]. Claiming it again for the same part is allowed;
     * a claim by another part fails naming both.
     */
    fun claim(iri: IRI, description: String) {
        val owner = owners.putIfAbsent(iri, description)
        check(owner == null || owner == description) {
            "IRI <$iri> is minted for both $owner and $description"
        }
    }
}
