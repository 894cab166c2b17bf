/*
 * Converts an ArchiMate Exchange XML file into one or more RDF files, as a picocli subcommand
 * whose fields picocli fills from the command line before calling run. run checks the input and
 * warns about the ignored path overrides. It then resolves the model id and type mapping, folds
 * every option into one ConverterConfig and resolves all output specs before reading the input. It
 * parses the XML, builds the graph once with LinkedArchiEmitter, and hands that graph to
 * RdfIo.writeAll, which writes it once per output spec. It finishes by logging the counts and
 * warning about property keys, types and values the emitter could not resolve, with each warning
 * sent to both the logger and stderr.
 */
package archi.linked.converter.archimate

import archi.linked.converter.archimate.exchange.ExchangeParser
import archi.linked.converter.archimate.rdf.ConversionStats
import archi.linked.converter.archimate.rdf.ConverterConfig
import archi.linked.converter.archimate.rdf.LinkedArchiEmitter
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.OutputFormat
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.cli.ProvenanceOptions
import org.slf4j.LoggerFactory
import picocli.CommandLine
import java.io.File
import java.nio.file.Files
import java.time.OffsetDateTime

@CommandLine.Command(name = "convert", mixinStandardHelpOptions = true,
    description = ["Convert an ArchiMate Exchange XML file to RDF."])
class ConvertCommand : Runnable {

    private val log = LoggerFactory.getLogger(javaClass)

    @CommandLine.Option(names = ["-i", "--input"], required = true)
    lateinit var input: File

    /**
     * Picocli collects each repeated -o into this list in command-line order, and each entry is
     * later turned into an OutputSpec that carries a file, format and profile.
     */
    @CommandLine.Option(names = ["-o", "--output"], required = true,
        description = ["Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: give it several times to write several artifacts from one conversion. " +
                "FORMAT is TRIG, TURTLE, JSONLD, RDFXML, NTRIPLES or NQUADS, defaulting to the file extension or --format. " +
                "PROFILE is full, no-geometry, no-views or no-diagrams (default: full): full is everything; no-geometry keeps the diagrams and what is on them but drops coordinates and styling; " +
                "no-views says which diagrams exist without their contents; no-diagrams is the architecture alone. " +
                "Example: -o out/m.trig -o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams"])
    lateinit var outputs: List<String>

    @CommandLine.Option(names = ["--format"],
        description = ["Default output format for any --output that does not name one: " +
                "TRIG | TURTLE | JSONLD | RDFXML | NTRIPLES | NQUADS. Optional — the file extension is used when neither is given."])
    /**
     * Stays null unless given, and is passed to OutputSpec.fromOptions next to OutputFormat.TRIG
     * for outputs that name no format.
     */
    var format: String? = null

    @CommandLine.Option(names = ["--base"], required = true)
    lateinit var base: String

    @CommandLine.Option(names = ["--model-id"])
    var modelId: String? = null

    /**
     * Passed to DeclaredIdentity.modelId, so with no --model-id the run fails instead of taking an
     * id from the input filename.
     */
    @CommandLine.Option(names = ["--require-id"],
        description = ["Fail instead of deriving a model id from the input filename."],
        defaultValue = "false")
    var requireId: Boolean = false

    @CommandLine.Option(names = ["--ns-core"])
    var nsCore: String = "https://meta.linked.archi/core#"

    @CommandLine.Option(names = ["--ns-archimate"])
    var nsArchimate: String = "https://meta.linked.archi/archimate3/onto#"

    @CommandLine.Option(names = ["--ns-core-vis"])
    var nsCoreVis: String = "https://meta.linked.archi/core-vis#"

    @CommandLine.Option(names = ["--type-mapping"])
    var typeMappingFile: File? = null

    /**
     * Negatable, so --no-include-views sets it to false; the value goes both to the parser and to
     * the config.
     */
    @CommandLine.Option(names = ["--include-views"], defaultValue = "true", negatable = true, fallbackValue = "true")
    var includeViews: Boolean = true

    @CommandLine.Option(names = ["--skip-visual-triples"])
    var skipVisualTriples: Boolean = false

    @CommandLine.Option(names = ["--skip-no-element-ref"])
    var skipNoElementRef: Boolean = false

    @CommandLine.Option(names = ["--emit-direct-rel-triples"], defaultValue = "true",
        negatable = true, fallbackValue = "true")
    var emitDirectRelTriples: Boolean = true

    @CommandLine.Option(names = ["--emit-qualified-rel-triples"],
        description = ["Deprecated and ignored: qualified relationship triples are always emitted."],
        hidden = true)
    var emitQualifiedRelTriples: Boolean = false

    @CommandLine.Option(names = ["--strict-type-mapping"])
    var strictTypeMapping: Boolean = false

    @CommandLine.Option(names = ["--skip-unmapped"])
    var skipUnmapped: Boolean = false

    @CommandLine.Option(names = ["--validate-refs"], defaultValue = "true",
        negatable = true, fallbackValue = "true")
    var validateRefs: Boolean = true

    @CommandLine.Option(names = ["--ns-global-id"])
    var nsGlobalId: String? = null

    @CommandLine.Option(names = ["--ns-vocab"])
    var nsVocab: String? = null

    @CommandLine.Option(names = ["--archi-base-url"])
    var archiBaseUrl: String? = null

    @CommandLine.Option(names = ["--emit-core-triples"], defaultValue = "true",
        negatable = true, fallbackValue = "true")
    var emitCoreTriples: Boolean = true

    @CommandLine.Option(names = ["--emit-line-ends"], defaultValue = "true",
        negatable = true, fallbackValue = "true",
        description = ["Write each connection's ends as its route's first and last points (default: true)."])
    var emitLineEnds: Boolean = true

    /**
     * The defaults of the four path options equal their kind segment, so only a changed value
     * makes run warn; all four are still copied into the config.
     */
    @CommandLine.Option(names = ["--path-model"])
    var pathModel: String = "model"

    @CommandLine.Option(names = ["--path-element"])
    var pathElement: String = "element"

    @CommandLine.Option(names = ["--path-relationship"])
    var pathRelationship: String = "relationship"

    @CommandLine.Option(names = ["--path-view"])
    var pathView: String = "view"

    @CommandLine.Option(names = ["--pretty-print"])
    var prettyPrint: Boolean = false

    /**
     * The annotation default and the Kotlin initializer are both "en", so the value is the same
     * whether or not picocli applies its default.
     */
    @CommandLine.Option(names = ["--label-language"], defaultValue = "en",
        description = ["BCP-47 language tag applied to skos:prefLabel/skos:definition " +
                "when the source xml:lang is absent (default: \${DEFAULT-VALUE})."])
    var labelLanguage: String = "en"

    /**
     * The mixin adds its own options to this command, and run resolves them against the input file
     * and the tool name.
     */
    @CommandLine.Mixin
    var provenanceOptions: ProvenanceOptions = ProvenanceOptions()

    /**
     * Order matters here: input check, deprecation warnings, config, output specs, parse, build,
     * write, then the summary and property report.
     */
    override fun run() {
        // require throws IllegalArgumentException before any work is done when the path is missing
        // or is a directory.
        require(input.exists() && input.isFile) {
            "Input file does not exist: ${input.absolutePath}"
        }

        // The IRI layout (DD-41) fixes the kind segment, so the
        // --path-element/--path-relationship/--path-view overrides are
        // still accepted but ignored; warn when one is set.
        for ((flag, value, kind) in listOf(
            Triple("--path-element", pathElement, "element"),
            Triple("--path-relationship", pathRelationship, "relationship"),
            Triple("--path-view", pathView, "view")
        )) {
            // For example, --path-view views gives "views" != "view", so one warning is printed,
            // while the default "view" prints nothing.
            if (value != kind) {
                val msg = "$flag is deprecated and ignored: the IRI layout fixes " +
                        "the kind segment as '$kind' (DD-41)"
                log.warn(msg)
                System.err.println("[WARN] $msg")
            }
        }

        // The explicit --model-id, the input file and requireId feed the id choice; with requireId
        // set and no id given, this call fails rather than using the filename.
        val chosenModelId = DeclaredIdentity.modelId(
            modelId,
            input,
            requireId,
            false
        )

        // With no --type-mapping the shared TypeMapping.EMPTY is used, and nothing is logged or
        // loaded.
        val typeMapping = typeMappingFile?.let {
            log.info("Loading type mapping from {}", it.absolutePath)
            TypeMapping.loadOrEmpty(it)
        } ?: TypeMapping.EMPTY

        // base always gets a trailing slash and each namespace is made to end in '#' or '/', while
        // nsVocab and nsGlobalId stay null when unset. runTimestamp is read once per run, so every
        // artifact carries the same timestamp.
        val config = ConverterConfig(
            base = base.ensureTrailingSlash(),
            modelId = chosenModelId,
            nsCore = nsCore.ensureHashOrSlash(),
            nsArchimate = nsArchimate.ensureHashOrSlash(),
            nsCoreVis = nsCoreVis.ensureHashOrSlash(),
            includeViews = includeViews,
            skipVisualTriples = skipVisualTriples,
            skipNoElementRef = skipNoElementRef,
            emitDirectRelationshipTriples = emitDirectRelTriples,
            strictTypeMapping = strictTypeMapping,
            skipUnmapped = skipUnmapped,
            validateRefs = validateRefs,
            typeMapping = typeMapping,
            runTimestamp = OffsetDateTime.now(),
            pathModel = pathModel,
            pathElement = pathElement,
            pathRelationship = pathRelationship,
            pathView = pathView,
            emitCoreTriples = emitCoreTriples,
            emitLineEnds = emitLineEnds,
            nsVocab = nsVocab?.ensureHashOrSlash(),
            nsGlobalId = nsGlobalId?.ensureHashOrSlash(),
            archiBaseUrl = archiBaseUrl,
            prettyPrint = prettyPrint,
            sourceFile = input,
            runProvenance = provenanceOptions.resolve(input, "archimate2linkedarchi"),
            labelLanguage = labelLanguage
        )

        // Resolve every --output up front.
        val outputSpecs = OutputSpec.fromOptions(
            outputs, format, OutputFormat.TRIG
        ) { msg -> log.warn(msg); System.err.println("[WARN] $msg") }

        // Parse
        log.info("Parsing Exchange XML: {}", input.absolutePath)
        // use closes the stream even when parsing throws, and includeViews lets the parser drop
        // views before the emitter ever sees them.
        val model = Files.newInputStream(input.toPath()).use { ExchangeParser.parse(it, includeViews) }
        log.info(
            "Parsed: {} elements, {} relationships, {} views",
            model.elements.size, model.relationships.size, model.views.size
        )

        // Build the graph once, then write it once per artifact.
        val emitted = LinkedArchiEmitter.build(model, config)
        // Kept for the summary log and for reportProperties after all files are written.
        val stats = emitted.stats

        // The same emitted graph goes to every spec, and the callback runs once per written file
        // with that file's triple count.
        RdfIo.writeAll(
            emitted.model, outputSpecs, config.nsCore, config.nsCoreVis,
            config.prettyPrint
        ) { spec, triples ->
            log.info("Wrote {} triples ({}) to {}", triples, spec.format.name, spec.file.absolutePath)
            // The profile tag is appended only when the profile filters, e.g. " [no-diagrams]" for
            // a spec whose profile id is no-diagrams.
            System.err.println(
                "Converted OK — $triples triples → ${spec.file.absolutePath}" +
                        if (spec.profile.isFiltering) " [${spec.profile.id}]" else ""
            )
        }

        // Each pair is emitted count over input count, so an emitted count smaller than its input
        // count means the emitter left items out.
        log.info(
            "Elements: {}/{}, Relationships: {}/{}, Triples: {}",
            stats.elementsEmitted, stats.elementsInput,
            stats.relationshipsEmitted, stats.relationshipsInput,
            stats.totalTriples
        )
        // Runs only after every artifact is written, so these warnings never stop output.
        reportProperties(stats)
        log.info("Done.")
    }

    /**
     * Warn about property keys and values that could not become predicates,
     * types or links, pointing at --ns-vocab or --type-mapping as the remedy.
     */
    private fun reportProperties(stats: ConversionStats) {
        // Prefixed keys are additionalProperty pairs too, but --ns-vocab cannot
        // name them — the prefix already does, or nothing does. Say which is which.
        val needingVocab = stats.undefinedProperties
            .filter { key -> !key.contains(':') || key.startsWith(':') }
            .sorted()
        // The two filters are complements, so each undefined key lands in exactly one list:
        // "owner" and ":costCentre" need --ns-vocab, while "dc:creator" needs a declared prefix.
        if (needingVocab.isNotEmpty()) {
            // Keys are sorted so the warning text is the same from run to run for the same input.
            warn(
                "${needingVocab.size} property key(s) reached the graph as " +
                    "schema:additionalProperty pairs rather than predicates you " +
                    "can query: ${needingVocab.joinToString(", ")}. Pass " +
                    "--ns-vocab <your namespace>, and write the key with a leading " +
                    "':' in the model so it is promoted — e.g. ':costCentre'."
            )
        }

        // Keys holding a colon anywhere but at the start count as prefixed names, e.g.
        // "dc:creator", whose prefix no mapping declares.
        val needingPrefix = stats.undefinedProperties
            .filter { key -> key.contains(':') && !key.startsWith(':') }
            .sorted()
        if (needingPrefix.isNotEmpty()) {
            warn(
                "${needingPrefix.size} property key(s) are prefixed names whose " +
                    "prefix nothing declares, so they are emitted as " +
                    "schema:additionalProperty pairs rather than guessed at: " +
                    "${needingPrefix.joinToString(", ")}. Declare the prefix under " +
                    "'namespaces:' in --type-mapping."
            )
        }

        // Lists @type values for which no extra rdf:type was emitted; each is sorted and joined
        // with ", ".
        if (stats.unresolvedTypes.isNotEmpty()) {
            warn(
                "${stats.unresolvedTypes.size} '@type' value(s) resolve to no " +
                    "class IRI, so no extra rdf:type was emitted: " +
                    "${stats.unresolvedTypes.sorted().joinToString(", ")}. The " +
                    "value is kept as a schema:additionalProperty pair. Write an " +
                    "absolute IRI, a prefixed name whose prefix --type-mapping " +
                    "declares, or a bare local name with --ns-vocab set."
            )
        }

        // These values are joined with "; " rather than ", ", unlike the lists above.
        if (stats.unresolvedObjectValues.isNotEmpty()) {
            warn(
                "${stats.unresolvedObjectValues.size} value(s) of a key declared " +
                    "under 'object-properties:' resolve to no IRI, so no link was " +
                    "emitted: ${stats.unresolvedObjectValues.sorted().joinToString("; ")}. " +
                    "The value is kept as a schema:additionalProperty pair rather " +
                    "than emitted as a literal, which would contradict the " +
                    "property's range. Write an absolute IRI, a prefixed name " +
                    "whose prefix --type-mapping declares, or a bare local name " +
                    "with --ns-vocab set."
            )
        }
    }

    /**
     * Prints the same message to the logger and to stderr with a "[WARN]" prefix, matching the
     * inline warnings in run.
     */
    private fun warn(message: String) {
        log.warn(message)
        System.err.println("[WARN] $message")
    }

}

/*
 * Extensions that append a trailing slash, or a hash unless # or / already ends the string.
 */
internal fun String.ensureTrailingSlash(): String = if (endsWith("/")) this else "$this/"

internal fun String.ensureHashOrSlash(): String =
    if (endsWith("#") || endsWith("/")) this else "$this#"
