/*
 * Ties a model resource to the named graphs that hold it.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.vocabulary.DCTERMS

/**
 * The model's identity statements.
 */
object ModelIdentity {

    /**
     * The model is dcterms:hasPart each of its graphs. The ties to the semantic, views and model
     * graphs go into [ctxModel]; the tie to the provenance graph goes into [ctxProv] itself, so an
     * artifact without provenance names no provenance graph.
     */
    fun statements(mint: IriMinting, ctxModel: IRI, ctxProv: IRI): List<Statement> {
        val vf = mint.vf
        val model = mint.modelIri()
        return listOf(mint.semanticGraphIri(), mint.viewsGraphIri(), mint.modelGraphIri())
            .map { vf.createStatement(model, DCTERMS.HAS_PART, it, ctxModel) } +
            vf.createStatement(model, DCTERMS.HAS_PART, mint.provenanceGraphIri(), ctxProv)
    }
}
