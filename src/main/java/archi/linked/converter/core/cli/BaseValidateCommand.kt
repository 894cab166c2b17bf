/*
 * The validate command shared by the converters: checks an RDF file against SHACL shapes with
 * rdf4j's ShaclSail, with the converter's ontologies loaded beside the data so that class
 * hierarchies count. Each converter picks its default shapes, ontologies and shape aliases.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.validation.PublishedAssets
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.RepositoryException
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail
import org.eclipse.rdf4j.sail.shacl.ShaclSailValidationException
import picocli.CommandLine
import java.io.File
import java.io.PrintWriter
import java.util.concurrent.Callable

/**
 * Returns 0 when the data conforms and 1 when it does not, after printing each violation.
 */
abstract class BaseValidateCommand : Callable<Int> {

    @CommandLine.Parameters(index = "0", paramLabel = "FILE",
        description = ["RDF file to validate; its format comes from the extension."])
    lateinit var input: File

    @CommandLine.Option(names = ["--shapes"], split = ",", paramLabel = "TOKEN",
        description = ["Shapes to validate against: aliases, asset names or shape files, comma-separated (default: all published shapes)."])
    var shapes: List<String>? = null

    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    /** Names the converter in the output. */
    abstract val converterId: String

    /** The shape assets used without --shapes. */
    abstract fun defaultShapeAssets(): List<PublishedAssets.Asset>

    /** The ontologies loaded beside the data. */
    abstract fun defaultOntologyAssets(): List<PublishedAssets.Asset>

    /** Short names for lists of shape IRIs in the default shape assets. */
    open fun shapeAliases(): Map<String, List<String>> = emptyMap()

    /** Rewrites the --shapes tokens before each is resolved. */
    open fun expandShapeAliases(tokens: List<String>): List<String> = tokens

    override fun call(): Int {
        require(input.isFile) { "Input file does not exist: ${input.absolutePath}" }
        val format = Rio.getParserFormatForFileName(input.name).orElseThrow {
            IllegalArgumentException("Unknown RDF format for ${input.name}")
        }
        val data = input.inputStream().buffered().use { Rio.parse(it, input.toURI().toString(), format) }
        val shapeModel = shapesFor(shapes?.let(::expandShapeAliases))

        val repository = SailRepository(ShaclSail(MemoryStore()))
        val out = spec.commandLine().out
        try {
            repository.connection.use { connection ->
                connection.begin()
                connection.add(shapeModel, RDF4J.SHACL_SHAPE_GRAPH)
                connection.commit()
                connection.begin()
                defaultOntologyAssets().forEach { connection.add(it.load()) }
                connection.add(data)
                try {
                    connection.commit()
                } catch (e: RepositoryException) {
                    val report = (e.cause as? ShaclSailValidationException)?.validationReportAsModel() ?: throw e
                    connection.rollback()
                    printViolations(report, out)
                    return 1
                }
            }
        } finally {
            repository.shutDown()
        }
        out.println("[$converterId] ${input.path} conforms (${data.size} statements checked).")
        return 0
    }

    // The union of the named assets and shape files, and the shapes the aliases name with what
    // they reach in the default assets; the default assets when no token is given.
    private fun shapesFor(tokens: List<String>?): Model {
        val defaults = defaultShapeAssets()
        if (tokens.isNullOrEmpty()) return LinkedHashModel().apply { defaults.forEach { addAll(it.load()) } }
        val published by lazy { LinkedHashModel().apply { defaults.forEach { addAll(it.load()) } } }
        val result = LinkedHashModel()
        for (token in tokens) {
            val aliased = shapeAliases()[token]
            val asset = defaults.firstOrNull { it.name == token }
            val file = File(token)
            when {
                aliased != null -> aliased.forEach { iri ->
                    val shape = published.subjects().firstOrNull { it.stringValue() == iri }
                        ?: throw IllegalArgumentException("Shape <$iri> of alias '$token' is not published")
                    copyReachable(published, shape, result)
                }
                asset != null -> result.addAll(asset.load())
                file.isFile -> result.addAll(file.inputStream().buffered().use {
                    Rio.parse(it, file.toURI().toString(), Rio.getParserFormatForFileName(file.name)
                        .orElseThrow { IllegalArgumentException("Unknown RDF format for shape file $token") })
                })
                else -> throw IllegalArgumentException(
                    "Unknown shape token '$token': not an alias (${shapeAliases().keys.joinToString()}), " +
                        "an asset (${defaults.joinToString { it.name }}) or a file")
            }
        }
        return result
    }

    // Copies the statements about [node] and, through their objects other than classes, about
    // every node they reach.
    private fun copyReachable(from: Model, node: Resource, into: Model) {
        if (into.contains(node, null, null)) return
        for (st in from.filter(node, null, null)) {
            into.add(st)
            val o = st.`object`
            if (o is Resource && st.predicate != RDF.TYPE) copyReachable(from, o, into)
        }
    }

    private fun printViolations(report: Model, out: PrintWriter) {
        val results = report.filter(null, SHACL.RESULT, null).objects().filterIsInstance<Resource>()
        out.println("[$converterId] ${input.path} does not conform: ${results.size} violation(s)")
        fun value(r: Resource, p: IRI) =
            report.filter(r, p, null).objects().joinToString { it.stringValue() }
        for (r in results) {
            out.println("  focus ${value(r, SHACL.FOCUS_NODE)}, path ${value(r, SHACL.RESULT_PATH)}, " +
                "shape ${value(r, SHACL.SOURCE_SHAPE)}: ${value(r, SHACL.RESULT_MESSAGE)}")
        }
    }
}
