/*
 * Mints a model's IRIs: its namespace, the model resource and the four named graphs the emitter
 * writes into, all under base + pathModel + "/" + model id.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/**
 * @param encodedModelId the model id, already encoded as one IRI path segment
 */
class IriMinting(
    val vf: ValueFactory,
    private val base: String,
    private val pathModel: String,
    private val encodedModelId: String,
) {

    /** The model's namespace, ending in "/"; element, relationship and view IRIs extend it. */
    fun namespace(): String = "${base.trimEnd('/')}/$pathModel/$encodedModelId/"

    /** The model resource itself: the namespace without its trailing slash. */
    fun modelIri(): IRI = vf.createIRI(namespace().dropLast(1))

    fun semanticGraphIri(): IRI = graph("semantic")

    fun viewsGraphIri(): IRI = graph("views")

    fun provenanceGraphIri(): IRI = graph("provenance")

    fun modelGraphIri(): IRI = graph("model")

    private fun graph(name: String): IRI = vf.createIRI(namespace() + "graph/" + name)
}
