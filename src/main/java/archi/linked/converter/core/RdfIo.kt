/*
 * Writes one emitted graph to every requested artifact: each spec's profile picks the statements,
 * then rdf4j writes them in the spec's format with the graph's prefixes.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.rio.WriterConfig
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings
import org.eclipse.rdf4j.rio.helpers.JSONLDSettings

/**
 * Serialisation of the emitted graph, once per [OutputSpec].
 */
object RdfIo {

    // The view-graph predicates that carry geometry and styling.
    private val GEOMETRY = listOf("bounds-x", "bounds-y", "bounds-w", "bounds-h", "style", "points")

    /**
     * For each spec: applies its profile to [model], creates the file's parent folders, writes
     * it, and calls [written] with the number of triples (or quads) written.
     */
    fun writeAll(
        model: Model,
        specs: List<OutputSpec>,
        nsCore: String,
        nsCoreVis: String,
        prettyPrint: Boolean,
        written: (OutputSpec, Int) -> Unit,
    ) {
        val config = WriterConfig()
            .set(BasicWriterSettings.PRETTY_PRINT, prettyPrint)
            .set(BasicWriterSettings.INLINE_BLANK_NODES, prettyPrint)
            .set(BasicWriterSettings.XSD_STRING_TO_PLAIN_LITERAL, true)
            .set(JSONLDSettings.COMPACT_ARRAYS, true)
        for (spec in specs) {
            val part = profiled(model, spec.profile, nsCore, nsCoreVis)
            spec.file.absoluteFile.parentFile?.mkdirs()
            spec.file.outputStream().buffered().use { out ->
                Rio.write(part, out, spec.format.rdfFormat, config)
            }
            val count = if (spec.format.rdfFormat.supportsContexts()) part.size
                else part.mapTo(HashSet()) { Triple(it.subject, it.predicate, it.`object`) }.size
            written(spec, count)
        }
    }

    /**
     * The statements of [model] that [profile] keeps, with the model's prefixes. Graphs are told
     * apart by what the emitter writes into them: the views graph holds arch-vis:view, the model
     * graph the arch:Model resource, and the semantic graph what is dcterms:isPartOf that model.
     * Dropping a graph also drops the statements about or pointing at its name.
     */
    private fun profiled(model: Model, profile: OutputSpec.Profile, nsCore: String, nsCoreVis: String): Model {
        if (profile == OutputSpec.Profile.FULL) return model
        val vf = SimpleValueFactory.getInstance()
        val views = model.filter(null, vf.createIRI(nsCoreVis, "view"), null).contexts()
        val inView = vf.createIRI(nsCore, "inView")
        val dropped: Set<Resource?>
        val drop: (Statement) -> Boolean
        when (profile) {
            OutputSpec.Profile.NO_GEOMETRY -> {
                dropped = emptySet()
                val predicates = GEOMETRY.map { vf.createIRI(nsCoreVis, it) }.toSet()
                // Style resources, route points and route list cells go with their arcs.
                val parts = HashSet<Resource>()
                model.filter(null, RDF.TYPE, vf.createIRI(nsCoreVis, "Style")).subjects().let(parts::addAll)
                model.filter(null, RDF.TYPE, vf.createIRI(nsCoreVis, "Point")).subjects().let(parts::addAll)
                model.filter(null, RDF.FIRST, null).filter { it.context in views }.mapTo(parts) { it.subject }
                drop = { it.context in views && (it.predicate in predicates || it.subject in parts) }
            }
            OutputSpec.Profile.NO_VIEWS -> {
                dropped = views
                drop = { it.predicate == inView }
            }
            else -> {
                val models = model.filter(null, RDF.TYPE, vf.createIRI(nsCore, "Model"))
                val kept = models.contexts() + models.subjects().flatMap { m ->
                    model.filter(null, DCTERMS.IS_PART_OF, m).contexts()
                }
                dropped = model.contexts() - kept.toSet()
                val diagrams = listOf("View", "Diagram")
                    .flatMap { model.filter(null, RDF.TYPE, vf.createIRI(nsCore, it)).subjects() }.toSet()
                drop = { it.predicate == inView || it.subject in diagrams }
            }
        }
        val gone: Set<Value> = dropped.filterNotNull().toSet()
        val result = LinkedHashModel(model.namespaces, model.size)
        model.filterTo(result) {
            it.context.let { c -> c == null || c !in gone } && it.subject !in gone && it.`object` !in gone && !drop(it)
        }
        return result
    }
}
