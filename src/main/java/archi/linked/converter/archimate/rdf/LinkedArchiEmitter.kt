/*
 * Turns a parsed ArchiMate exchange model into an RDF4J quad model and can serialise it. Both
 * build and write go through buildInternal, which works in a fixed order: it binds prefixes and
 * mints graph names, then emits the model resource and its provenance, indexes ids to IRIs and
 * emits the folder tree, then elements, relationships and views, and finally runs the contract
 * check and returns counts and timings. The order matters because later steps read sets filled by
 * earlier ones, such as emittedElements and emittedRelationships. Statements go into four named
 * graphs for model metadata, provenance, semantics and views. Every subject's properties pass
 * through emitProperties, which turns resolvable keys into predicates and keeps the rest as
 * schema.org pairs via pair.
 */
package archi.linked.converter.archimate.rdf

import archi.linked.converter.archimate.exchange.ExchangeFolder
import archi.linked.converter.archimate.exchange.ExchangeModel
import archi.linked.converter.archimate.exchange.ExchangePropertyValue
import archi.linked.converter.archimate.exchange.ExchangeRelationship
import archi.linked.converter.archimate.exchange.ExchangeStyle
import archi.linked.converter.archimate.exchange.ExchangeViewNode
import archi.linked.converter.archimate.exchange.LangString
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.GitProvenance
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.ModelIdentity
import archi.linked.converter.core.PartIri
import archi.linked.converter.core.ShapeRegistry

import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.RDFWriterRegistry
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.rio.WriterConfig
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings
import org.eclipse.rdf4j.rio.helpers.JSONLDSettings
import org.eclipse.rdf4j.rio.jsonld.JSONLDWriterFactory
import org.eclipse.rdf4j.rio.nquads.NQuadsWriterFactory
import org.eclipse.rdf4j.rio.ntriples.NTriplesWriterFactory
import org.eclipse.rdf4j.rio.rdfxml.RDFXMLWriterFactory
import org.eclipse.rdf4j.rio.trig.TriGWriterFactory
import org.eclipse.rdf4j.rio.turtle.TurtleWriterFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Converts a parsed [ExchangeModel] into an RDF model.
 *
 * What it emits: the model resource and its provenance, the folder tree, the
 * semantic graph (elements, relationships, views) and, optionally, the view
 * graph (nodes, connections, styles and routes). Properties become predicates
 * where their key resolves to a namespace, and schema.org property-value pairs
 * otherwise.
 */
object LinkedArchiEmitter {

    private val log: Logger = LoggerFactory.getLogger(LinkedArchiEmitter::class.java)

    /**
     * One value factory is shared by every literal, IRI and triple-term helper below, so all terms
     * in the model come from the same factory.
     */
    private val vf: ValueFactory = SimpleValueFactory.getInstance()

    // Register the writer factories for the supported output formats.
    init {
        // Runs once, the first time the object is touched, so these six formats are registered
        // before write calls Rio.createWriter.
        RDFWriterRegistry.getInstance().apply {
            add(TurtleWriterFactory())
            add(TriGWriterFactory())
            add(RDFXMLWriterFactory())
            add(NTriplesWriterFactory())
            add(JSONLDWriterFactory())
            add(NQuadsWriterFactory())
        }
    }

    private fun iri(iri: String) = vf.createIRI(iri)
    private fun iri(namespace: String, localName: String) = vf.createIRI(namespace, localName)
    private fun lit(v: String): Literal = vf.createLiteral(v)
    private fun lit(v: Int): Literal = vf.createLiteral(v)
    /**
     * Bounds and route coordinates are stored as xsd:double even when they arrive as integers, so
     * a value of 120 is written as 120.0.
     */
    private fun litDouble(v: Int): Literal = vf.createLiteral(v.toDouble())
    private fun litDouble(v: Double): Literal = vf.createLiteral(v)
    private fun lit(v: String, lang: String?, fallback: String): Literal =
        vf.createLiteral(v, if (lang.isNullOrBlank()) fallback else lang)

    /**
     * The string is used unchanged as the xsd:dateTime lexical form and is not parsed, so the
     * caller must supply a date-time with an offset.
     */
    private fun litDateTime(isoOffset: String): Literal =
        vf.createLiteral(isoOffset, XSD.DATETIME)

    /**
     * Every statement written through this helper carries a context, so it lands in one of the
     * named graphs and never in the default graph.
     */
    private fun add(model: Model, s: IRI, p: IRI, o: Value, ctx: IRI) {
        model.add(s, p, o, ctx)
    }

    /**
     * Unlike addLabels, this neither skips blank values nor keeps one text per language; the
     * view-node path checks for blank values itself before calling.
     */
    private fun addLabel(model: Model, subj: IRI, ls: LangString, ctx: IRI, config: ConverterConfig) {
        model.add(subj, SKOS.PREF_LABEL, lit(ls.value, ls.lang, config.labelLanguage), ctx)
    }

    /**
     * Names become skos:prefLabel and documentation becomes skos:definition, and both go through
     * the per-language filter in addTexts.
     */
    private fun addLabels(model: Model, subj: IRI, names: List<LangString>, ctx: IRI, config: ConverterConfig) =
        addTexts(model, subj, SKOS.PREF_LABEL, names, ctx, config)

    private fun addComments(model: Model, subj: IRI, documentations: List<LangString>, ctx: IRI, config: ConverterConfig) =
        addTexts(model, subj, SKOS.DEFINITION, documentations, ctx, config)

    // At most one text per language; blank texts are skipped.
    private fun addTexts(model: Model, subj: IRI, predicate: IRI, texts: List<LangString>, ctx: IRI, config: ConverterConfig) {
        // Holds the lower-cased language tags already written, so only the first text per language
        // is kept: "Foo"@en followed by "Bar"@EN writes only "Foo". A text with no language takes
        // config.labelLanguage and so competes with explicit texts of that language. The empty
        // string stands for a literal that carries no tag.
        val languages = HashSet<String>()
        for (text in texts) {
            // Blank texts are dropped before their language is claimed, so a blank first entry
            // does not stop a later non-blank text in the same language.
            if (text.value.isBlank()) continue
            val literal = lit(text.value, text.lang, config.labelLanguage)
            if (languages.add(literal.language.orElse("").lowercase())) {
                model.add(subj, predicate, literal, ctx)
            }
        }
    }

    // schema.org terms for folder lists and view images.
    private val schemaOrgName = iri("https://schema.org/name")
    private val schemaOrgItemListElement = iri("https://schema.org/itemListElement")
    private val schemaOrgListItem = iri("https://schema.org/ListItem")
    private val schemaOrgPosition = iri("https://schema.org/position")
    private val schemaOrgItem = iri("https://schema.org/item")
    private val schemaOrgImage = iri("https://schema.org/image")

    // schema.org terms for property-value pairs.
    private val schemaOrgAdditionalProperty = iri("https://schema.org/additionalProperty")
    private val schemaOrgPropertyValue = iri("https://schema.org/PropertyValue")
    private val schemaOrgPropertyId = iri("https://schema.org/propertyID")
    private val schemaOrgValue = iri("https://schema.org/value")
    private val schemaOrgMonetaryAmount = iri("https://schema.org/MonetaryAmount")
    private val schemaOrgCurrency = iri("https://schema.org/currency")

    // Published direct predicate local names per relationship type.
    private val PUBLISHED_UNQUALIFIED_FORM = mapOf(
        "Composition" to "composedOf",
        "Aggregation" to "aggregates",
        "Assignment" to "assignedTo",
        "Realization" to "realizes",
        "Serving" to "serves",
        "Access" to "accesses",
        "Influence" to "influences",
        "Triggering" to "triggers",
        "Flow" to "flowsTo",
        "Specialization" to "specializes",
        "Association" to "associatedWith",
    )

    // Published qualified predicate local names per relationship type.
    private val PUBLISHED_QUALIFIED_FORM = mapOf(
        "Composition" to "qualifiedComposition",
        "Aggregation" to "qualifiedAggregation",
        "Assignment" to "qualifiedAssignment",
        "Realization" to "qualifiedRealization",
        "Serving" to "qualifiedServing",
        "Access" to "qualifiedAccess",
        "Influence" to "qualifiedInfluence",
        "Triggering" to "qualifiedTriggering",
        "Flow" to "qualifiedFlow",
        "Specialization" to "qualifiedSpecialization",
        "Association" to "qualifiedAssociation",
    )

    /**
     * Looked up by ontologyTypeName after any "Relationship" suffix is removed, and only on an
     * exact, case-sensitive match. For example, "UsedByRelationship" becomes "UsedBy" and then
     * "Serving", and a bare "Junction" becomes "Junction_And".
     */
    private val EXCHANGE_TYPE_ALIASES = mapOf(
        "AndJunction" to "Junction_And",
        "OrJunction" to "Junction_Or",
        "Junction" to "Junction_And",
        // ArchiMate 2.x-era names, mapped to their 3.x spelling.
        "UsedBy" to "Serving",
        "Realisation" to "Realization",
        "Specialisation" to "Specialization",
        "InfrastructureService" to "TechnologyService",
        "InfrastructureFunction" to "TechnologyFunction",
        "InfrastructureInterface" to "TechnologyInterface",
        "Network" to "CommunicationNetwork",
        "CommunicationPath" to "Path",
    )

    // Access relationship kinds, keyed by the normalised accessType, to the
    // ontology class an access of that kind is typed as.
    private val ACCESS_KINDS = mapOf(
        "read" to "ReadAccess",
        "write" to "WriteAccess",
        "readwrite" to "ReadWriteAccess",
        "access" to "Access",
    )

    // Normalised viewpoint names → ArchiMate 3.2 viewpoint local names.
    // ArchiMate 2.x viewpoints that 3.x removed or renamed are not recognised,
    // and are reported rather than guessed at.
    private val ARCHIMATE_VIEWPOINTS = mapOf(
        "organization" to "OrganizationViewpoint",
        "applicationstructure" to "ApplicationStructureViewpoint",
        "informationstructure" to "InformationStructureViewpoint",
        "technology" to "TechnologyViewpoint",
        "layered" to "LayeredViewpoint",
        "physical" to "PhysicalViewpoint",
        "product" to "ProductViewpoint",
        "applicationusage" to "ApplicationUsageViewpoint",
        "technologyusage" to "TechnologyUsageViewpoint",
        "businessprocesscooperation" to "BusinessProcessCooperationViewpoint",
        "applicationcooperation" to "ApplicationCooperationViewpoint",
        "servicerealization" to "ServiceRealizationViewpoint",
        "implementationanddeployment" to "ImplementationAndDeploymentViewpoint",
        "stakeholder" to "StakeholderViewpoint",
        "goalrealization" to "GoalRealizationViewpoint",
        "requirementsrealization" to "RequirementsRealizationViewpoint",
        "motivation" to "MotivationViewpoint",
        "strategy" to "StrategyViewpoint",
        "capabilitymap" to "CapabilityMapViewpoint",
        "valuestream" to "ValueStreamViewpoint",
        "outcomerealization" to "OutcomeRealizationViewpoint",
        "resourcemap" to "ResourceMapViewpoint",
        "project" to "ProjectViewpoint",
        "migration" to "MigrationViewpoint",
        "implementationandmigration" to "ImplementationAndMigrationViewpoint",
    )

    /**
     * URLEncoder turns a space into '+' and a literal '+' into "%2B", so replacing '+' afterwards
     * touches spaces only. For example, "a b+c" encodes to "a+b%2Bc" and ends as "a%20b%2Bc".
     */
    private fun encodePathSegment(raw: String): String =
        // URLEncoder uses '+' for spaces; treat '+' as an encoded space by
        // converting it to %20 for URI path segments.
        URLEncoder.encode(raw, StandardCharsets.UTF_8).replace("+", "%20")

    /**
     * Elements, relationships and views share the model namespace but use different segments, so
     * the same id in two kinds yields two IRIs. For example, id "id 1" becomes ns +
     * "element/id%201".
     */
    private fun elementIri(ns: String, id: String): IRI =
        iri(ns + "element/" + encodePathSegment(id))

    private fun relationshipIri(ns: String, id: String): IRI =
        iri(ns + "relationship/" + encodePathSegment(id))

    private fun viewIri(ns: String, id: String): IRI =
        iri(ns + "view/" + encodePathSegment(id))

    /**
     * The folder id is percent-encoded like the other ids. Both folder passes use this one
     * derivation, so each member's reverse isPartOf link targets the same IRI as the Folder
     * resource that was emitted.
     */
    private fun folderIri(ns: String, id: String): IRI =
        iri(ns + "folder/" + encodePathSegment(id))

    /**
     * Node and link IRIs are fragments of their view's IRI, so ids only need to be unique within a
     * view. For example, node "n1" in view ".../view/v1" becomes ".../view/v1#node-n1", and the
     * "#node-" and "#link-" prefixes keep a node and a connection with the same id apart.
     */
    private fun nodeIri(view: IRI, id: String): IRI =
        iri(view.stringValue() + "#node-" + encodePathSegment(id))

    private fun linkIri(view: IRI, id: String): IRI =
        iri(view.stringValue() + "#link-" + encodePathSegment(id))

    /**
     * Result of building an RDF model from an exchange model.
     *
     * @property model The constructed RDF model with all triples
     * @property stats Conversion statistics for the build phase
     */
    data class Built(
        val model: Model,
        val stats: ConversionStats,
    )

    /**
     * Build an RDF model in memory from an exchange model.
     *
     * @param exchange The parsed exchange model
     * @param config Converter configuration
     * @return Built model with statistics
     */
    fun build(exchange: ExchangeModel, config: ConverterConfig): Built =
        buildInternal(exchange, config)

    /**
     * Build and serialize an exchange model to the provided output stream.
     *
     * @param exchange The parsed exchange model
     * @param config Converter configuration
     * @param out Output stream to write to
     * @param format RDF serialization format
     * @return Conversion statistics including serialization time
     */
    fun write(exchange: ExchangeModel, config: ConverterConfig, out: OutputStream, format: RDFFormat): ConversionStats {
        // The build stats arrive with serializationTimeMs at 0 and a total that covers only the
        // build; both are corrected below.
        val (model, stats) = buildInternal(exchange, config)

        // Serialisation is timed on its own and then added to the build total, so totalTimeMs
        // covers both phases.
        val serializationStartTime = System.currentTimeMillis()

        // Each writer reads only the settings it supports. Turtle and RDF/XML use pretty printing,
        // and JSON-LD uses compact arrays.
        val wc = WriterConfig()
            .set(BasicWriterSettings.PRETTY_PRINT, config.prettyPrint) // ok for Turtle/RDF-XML
            .set(BasicWriterSettings.INLINE_BLANK_NODES, false)        // blank nodes are not inlined
            .set(BasicWriterSettings.XSD_STRING_TO_PLAIN_LITERAL, true) // "x" instead of "x"^^xsd:string
            // JSON-LD: "name": "..." instead of [{"@value":"..."}] for pure-literal props
            .set(JSONLDSettings.COMPACT_ARRAYS, true)

        // Rio.write also passes on the model's namespace bindings, so the prefixes set in
        // buildInternal appear in the output. Triple-only formats such as Turtle, RDF/XML and
        // N-Triples drop the graph names, while TriG and N-Quads keep them. The stream is not
        // closed here.
        val writer = Rio.createWriter(format, out).apply { setWriterConfig(wc) }
        Rio.write(model, writer)

        val serializationTimeMs = System.currentTimeMillis() - serializationStartTime
        val totalTimeMs = stats.totalTimeMs + serializationTimeMs

        // copy keeps every build counter and replaces only the two timing fields.
        return stats.copy(
            serializationTimeMs = serializationTimeMs,
            totalTimeMs = totalTimeMs,
        )
    }

    /**
     * The order of phases matters: the id indexes and folder map must exist before members are
     * emitted, elements must be emitted before relationships and view nodes because
     * emittedElements gates both, and relationships must be emitted before connections because
     * emittedRelationships gates inView.
     */
    private fun buildInternal(exchange: ExchangeModel, config: ConverterConfig): Built {
        val totalStartTime = System.currentTimeMillis()
        // LinkedHashModel keeps insertion order and ignores a statement that is already present
        // with the same subject, predicate, object and context. Repeated adds, such as the same
        // inView from two nodes of one view, therefore collapse, and tripleCount counts distinct
        // quads.
        val model = LinkedHashModel()

        // Namespaces / prefixes
        model.setNamespace("arch", config.nsCore)
        // setNamespace replaces any earlier binding of the same prefix, so the order below decides
        // which binding wins: type-mapping prefixes can override arch, am and the others; the
        // vocab prefix overrides a mapping prefix named vocab; and rdf, rdfs, dcterms and xsd are
        // bound last, so they always win.
        model.setNamespace("am", config.nsArchimate)
        // ArchiMate viewpoint terms.
        model.setNamespace("amvp", config.nsArchimateViewpoints)
        model.setNamespace("arch-vis", config.nsCoreVis)
        model.setNamespace("skos", "http://www.w3.org/2004/02/skos/core#")
        model.setNamespace("prov", "http://www.w3.org/ns/prov#")
        model.setNamespace("schema", "https://schema.org/")
        model.setNamespace("owl", "http://www.w3.org/2002/07/owl#")
        model.setNamespace("vann", "http://purl.org/vocab/vann/")
        // Namespace of global ids (the owl:sameAs targets of `@id` properties),
        // bound only when configured.
        config.nsGlobalId?.let { model.setNamespace("global", it) }

        // Namespaces from the type mapping, except the vocabulary namespace,
        // which is bound as `vocab` below.
        val mappedNamespaces = config.typeMapping.mappedNamespaces()
        // Only mappedNamespaces is filtered against nsVocab; the typeMapping.namespaces loop below
        // binds every entry, even one equal to the vocabulary namespace.
        for ((prefix, ns) in mappedNamespaces.filter { it.value != config.nsVocab }) {
            model.setNamespace(prefix, ns)
        }
        // Bound after the mapped namespaces, so an explicit entry wins when both use the same
        // prefix.
        for ((prefix, ns) in config.typeMapping.namespaces) {
            model.setNamespace(prefix, ns)
        }

        // The default vocabulary namespace takes the `vocab` prefix.
        config.nsVocab?.let { model.setNamespace("vocab", it) }

        // Default namespaces
        model.setNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        // These standard prefixes come after every configured one, so no mapping can rebind rdf,
        // rdfs, dcterms or xsd.
        model.setNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        model.setNamespace("dcterms", "http://purl.org/dc/terms/")
        model.setNamespace("xsd", "http://www.w3.org/2001/XMLSchema#")

        // Mints the model's IRIs and graph names.
        val mint = IriMinting(vf, config.base, config.pathModel, encodePathSegment(config.modelId))
        // ns is the string prefix for every element, relationship, view and folder IRI. The
        // modelId was encoded before minting, so it forms a single path segment.
        val ns = mint.namespace()
        val modelIri = mint.modelIri()

        // Claims each view node and connection IRI.
        val shapes = ShapeRegistry()

        // Graph contexts (named graphs).
        val ctxSemantic = mint.semanticGraphIri()
        // Four graphs: semantic holds concepts, views holds diagram shapes, provenance holds
        // generation facts, and model holds the model resource and the folder tree.
        val ctxViews = mint.viewsGraphIri()
        val ctxProv = mint.provenanceGraphIri()
        val ctxModel = mint.modelGraphIri()

        // Model resource
        add(model, modelIri, RDF.TYPE, iri(config.nsCore, "Model"), ctxModel)
        // The model's identity statements.
        model.addAll(ModelIdentity.statements(mint, ctxModel, ctxProv))
        // The metamodel the model conforms to.
        add(model, modelIri, iri(config.nsCore, "modelConformsToMetamodel"),
            iri("https://ontology.example/archimate3/metamodel#ArchiMate3.2"), ctxModel)
        // The model's own names and documentation go into the model graph, unlike element and
        // relationship texts, which go into the semantic graph.
        addLabels(model, modelIri, exchange.names, ctxModel, config)
        addComments(model, modelIri, exchange.documentations, ctxModel, config)
        // The notation is the converter's configured slug, which can differ from the exchange
        // file's own id written as dcterms:identifier below.
        add(model, modelIri, SKOS.NOTATION, lit(config.modelId), ctxModel)

        // The source model's own declared identifier, emitted only when the
        // model declares one. `config.modelId` above only controls this
        // converter's output IRI slug.
        exchange.modelId?.trim().takeIf { !it.isNullOrEmpty() }?.let {
            // The declared id is trimmed, and a null or empty result emits nothing.
            add(model, modelIri, DCTERMS.IDENTIFIER, lit(it), ctxModel)
        }

        // Provenance: a plain timestamp without run provenance; otherwise the
        // source reference, the run, and one bundle per output named graph.
        val generatedAtTime = config.runTimestamp
        // Without run provenance, only prov:generatedAtTime is written, using the string form of
        // config.runTimestamp unchanged.
        val run = config.runProvenance
        if (run == null) {
            add(model, modelIri, PROV.GENERATED_AT_TIME,
                litDateTime(generatedAtTime.toString()), ctxProv)
        } else {
            // The source reference is the Git location of the source file at the run's commit when
            // a file is configured and GitProvenance.locate finds it; otherwise it is a reference
            // built only from the model id.
            val sourceRef = config.sourceFile
                ?.let { GitProvenance.locate(it, run.commit) }
                ?: ConversionProvenance.SourceRef(config.modelId)
            // Every provenance statement is re-added with ctxProv as its context, whatever context
            // it carried when emitted.
            ConversionProvenance.emit(ctxProv, config.base, modelIri, source = sourceRef, run = run)
                .forEach { model.add(it.subject, it.predicate, it.`object`, ctxProv) }
            // One bundle per output graph: the semantic and view graphs are marked as lifted from
            // the source reference, and the model graph as curated; the provenance graph gets no
            // bundle of its own.
            ConversionProvenance.emitBundles(ctxProv, config.base, mapOf(
                ctxSemantic to ConversionProvenance.Content.Lifted(listOf(sourceRef)),
                ctxViews to ConversionProvenance.Content.Lifted(listOf(sourceRef)),
                ctxModel to ConversionProvenance.Content.Curated,
            ), run).forEach { model.add(it.subject, it.predicate, it.`object`, ctxProv) }
        }

        // Report links need both this predicate, which exists only when nsVocab is set, and a base
        // URL. The view image link below needs only the base.
        val archiUrlPred = config.nsVocab?.let { iri(it, "archiUrl") }
        // Trailing slashes are trimmed so the joins below insert exactly one: a base of "r/" or
        // "r" both give "r/m/elements/e1.html".
        val archiBase = config.archiBaseUrl?.trimEnd('/')
        // Report paths use the exchange file's own model id when it has one, and otherwise the
        // configured slug.
        val archiModelId = exchange.modelId ?: config.modelId

        // ── Indexing phase ──
        val indexingStartTime = System.currentTimeMillis()

        // Element IRI index
        val elementIdToIri = exchange.elements.associate { it.id to elementIri(ns, it.id) }

        // Relationship IRI index
        val relationshipIdToIri = exchange.relationships.associate { it.id to relationshipIri(ns, it.id) }

        // Model-wide id → IRI lookup (element, relationship, and view ids), used
        // to resolve folder member references.
        val idToIri = HashMap<String, IRI>(exchange.elements.size + exchange.relationships.size + exchange.views.size)
        // Elements go in first, then relationships, then views, so when ids collide across kinds
        // the later kind wins for folder member lookups; within a kind, associate keeps the last
        // duplicate.
        idToIri.putAll(elementIdToIri)
        idToIri.putAll(relationshipIdToIri)
        for (v in exchange.views) idToIri[v.id] = viewIri(ns, v.id)

        // The folder tree → Folder resources. memberToFolderIri drives the
        // reverse dcterms:isPartOf links added as each element/relationship/view
        // is emitted below; the Folder resources themselves are emitted here.
        // identified keeps a folder's identifier from being emitted twice.
        val identified = mutableSetOf<IRI>()
        // Insertion-ordered, one folder per member. Since indexing is depth-first, a member listed
        // in several folders keeps the last one visited, and so receives a single reverse
        // isPartOf.
        val memberToFolderIri = LinkedHashMap<String, IRI>()
        // This pass only reads the folders and must finish before the element loop, which is the
        // first reader of memberToFolderIri.
        for (folder in exchange.folderTree) indexFolder(ns, memberToFolderIri, folder)
        // Root folders pass a null parent and so become part of the model itself; nested folders
        // are linked to their parent inside the recursion.
        for (folder in exchange.folderTree) emitFolder(model, config, ctxModel, modelIri, idToIri, ns, identified, folder, parentIri = null)

        // The indexing time also covers emitting the folder tree.
        val indexingTimeMs = System.currentTimeMillis() - indexingStartTime

        // ── Conversion phase: Elements ──
        val elementsStartTime = System.currentTimeMillis()

        // These counters become the stats; relationshipsEmitted and the view counters count only
        // items that passed every filter.
        var propertiesEmitted = 0
        var relationshipsEmitted = 0
        var viewsEmitted = 0
        var viewNodesEmitted = 0
        var viewConnectionsEmitted = 0

        // Track undefined namespaces and unresolved @type values for warning reporting
        val undefinedNamespaces = mutableSetOf<String>()
        val unresolvedTypes = mutableSetOf<String>()
        val unresolvedObjectValues = mutableSetOf<String>()

        // Properties attached to the model itself.
        propertiesEmitted += exchange.properties.size
        // propertiesEmitted counts the properties handed over, including those kept as pairs and
        // prefixed or colon-led keys with a null value, which write nothing.
        emitProperties(model, modelIri, exchange.properties, ctxModel, config, undefinedNamespaces, unresolvedTypes, unresolvedObjectValues)

        // Holds the ids of elements that passed the filter; relationship eligibility, view-node
        // filtering and inView triples all read it.
        val emittedElements = HashSet<String>(exchange.elements.size)
        for (e in exchange.elements) {
            val eIri = elementIdToIri.getValue(e.id)
            // With strictTypeMapping, a blank or unmapped type throws here and aborts the whole
            // build. Otherwise the result is null for a blank type, or for an unmapped type when
            // skipUnmapped is set.
            val typeIri = mapTypeIri(e.type, config.typeMapping.elements, config.nsArchimate, config.strictTypeMapping, config.skipUnmapped, "element")

            // Skip elements that don't map to ontology classes if filter is enabled
            if (typeIri == null && config.skipUnmapped) {
                // An element with a blank type and no strict mode also gets null, but it is
                // skipped only when skipUnmapped is set; otherwise it is emitted without a
                // specific class.
                log.debug("Skipping unmapped element: {} (type: {})", e.id, e.type)
                continue
            }

            emittedElements.add(e.id)
            // With emitCoreTriples off, an element carries only its mapped class, with no
            // arch:Element, arch:ModelConcept or arch:inModel.
            if (config.emitCoreTriples) {
                add(model, eIri, RDF.TYPE, iri(config.nsCore, "Element"), ctxSemantic)
                add(model, eIri, RDF.TYPE, iri(config.nsCore, "ModelConcept"), ctxSemantic)
                add(model, eIri, iri(config.nsCore, "inModel"), modelIri, ctxSemantic)
            }

            // Mapped type from config.typeMapping.elements, else the default
            // ArchiMate namespace.
            if (typeIri != null) {
                add(model, eIri, RDF.TYPE, typeIri, ctxSemantic)
            }

            // The identifier is the raw id, while the IRI uses its percent-encoded form.
            add(model, eIri, DCTERMS.IDENTIFIER, lit(e.id), ctxSemantic)
            addLabels(model, eIri, e.names, ctxSemantic, config)
            addComments(model, eIri, e.documentations, ctxSemantic, config)
            propertiesEmitted += e.properties.size
            emitProperties(model, eIri, e.properties, ctxSemantic, config, undefinedNamespaces, unresolvedTypes, unresolvedObjectValues)
            // Model membership goes into the semantic graph; folder membership, added below, goes
            // into the model graph.
            add(model, eIri, DCTERMS.IS_PART_OF, modelIri, ctxSemantic)
            // Link into the Archi HTML report, when a base URL is configured.
            if (archiBase != null && archiUrlPred != null) {
                // The raw id is used in the report path: with base "r", model id "m" and element
                // "e1", the link is "r/m/elements/e1.html".
                add(model, eIri, archiUrlPred,
                    lit(archiBase + "/" + archiModelId + "/elements/" + e.id + ".html"), ctxSemantic)
            }
            // Folder membership drives the reverse dcterms:isPartOf link;
            // the Folder resources themselves were emitted during indexing.
            memberToFolderIri[e.id]?.let { add(model, eIri, DCTERMS.IS_PART_OF, it, ctxModel) }
        }

        val elementsTimeMs = System.currentTimeMillis() - elementsStartTime

        // ── Conversion phase: Relationships ──
        val relationshipsStartTime = System.currentTimeMillis()

        // When core triples are off, both stay null and no relationship gets source or target
        // arcs.
        val relSource = if (config.emitCoreTriples) iri(config.nsCore, "source") else null
        val relTarget = if (config.emitCoreTriples) iri(config.nsCore, "target") else null

        // Relationships that survive the eligibility filter, each paired with
        // its resolved type IRI.
        val emittedRelationships = HashSet<String>(exchange.relationships.size)
        // Retyped relationship types already warned about.
        val retypedWithoutQualifiedPredicate = HashSet<String?>()
        // Returns, in input order, the relationships that survive reference checks, mapping and
        // the transitive filter on relationship endpoints, each paired with its class IRI or null.
        val relationshipsToEmit = eligibleRelationships(
            exchange.relationships, elementIdToIri.keys, relationshipIdToIri.keys,
            emittedElements, config,
        )

        for ((relationship, typeIri) in relationshipsToEmit) {
            // getValue cannot miss, because every eligible relationship comes from the list that
            // built this index.
            val rIri = relationshipIdToIri.getValue(relationship.id)

            // The type was already resolved by eligibleRelationships
            // (mapTypeIri) and carried over here.

            val srcIri = elementIdToIri[relationship.source]
                ?: relationshipIdToIri[relationship.source]
                ?: elementIri(ns, relationship.source)
            // An endpoint is looked up first as an element, then as a relationship, and an unknown
            // id falls back to an element IRI built from it. This fallback is reached only when
            // neither validateRefs nor skipUnmapped removed the relationship.
            val tgtIri = elementIdToIri[relationship.target]
                ?: relationshipIdToIri[relationship.target]
                ?: elementIri(ns, relationship.target)

            // With core triples off, a relationship keeps only its class, identifier, labels and
            // properties, and the direct triple if that is enabled.
            if (config.emitCoreTriples) {
                add(model, rIri, RDF.TYPE, iri(config.nsCore, "QualifiedRelationship"), ctxSemantic)
                add(model, rIri, RDF.TYPE, iri(config.nsCore, "ModelConcept"), ctxSemantic)
                add(model, rIri, iri(config.nsCore, "inModel"), modelIri, ctxSemantic)
            }

            // After eligibleRelationships, a null type arises only from a blank type in non-strict
            // mode.
            if (typeIri != null) {
                add(model, rIri, RDF.TYPE, typeIri, ctxSemantic)
            }

            relationshipsEmitted++
            emittedRelationships.add(relationship.id)

            // As with elements, the identifier is the raw id while the IRI is encoded.
            add(model, rIri, DCTERMS.IDENTIFIER, lit(relationship.id), ctxSemantic)
            if (relSource != null) add(model, rIri, relSource, srcIri, ctxSemantic)
            if (relTarget != null) add(model, rIri, relTarget, tgtIri, ctxSemantic)

            // Labels and documentation are followed by the modifier, which any relationship type
            // that carries one writes as an am:influenceStrength plain literal.
            addLabels(model, rIri, relationship.names, ctxSemantic, config)
            addComments(model, rIri, relationship.documentations, ctxSemantic, config)
            relationship.modifier?.let { strength ->
                add(model, rIri, iri(config.nsArchimate, "influenceStrength"), lit(strength), ctxSemantic)
            }
            propertiesEmitted += relationship.properties.size
            emitProperties(model, rIri, relationship.properties, ctxSemantic, config, undefinedNamespaces, unresolvedTypes, unresolvedObjectValues)
            // Model membership goes into the semantic graph, and folder membership below goes into
            // the model graph, matching elements.
            add(model, rIri, DCTERMS.IS_PART_OF, modelIri, ctxSemantic)
            // Link into the Archi HTML report, when a base URL is configured.
            if (archiBase != null && archiUrlPred != null) {
                // Relationship report links use the same "elements" path segment as elements.
                add(model, rIri, archiUrlPred,
                    lit(archiBase + "/" + archiModelId + "/elements/" + relationship.id + ".html"), ctxSemantic)
            }
            // Folder membership drives the reverse dcterms:isPartOf link;
            // the Folder resources themselves were emitted during indexing.
            memberToFolderIri[relationship.id]?.let { add(model, rIri, DCTERMS.IS_PART_OF, it, ctxModel) }

            // Optional direct relationship triple: a configured predicate,
            // else the published direct form of the type.
            if (config.emitDirectRelationshipTriples) {
                // The configured table is searched first under the alias-resolved type name and
                // then under the raw type; a blank entry counts as absent.
                val declaredPredicate = mappingFor(config.typeMapping.predicates, relationship.type, "relationship")
                // A configured predicate is used as a full IRI. Otherwise the published name is
                // placed in nsArchimate, so "Flow" becomes nsArchimate + "flowsTo", and a type
                // with no published form gives null, so no direct triple is written.
                val predIri = if (!declaredPredicate.isNullOrBlank()) iri(declaredPredicate)
                    else publishedUnqualifiedForm(relationship.type)?.let { iri(config.nsArchimate, it) }
                if (predIri != null) {
                    // The direct edge goes into the semantic graph; when an endpoint is itself a
                    // relationship, the edge starts or ends at that relationship's IRI.
                    add(model, srcIri, predIri, tgtIri, ctxSemantic)

                    // rdf:reifies links the relationship to the direct triple.
                    val tripleTerm = vf.createTriple(srcIri, predIri, tgtIri)
                    // The relationship resource points to the triple term of the direct edge, so
                    // the qualified resource and the plain edge can be matched.
                    add(model, rIri, iri("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "reifies"), tripleTerm, ctxSemantic)
                }
            }

            // Qualified statement from the source to the relationship: a
            // configured `qualifiedPredicates` entry, else the published
            // qualified form, else arch:hasQualifiedRelationship.
            if (config.emitCoreTriples) {
                // Same lookup order as for direct predicates: alias-resolved name first, then the
                // raw type.
                val configuredPredicate = mappingFor(
                    config.typeMapping.qualifiedPredicates, relationship.type, "relationship")
                val typeName: String? = relationship.type?.takeIf { it.isNotBlank() }
                    ?.let { ontologyTypeName(it, "relationship") }
                // The `relationships:` mapping gave this type a class other
                // than the one the ontology publishes for it.
                val retyped = typeIri != null && typeIri !=
                    publishedClassName(relationship)?.let { iri(config.nsArchimate, it) }
                // The published qualified name is keyed by the resolved name, so
                // "UsedByRelationship" gives "qualifiedServing". A relationship is retyped when
                // its class differs from its published class; a null class never counts as
                // retyped. An unknown type such as "Foo" defaults to nsArchimate + "Foo", equal to
                // its published class, so it is not retyped but has no published predicate.
                val published: String? = typeName?.let { PUBLISHED_QUALIFIED_FORM[it] }
                // A retyped relationship does not use the published qualified
                // predicate, whose rdfs:range is the class the retyping replaced.
                // Without a configured one it falls back to
                // arch:hasQualifiedRelationship, warned once per type.
                if (retyped && configuredPredicate.isNullOrBlank() && published != null &&
                    retypedWithoutQualifiedPredicate.add(typeName)) {
                    // The set's add comes last in the condition, so a type is recorded and warned
                    // about only once, and only when every other condition holds.
                    log.warn(
                        "Relationship type '{}' is retyped by 'relationships:' to <{}>, but " +
                        "'qualifiedPredicates:' names no predicate for it — so it carries " +
                        "arch:hasQualifiedRelationship. The published <{}> is not used: its " +
                        "rdfs:range is the class the retyping replaced, and a reasoner would infer " +
                        "that class back. Add the qualified form of <{}> under 'qualifiedPredicates:' " +
                        "keyed '{}'.",
                        typeName, typeIri, config.nsArchimate + published, typeIri, typeName)
                }
                // Precedence: a configured predicate, then the published form unless the
                // relationship is retyped, then arch:hasQualifiedRelationship.
                val qualifiedPredIri: IRI = when {
                    !configuredPredicate.isNullOrBlank() -> iri(configuredPredicate)
                    !retyped && published != null -> iri(config.nsArchimate, published)
                    else -> iri(config.nsCore, "hasQualifiedRelationship")
                }
                // The source, which may be an element or a relationship, points to the
                // relationship resource; the relationship points back through arch:source when
                // core triples are on.
                add(model, srcIri, qualifiedPredIri, rIri, ctxSemantic)
            }
        }

        val relationshipsTimeMs = System.currentTimeMillis() - relationshipsStartTime

        // ── Conversion phase: Views and Nodes ──
        val viewsStartTime = System.currentTimeMillis()
        // Counts of unresolved viewpoint names gathered across all views and reported once after
        // the loop.
        val unknownViewpoints = mutableMapOf<String, Int>()

        // With views off or absent, nothing enters the view graph and no inView is written,
        // although folders still list view ids through idToIri.
        if (config.includeViews && exchange.views.isNotEmpty()) {
            // viewRef is checked against the views that exist, so a reference
            // to a view nobody defines is reported rather than written out.
            val viewIds = exchange.views.mapTo(HashSet()) { it.id }
            // Every view is emitted; skipUnmapped filters only its nodes and connections.
            for (v in exchange.views) {
                viewsEmitted++
                val vIri = viewIri(ns, v.id)

                if (config.emitCoreTriples) {
                    add(model, vIri, RDF.TYPE, iri(config.nsCore, "View"), ctxSemantic)
                    add(model, vIri, RDF.TYPE, iri(config.nsCore, "ModelConcept"), ctxSemantic)
                    add(model, vIri, iri(config.nsCore, "inModel"), modelIri, ctxSemantic)
                }

                // Emit view type.
                val viewTypeIri = mapTypeIri(v.type, config.typeMapping.views, config.nsCore, strict = false, skipUnmapped = false, kind = "view")
                // Views are never strict and never skipped, so any non-blank type yields an IRI,
                // either mapped or nsCore plus the resolved name; views default to nsCore, not
                // nsArchimate.
                if (viewTypeIri != null) add(model, vIri, RDF.TYPE, viewTypeIri, ctxSemantic)

                add(model, vIri, DCTERMS.IDENTIFIER, lit(v.id), ctxSemantic)

                if (config.emitCoreTriples) {
                    // Views get arch:Diagram in addition to arch:View, and only when core triples
                    // are on.
                    add(model, vIri, RDF.TYPE, iri(config.nsCore, "Diagram"), ctxSemantic)
                    // The viewpoint field stores a name such as 'Layered'; the
                    // ontology models it as a viewpoint IRI, so resolve the name.
                    // Unresolvable names are collected and reported, not guessed.
                    val viewpointIri = archimateViewpointIri(v.viewpoint, config.nsArchimateViewpoints)
                    // For example, "Layered Viewpoint" reduces to "layered" and resolves to
                    // LayeredViewpoint, while "Introductory" gives null and is counted below.
                    if (viewpointIri != null) {
                        add(model, vIri, iri(config.nsCore, "viewConformsToViewpoint"), iri(viewpointIri), ctxSemantic)
                    } else {
                        val name = v.viewpoint?.trim()
                        if (!name.isNullOrEmpty()) {
                            // Counted under the trimmed name, so " Introductory" and
                            // "Introductory" share one count; absent or blank viewpoints are not
                            // counted.
                            unknownViewpoints.merge(name, 1, Int::plus)
                        }
                    }
                }

                addLabels(model, vIri, v.names, ctxSemantic, config)
                addComments(model, vIri, v.documentations, ctxSemantic, config)
                // Model membership goes into the semantic graph, matching elements and
                // relationships.
                add(model, vIri, DCTERMS.IS_PART_OF, modelIri, ctxSemantic)
                // Links into the Archi HTML report, when a base URL is configured.
                if (archiBase != null) {
                    // The view link uses an index query without the model id, while the image path
                    // includes the model id and needs only the base, not nsVocab.
                    if (archiUrlPred != null) {
                        add(model, vIri, archiUrlPred,
                            lit(archiBase + "/index.html?view=" + v.id), ctxSemantic)
                    }
                    add(model, vIri, schemaOrgImage,
                        lit(archiBase + "/" + archiModelId + "/images/" + v.id + ".png"), ctxSemantic)
                }
                // Folder membership drives the reverse dcterms:isPartOf link;
                // the Folder resources themselves were emitted during indexing.
                memberToFolderIri[v.id]?.let { add(model, vIri, DCTERMS.IS_PART_OF, it, ctxModel) }
                // View properties go through the same rules as element properties, into the
                // semantic graph.
                propertiesEmitted += v.properties.size
                emitProperties(model, vIri, v.properties, ctxSemantic, config, undefinedNamespaces, unresolvedTypes, unresolvedObjectValues)

                // Filter view nodes based on element mapping
                val emittedViewNodes = mutableSetOf<String>()

                // With skipUnmapped, a node naming an element that was not emitted is dropped, and
                // one with no element is dropped only when skipNoElementRef is set. Without
                // skipUnmapped, a node that names an element is kept even if that element does not
                // exist.
                for (n in v.nodes) {
                    val elementRef = n.elementRef
                    if (config.skipUnmapped && elementRef != null) {
                        // Check if the referenced element was emitted
                        if (elementRef !in emittedElements) {
                            log.debug("Skipping view node ${n.id}: element ref $elementRef was not emitted")
                            continue
                        }
                    } else if (config.skipNoElementRef && elementRef == null) {
                        log.debug("Skipping view node ${n.id}: no elementRef")
                        continue
                    }
                    // Only nodes recorded here get IRIs, containment, or count as connection
                    // endpoints below.
                    emittedViewNodes.add(n.id)
                }

                // The emitted nodes that contain at least one emitted node.
                val parentOf = v.nodes.associate { it.id to it.parentId }
                // Each emitted node marks its nearest emitted ancestor as a holder. If A contains
                // B, which was dropped, and B contains the emitted C, then A becomes a holder of
                // C.
                val holders = v.nodes
                    .filter { it.id in emittedViewNodes }
                    .mapNotNullTo(HashSet()) { containerOf(emittedViewNodes, parentOf, it) }

                // Emit view nodes
                for (n in v.nodes) {
                    // The filter built above decides emission; other nodes are skipped with no
                    // trace in the model.
                    if (n.id !in emittedViewNodes) continue  // Use emittedViewNodes filter
                    viewNodesEmitted++
                    val nIri = nodeIri(vIri, n.id)
                    // The node IRI and a description are registered with the shape registry, which
                    // tracks each claimed node and connection IRI.
                    shapes.claim(nIri, "node ${n.id}")

                    // A Label that names no element and holds other nodes is
                    // a container rather than a plain label.
                    val isLabel = n.type.equals("Label", ignoreCase = true)
                    // Only a Label without an element can hold nodes and so become a container.
                    val holdsNodes = isLabel && n.elementRef == null && n.id in holders

                    // A label's viewRef becomes a view reference only when it
                    // names a view in this file; otherwise it is reported.
                    val viewRef = n.viewRef
                    // A view reference needs a Label with no element that holds no nodes and names
                    // a view in this file. For example, a Label with viewRef "v9" where no view
                    // "v9" exists is warned about and stays a LabelNode.
                    val referencedView = when {
                        viewRef == null -> null
                        !(isLabel && n.elementRef == null) -> null
                        holdsNodes -> null // a container — never a link
                        viewRef in viewIds -> viewRef
                        else -> {
                            // Warned once per node; these are not aggregated like viewpoints.
                            log.warn("View node ${n.id} in view ${v.id}: viewRef names no view in the file: $viewRef")
                            null
                        }
                    }

                    // Node kinds:
                    //   ArchNode — carries a model element;
                    //   ContainerNode — a Container, or a label holding nodes;
                    //   ViewReferenceNode — navigation to another view;
                    //   LabelNode — free text;
                    //   Node — anything else.
                    val nodeTypeLocal = when {
                        // The first match wins, so a Container that names an element becomes an
                        // ArchNode, and a label holding nodes becomes a ContainerNode even when it
                        // has a valid viewRef.
                        n.elementRef != null -> "ArchNode"
                        n.type.equals("Container", ignoreCase = true) || holdsNodes -> "ContainerNode"
                        referencedView != null -> "ViewReferenceNode"
                        isLabel -> "LabelNode"
                        else -> "Node"
                    }
                    // Node type, identifier and owning view go into the views graph, not the
                    // semantic graph.
                    add(model, nIri, RDF.TYPE, iri(config.nsCoreVis, nodeTypeLocal), ctxViews)
                    add(model, nIri, DCTERMS.IDENTIFIER, lit(n.id), ctxViews)
                    add(model, nIri, iri(config.nsCoreVis, "view"), vIri, ctxViews)

                    // Only nodes without an element carry their own label, and
                    // a blank one is skipped.
                    if (n.elementRef == null) {
                        // A node with an element takes its label from the element, so only
                        // element-less nodes with a non-blank label get their own prefLabel.
                        n.label?.let { ls ->
                            if (ls.value.isNotBlank()) addLabel(model, nIri, ls, ctxViews, config)
                        }
                    }

                    // An elementRef that is not in the index still produces an element IRI from
                    // the raw id, even for an element that was never emitted.
                    n.elementRef?.let { elId ->
                        val elIri = elementIdToIri[elId] ?: elementIri(ns, elId)
                        add(model, nIri, iri(config.nsCoreVis, "archElement"), elIri, ctxViews)

                        // Diagram membership on the element itself, for
                        // emitted elements.
                        if (config.emitCoreTriples && elId in emittedElements) {
                            // Written into the semantic graph only for emitted elements; several
                            // nodes for one element in the same view collapse into one statement.
                            add(model, elIri, iri(config.nsCore, "inView"), vIri, ctxSemantic)
                        }
                    }

                    // For ViewReferenceNode - link to referenced view
                    if (referencedView != null) {
                        // The target view was checked against viewIds, so this IRI names a view
                        // that exists.
                        val targetViewIri = viewIri(ns, referencedView)
                        add(model, nIri, iri(config.nsCoreVis, "referencesView"), targetViewIri, ctxViews)

                        // The referenced view appears in this view, unless it is
                        // this view itself.
                        if (config.emitCoreTriples && referencedView != v.id) {
                            // A view that references itself gets no inView on itself.
                            add(model, targetViewIri, iri(config.nsCore, "inView"), vIri,
                                ctxSemantic)
                        }
                    }

                    // Each bound is written only when present; zero is a value and is kept.
                    n.x?.let { if (!config.skipVisualTriples) add(model, nIri, iri(config.nsCoreVis, "bounds-x"), litDouble(it), ctxViews) }
                    n.y?.let { if (!config.skipVisualTriples) add(model, nIri, iri(config.nsCoreVis, "bounds-y"), litDouble(it), ctxViews) }
                    n.w?.let { if (!config.skipVisualTriples) add(model, nIri, iri(config.nsCoreVis, "bounds-w"), litDouble(it), ctxViews) }
                    n.h?.let { if (!config.skipVisualTriples) add(model, nIri, iri(config.nsCoreVis, "bounds-h"), litDouble(it), ctxViews) }

                    if (!config.skipVisualTriples) {
                        // Styles are skipped together with bounds when visual triples are off.
                        n.style?.let { st -> emitStyle(model, nIri, st, ctxViews, config) }
                    }
                }

                // Containment: each node links to its nearest emitted container.
                if (!config.skipVisualTriples) {
                    // Each emitted node links to its nearest emitted ancestor; nodes with no
                    // emitted ancestor, top-level ones included, get no inNode.
                    for (n in v.nodes) {
                        if (n.id !in emittedViewNodes) continue
                        val parentId = containerOf(emittedViewNodes, parentOf, n) ?: continue
                        val nIri = nodeIri(vIri, n.id)
                        val parentIri = nodeIri(vIri, parentId)
                        add(model, nIri, iri(config.nsCoreVis, "inNode"), parentIri, ctxViews)
                    }
                }

                // Emit view connections as Link resources. An endpoint may be a
                // view node or another connection.
                val connectionIds = v.connections.map { it.id }.toSet()

                // With skipUnmapped, keep only connections whose endpoints were
                // emitted. A connection may end on another connection, so the
                // filter is iterated to a fixpoint.
                val nodesById = v.nodes.associateBy { it.id }
                // Ordered set of connection ids to emit, filled by the fixpoint below or in full.
                val emitted = LinkedHashSet<String>()
                if (config.skipUnmapped) {
                    // The filter reads emitted as it stood at the start of the pass. If c2 ends on
                    // c1 and c1 ends on emitted nodes, the first pass adds only c1 and the second
                    // adds c2; the loop stops after a pass that adds nothing.
                    do {
                        val grew = v.connections.filter { c ->
                            c.id !in emitted &&
                                endEmitted(emittedViewNodes, emitted, c.sourceNodeRef) &&
                                endEmitted(emittedViewNodes, emitted, c.targetNodeRef)
                        }
                        grew.forEach { emitted.add(it.id) }
                    } while (grew.isNotEmpty())
                } else {
                    // Without skipUnmapped, every connection is kept, including one whose endpoint
                    // names a node dropped by skipNoElementRef.
                    emitted.addAll(connectionIds)
                }

                for (c in v.connections) {
                    if (c.id !in emitted) {
                        log.debug("Skipping view connection ${c.id}: source or target was not emitted")
                        continue
                    }
                    // Counted only after passing the filter, so it can be lower than the view's
                    // connection count.
                    viewConnectionsEmitted++
                    val cIri = linkIri(vIri, c.id)
                    shapes.claim(cIri, "connection ${c.id}")

                    add(model, cIri, RDF.TYPE, iri(config.nsCoreVis, "Link"), ctxViews)
                    add(model, cIri, DCTERMS.IDENTIFIER, lit(c.id), ctxViews)
                    add(model, cIri, iri(config.nsCoreVis, "view"), vIri, ctxViews)

                    // The relationship IRI is built from the raw id whether or not that
                    // relationship exists; inView in the semantic graph is added only for
                    // relationships that were emitted.
                    c.relationshipRef?.let { rid ->
                        val rIri = relationshipIri(ns, rid)
                        add(model, cIri, iri(config.nsCoreVis, "archRelationship"), rIri, ctxViews)

                        if (config.emitCoreTriples && rid in emittedRelationships) {
                            add(model, rIri, iri(config.nsCore, "inView"), vIri, ctxSemantic)
                        }
                    }

                    // The endpoint becomes a link IRI when the id names a connection in this view,
                    // and a node IRI otherwise; on a clash, the connection wins.
                    c.sourceNodeRef?.let { ref ->
                        add(model, cIri, iri(config.nsCoreVis, "source"), endIri(connectionIds, vIri, ref), ctxViews)
                    }
                    c.targetNodeRef?.let { ref ->
                        add(model, cIri, iri(config.nsCoreVis, "target"), endIri(connectionIds, vIri, ref), ctxViews)
                    }

                    // LinkNode optional label only when no relationship ref
                    if (c.relationshipRef == null) {
                        // A connection with a relationship takes its label from the relationship;
                        // otherwise any label is written as given, with the label-language
                        // fallback.
                        c.label?.let { ls ->
                            addLabel(model, cIri, ls, ctxViews, config)
                        }
                    }

                    // Connection styles follow the same rule as node styles.
                    if (!config.skipVisualTriples) {
                        c.style?.let { st -> emitStyle(model, cIri, st, ctxViews, config) }
                    }

                    // With emitLineEnds the route is laid by LineEnds from the
                    // end boxes, the bendpoints and the given attachments;
                    // otherwise the bendpoints are the route.
                    val bends = c.bendpoints.map { LineEnds.Point(it.first, it.second) }
                    // Attachment points become points just like the bendpoints.
                    val given = LineEnds.Ends(
                        c.sourceAttachment?.let { LineEnds.Point(it.first, it.second) },
                        c.targetAttachment?.let { LineEnds.Point(it.first, it.second) },
                    )
                    // Each box is null when its endpoint is a connection, or a node without full
                    // positive bounds. Without emitLineEnds, the bendpoints alone form the route.
                    val laid = if (config.emitLineEnds) LineEnds.route(
                        boxOf(connectionIds, nodesById, c.sourceNodeRef),
                        boxOf(connectionIds, nodesById, c.targetNodeRef),
                        bends,
                        given,
                    ) else bends
                    // Nothing is written for an empty route, so a connection without points has no
                    // arch-vis:points.
                    if (!config.skipVisualTriples && laid.isNotEmpty()) {
                        // Each point is its own resource with its index, typed arch-vis:Point with
                        // double coordinates.
                        val pointIris = laid.mapIndexed { i, p ->
                            val pIri = PartIri.routePoint(cIri, i)
                            add(model, pIri, RDF.TYPE, iri(config.nsCoreVis, "Point"), ctxViews)
                            add(model, pIri, iri(config.nsCoreVis, "point-x"), litDouble(p.x), ctxViews)
                            add(model, pIri, iri(config.nsCoreVis, "point-y"), litDouble(p.y), ctxViews)
                            pIri
                        }
                        // The RDF list is built from the back: for three points, cell 2 links to
                        // rdf:nil, cell 1 to cell 2 and cell 0 to cell 1, and cell 0 becomes the
                        // head attached through arch-vis:points.
                        var listHead: Value = RDF.NIL
                        for (i in pointIris.indices.reversed()) {
                            val cell = PartIri.routeCell(cIri, i)
                            model.add(cell, RDF.FIRST, pointIris[i], ctxViews)
                            model.add(cell, RDF.REST, listHead, ctxViews)
                            listHead = cell
                        }
                        // The head is a list cell, since an empty route never reaches this point.
                        add(model, cIri, iri(config.nsCoreVis, "points"), listHead, ctxViews)
                    }
                }
            }
        }

        val viewsTimeMs = System.currentTimeMillis() - viewsStartTime

        // Issues a single summary warning after all views, rather than one per view.
        reportUnknownViewpoints(unknownViewpoints)

        // Check the model against this emitter's own contract; each finding
        // is warned.
        ConversionVerifier.reportOwnContract(model, config.modelId, config.nsCore, config.nsCoreVis) { message ->
            log.warn(message)
            // Each finding goes both to the log and to standard error, so it is visible without
            // log configuration.
            System.err.println("[WARN] $message")
        }

        // The total covers only the build; write adds serialisation time.
        val totalTimeMs = System.currentTimeMillis() - totalStartTime

        return Built(
            model = model,
            stats = ConversionStats(
                elementsInput = exchange.elements.size,
                elementsEmitted = emittedElements.size,
                relationshipsInput = exchange.relationships.size,
                relationshipsEmitted = relationshipsEmitted,
                propertiesEmitted = propertiesEmitted,
                viewsEmitted = viewsEmitted,
                viewNodesEmitted = viewNodesEmitted,
                viewConnectionsEmitted = viewConnectionsEmitted,
                totalTriples = model.size,
                indexingTimeMs = indexingTimeMs,
                elementsTimeMs = elementsTimeMs,
                relationshipsTimeMs = relationshipsTimeMs,
                viewsTimeMs = viewsTimeMs,
                serializationTimeMs = 0, // Will be set by write()
                totalTimeMs = totalTimeMs,
                undefinedProperties = undefinedNamespaces.toSet(),
                unresolvedTypes = unresolvedTypes.toSet(),
                unresolvedObjectValues = unresolvedObjectValues.toSet(),
            ),
        )
    }

    // A node's or connection's style as an arch-vis:Style resource; each visual
    // attribute is a literal edge off the style resource.
    private fun emitStyle(model: Model, subject: IRI, style: ExchangeStyle, ctx: IRI, config: ConverterConfig) {
        // The style resource IRI comes from PartIri.style for the subject, and the subject points
        // to it through arch-vis:style.
        val s = PartIri.style(subject)
        add(model, subject, iri(config.nsCoreVis, "style"), s, ctx)  // predicate: arch-vis:style
        model.add(s, RDF.TYPE, iri(config.nsCoreVis, "Style"), ctx)
        style.fillColor?.let { model.add(s, iri(config.nsCoreVis, "fillColor"), lit(it), ctx) }
        style.lineColor?.let { model.add(s, iri(config.nsCoreVis, "lineColor"), lit(it), ctx) }
        style.fontName?.let { model.add(s, iri(config.nsCoreVis, "fontName"), lit(it), ctx) }
        // Font size and line width become xsd:integer from their string forms; colours and font
        // strings are plain literals.
        style.fontSize?.let { model.add(s, iri(config.nsCoreVis, "fontSize"), vf.createLiteral(it.toString(), XSD.INTEGER), ctx) }
        style.fontStyle?.let { model.add(s, iri(config.nsCoreVis, "fontStyle"), lit(it), ctx) }
        style.fontColor?.let { model.add(s, iri(config.nsCoreVis, "fontColor"), lit(it), ctx) }
        style.lineWidth?.let { model.add(s, iri(config.nsCoreVis, "lineWidth"), vf.createLiteral(it.toString(), XSD.INTEGER), ctx) }
    }

    private fun emitProperties(
        model: Model,
        subject: IRI,
        props: List<ExchangePropertyValue>,
        ctx: IRI,
        config: ConverterConfig,
        undefinedNamespaces: MutableSet<String>,
        unresolvedTypes: MutableSet<String>,
        unresolvedObjectValues: MutableSet<String>,
    ) {
        // Handles `@id`, `@type`, object-property keys, prefixed keys and
        // non-prefixed keys (stored with a leading ":"):
        //   - `@id`   → owl:sameAs the global IRI.
        //   - `@type` → rdf:type of the resolved class IRI.
        //   - object property → an edge to the resolved value IRI.
        //   - prefixed / non-prefixed → a literal under the key's namespace.
        // Anything that does not resolve is kept as a schema.org property-value
        // pair and reported.
        val nsGlobalId = config.nsGlobalId
        // Without nsVocab, colon-led keys and bare values cannot resolve and end up as pairs.
        val nsVocab = config.nsVocab

        // Properties are handled in input order; each one either writes a resolved statement,
        // writes a pair, or, with a null value under a resolved key, writes nothing.
        for (p in props) {
            val k = p.key
            val v = p.value

            // Instance identifier → owl:sameAs the global IRI; absolute values
            // are used as they are.
            if (k == "@id" && nsGlobalId != null && !v.isNullOrBlank()) {
                // An absolute value is used as it is, otherwise it is appended to the global
                // namespace, so "abc" with namespace "G/" gives "G/abc". Without nsGlobalId, an
                // @id key falls through to the later branches.
                val oid = if (v.startsWith("http://") || v.startsWith("https://")) v else nsGlobalId + v
                add(model, subject, OWL.SAMEAS, iri(oid), ctx)
                continue
            }

            // Instance class → rdf:type.
            if (k == "@type" && !v.isNullOrBlank()) {
                // A resolvable value adds a class, so a subject can carry several rdf:type
                // statements.
                val t = valueAsIri(v, config)
                if (t != null) {
                    add(model, subject, RDF.TYPE, t, ctx)
                    continue
                }
                // Unresolvable `@type`: report it and keep the value as a
                // literal pair.
                unresolvedTypes.add(v)
                // The unresolved value is reported and still kept, as a pair.
                pair(model, subject, p, ctx)
                continue
            }

            // Object property → an edge to the value's IRI.
            if (k != null && config.typeMapping.isObjectProperty(k) && !v.isNullOrBlank()) {
                // A resolved edge needs both a predicate for the key and an IRI for the value.
                val predIri = promotedPredicate(k, config)
                val objIri = valueAsIri(v, config)
                if (predIri != null && objIri != null) {
                    add(model, subject, predIri, objIri, ctx)
                    continue
                }
                if (predIri == null) {
                    // No predicate IRI for this key: report the key and keep
                    // the value as a literal pair.
                    undefinedNamespaces.add(k)
                    pair(model, subject, p, ctx)
                    continue
                }
                // The value did not resolve to an IRI: report it and keep it
                // as a literal pair.
                unresolvedObjectValues.add("$k = $v")
                // The value is reported as "key = value", and the property is kept as a pair.
                pair(model, subject, p, ctx)
                continue
            }

            // Splitting with limit 2 on a key that contains a colon always gives two parts, so
            // "dc:title" becomes prefix "dc" and local name "title".
            if (k != null && k.contains(":") && !k.startsWith(":")) {
                val parts = k.split(":", limit = 2)
                if (parts.size == 2) {
                    val prefix = parts[0]
                    val localName = parts[1]
                    // Only typeMapping.namespaces is consulted, not the fixed model prefixes, so
                    // "skos:note" without a mapping entry becomes a pair.
                    val predNs = config.typeMapping.namespaces[prefix]
                    if (predNs != null) {
                        if (v != null) {
                            add(model, subject, iri(predNs, localName), lit(v), ctx)
                        }
                    } else {
                        // Undefined namespace prefix: keep the property as a
                        // pair and report the key.
                        undefinedNamespaces.add(k)
                        pair(model, subject, p, ctx)
                    }
                }
                continue
            }

            // Non-prefixed k → default vocabulary namespace
            if (k != null && k.startsWith(":") && nsVocab != null) {
                // A colon-led key maps to the vocabulary namespace, so ":cost" becomes nsVocab +
                // "cost"; a null value writes nothing.
                val localName = k.removePrefix(":")
                if (v != null) {
                    add(model, subject, iri(nsVocab, localName), lit(v), ctx)
                }
                continue
            }

            // Non-prefixed k without a default vocabulary namespace, or any
            // other key: keep the property as a pair and report the key.
            if (k != null) undefinedNamespaces.add(k)
            // This covers a null key, which becomes a pair without any report, a colon-led key
            // without nsVocab, and a bare key such as "Owner".
            pair(model, subject, p, ctx)
        }
    }

    /**
     * Resolve a property value to the IRI it references, if it is one: an
     * absolute `http(s)` IRI is used verbatim; a CURIE (`prefix:Local`)
     * resolves via the namespace map, falling back to the default vocabulary
     * namespace; a bare local name resolves against the default vocabulary
     * namespace. Returns null when no namespace is available, so the caller
     * falls back to preserving the value verbatim as a literal pair.
     */
    private fun valueAsIri(v: String, config: ConverterConfig): IRI? {
        // Anything with a colon that is not http(s) is treated as a CURIE, so "urn:x" looks up a
        // prefix "urn" and, finding none, becomes nsVocab + "x".
        if (v.startsWith("http://") || v.startsWith("https://")) return iri(v)
        if (v.contains(":")) {
            val parts = v.split(":", limit = 2)
            // An unknown prefix falls back to the vocabulary namespace and drops the prefix, so
            // "foo:Bar" becomes nsVocab + "Bar".
            val ns = config.typeMapping.namespaces[parts[0]] ?: config.nsVocab
            return ns?.let { iri(it, parts[1]) }
        }
        val defNs = config.nsVocab ?: return null
        return iri(defNs, v)
    }

    /**
     * The predicate an object-property key asserts under, or null when no
     * namespace resolves for the key. The caller then reports the key and
     * preserves the value as a literal pair.
     */
    private fun promotedPredicate(key: String, config: ConverterConfig): IRI? {
        // Unlike valueAsIri, an unknown prefix does not fall back to nsVocab, and a bare key gives
        // null.
        if (key.contains(":") && !key.startsWith(":")) {
            val parts = key.split(":", limit = 2)
            val predNs = config.typeMapping.namespaces[parts[0]]
            return predNs?.let { iri(it, parts[1]) }
        }
        if (key.startsWith(":")) return config.nsVocab?.let { iri(it, key.removePrefix(":")) }
        return null
    }

    /**
     * pair keeps a property as a schema:PropertyValue node whose IRI comes from
     * PartIri.propertyValue over the subject, definition ref, key, value and lang.
     */
    private fun pair(model: Model, subject: IRI, p: ExchangePropertyValue, ctx: IRI) {
        val b = PartIri.propertyValue(subject, p.propertyDefinitionRef, p.key, p.value, lang = p.lang)
        model.add(subject, schemaOrgAdditionalProperty, b, ctx)
        model.add(b, RDF.TYPE, schemaOrgPropertyValue, ctx)
        p.propertyDefinitionRef?.let { model.add(b, schemaOrgPropertyId, lit(it), ctx) }
        p.key?.let { model.add(b, schemaOrgName, lit(it), ctx) }
        // One schema:value per value entry; p.value itself is used only to derive the node's IRI.
        for (entry in p.allValues) {
            val currency = entry.currency
            if (currency == null) {
                // The entry's own language tag is used as it is, with no fallback to
                // labelLanguage, unlike labels.
                val valLit = entry.lang?.let { vf.createLiteral(entry.value, it) } ?: lit(entry.value)
                model.add(b, schemaOrgValue, valLit, ctx)
            } else {
                // A value with a currency becomes a schema:MonetaryAmount node holding the amount
                // and currency as plain literals.
                val amt = PartIri.propertyAmount(b, entry.value, currency)
                model.add(b, schemaOrgValue, amt, ctx)
                model.add(amt, RDF.TYPE, schemaOrgMonetaryAmount, ctx)
                model.add(amt, schemaOrgValue, lit(entry.value), ctx)
                model.add(amt, schemaOrgCurrency, lit(currency), ctx)
            }
        }
    }

    /**
     * Only one trailing "Relationship" is removed, and only for relationships, so
     * "AccessRelationship" gives "Access" while the element type "Junction" gives "Junction_And".
     */
    private fun ontologyTypeName(typeLocal: String, kind: String): String {
        val typeName = if (kind == "relationship") typeLocal.removeSuffix("Relationship") else typeLocal
        return EXCHANGE_TYPE_ALIASES[typeName] ?: typeName
    }

    /**
     * A blank type, or a type with no published direct form, gives null.
     */
    private fun publishedUnqualifiedForm(typeLocal: String?): String? {
        if (typeLocal.isNullOrBlank()) return null
        return PUBLISHED_UNQUALIFIED_FORM[ontologyTypeName(typeLocal, "relationship")]
    }

    /**
     * The alias-resolved name wins over the raw type, so a table keyed "Serving" also matches
     * "UsedByRelationship"; blank entries count as missing.
     */
    private fun mappingFor(table: Map<String, String>, typeLocal: String?, kind: String): String? {
        if (typeLocal.isNullOrBlank()) return null
        table[ontologyTypeName(typeLocal, kind)]?.takeIf { it.isNotBlank() }?.let { return it }
        return table[typeLocal]?.takeIf { it.isNotBlank() }
    }

    /**
     * Most types return their resolved name. An access returns its kind: " Read " becomes "read"
     * and then "ReadAccess", a missing accessType becomes WriteAccess, and an unknown one stays
     * "Access".
     */
    private fun publishedClassName(relationship: ExchangeRelationship): String? {
        val typeLocal = relationship.type
        if (typeLocal.isNullOrBlank()) return null
        val typeName = ontologyTypeName(typeLocal, "relationship")
        // Only Access carries a kind; every other resolved name, including names not in the
        // published tables, is returned as it is.
        if (typeName != "Access") return typeName
        return ACCESS_KINDS[accessKey(relationship.accessType)] ?: "Access"
    }

    /**
     * A null or blank accessType defaults to "write", so only a non-blank value can be an unknown
     * kind.
     */
    private fun accessKey(accessType: String?): String =
        accessType?.trim()?.lowercase()?.ifEmpty { null } ?: "write"

    /**
     * First pass: checks references, applies skipUnmapped and resolves the class. Second pass:
     * removes, transitively, any relationship that ends on a relationship that was removed.
     */
    private fun eligibleRelationships(
        relationships: List<ExchangeRelationship>,
        elementIds: Set<String>,
        relationshipIds: Set<String>,
        emittedElements: Set<String>,
        config: ConverterConfig,
    ): List<Pair<ExchangeRelationship, IRI?>> {
        // accessType values the exchange format does not define, with counts.
        val unknownAccessTypes = mutableMapOf<String, Int>()

        // First pass: apply eligibility filter and compute type
        val withTypes = relationships.mapNotNull { r ->
            if (config.validateRefs) {
                // An endpoint counts as found when it names an element or relationship in the
                // input, whether or not that one is emitted.
                val sOk = r.source in elementIds || r.source in relationshipIds
                val tOk = r.target in elementIds || r.target in relationshipIds
                if (!sOk) {
                    log.warn("Skipping relationship {}: source not found: {}", r.id, r.source)
                }
                if (!tOk) {
                    log.warn("Skipping relationship {}: target not found: {}", r.id, r.target)
                }
                if (!sOk || !tOk) return@mapNotNull null
            }

            // With skipUnmapped, an endpoint that is an element must have been emitted, and an
            // endpoint naming nothing in the input drops the relationship; relationship endpoints
            // are checked in the second pass.
            if (config.skipUnmapped) {
                if (r.source in elementIds && r.source !in emittedElements) {
                    log.debug("Skipping relationship {}: source or target was not emitted", r.id)
                    return@mapNotNull null
                }
                if (r.target in elementIds && r.target !in emittedElements) {
                    log.debug("Skipping relationship {}: source or target was not emitted", r.id)
                    return@mapNotNull null
                }
                if (r.source !in elementIds && r.source !in relationshipIds) {
                    log.debug("Skipping relationship {}: source or target was not emitted", r.id)
                    return@mapNotNull null
                }
                if (r.target !in elementIds && r.target !in relationshipIds) {
                    log.debug("Skipping relationship {}: source or target was not emitted", r.id)
                    return@mapNotNull null
                }
            }

            // With strictTypeMapping, this can throw and abort the build, just as for elements.
            val mapped = mapTypeIri(r.type, config.typeMapping.relationships, config.nsArchimate, config.strictTypeMapping, config.skipUnmapped, "relationship")
            if (mapped == null && config.skipUnmapped) {
                log.debug("Skipping unmapped relationship: {} (type: {})", r.id, r.type)
                return@mapNotNull null
            }

            // Without a declared class mapping, the relationship takes its
            // published class, which for an access names its access kind.
            val typeIri = if (mapped != null && mappingFor(config.typeMapping.relationships, r.type, "relationship").isNullOrBlank()) {
                // Only a class that came from the default, not from an explicit mapping, is
                // replaced by the published class. For example, "AccessRelationship" with
                // accessType "Read" changes from nsArchimate + "Access" to ReadAccess.
                val leaf = publishedClassName(r)
                if (leaf == "Access" && ACCESS_KINDS[accessKey(r.accessType)] == null) {
                    // Counted under the raw accessType value; that value cannot be null here,
                    // because a null accessType resolves to the known "write".
                    unknownAccessTypes.merge(r.accessType!!, 1, Int::plus)
                }
                // A null published class happens only for a blank type, which leaves mapped in
                // place.
                leaf?.let { iri(config.nsArchimate, it) } ?: mapped
            } else mapped

            r to typeIri
        }

        // One summary warning for all relationships whose access kind was not recognised.
        if (unknownAccessTypes.isNotEmpty()) {
            log.warn("Typed am:Access, an access of no stated kind: {} relationship(s) whose accessType is not one the exchange format defines (Access, Read, Write, ReadWrite): {}",
                unknownAccessTypes.values.sum(),
                unknownAccessTypes.entries.joinToString(", ") { "'${it.key}' (${it.value})" })
        }

        // Second pass: a relationship with an endpoint that is a relationship
        // not being emitted is not emitted either, transitively.
        val eligible = withTypes.mapTo(HashSet()) { it.first.id }
        // Maps each relationship used as an endpoint to the relationships that end on it; ids that
        // are also element ids are excluded.
        val dependentsOf = mutableMapOf<String, MutableSet<String>>()
        for ((r, _) in withTypes) {
            for (endpoint in listOf(r.source, r.target)) {
                if (endpoint !in elementIds && endpoint in relationshipIds) {
                    dependentsOf.getOrPut(endpoint) { mutableSetOf() }.add(r.id)
                }
            }
        }
        // Starts with every relationship id that failed the first pass. If r1 was removed, r2
        // targets r1 and r3 starts at r2, then r2 is removed and then r3. Each id is queued at
        // most once, because remove succeeds only once, so the loop ends.
        val ineligible = ArrayDeque(relationshipIds.filterNot { it in eligible })
        while (ineligible.isNotEmpty()) {
            for (nested in dependentsOf[ineligible.removeFirst()] ?: emptySet()) {
                if (eligible.remove(nested)) {
                    log.warn("Skipping relationship {}: referenced relationship was not emitted", nested)
                    ineligible.addLast(nested)
                }
            }
        }
        // Keeps input order, so relationships are emitted in the order they appear in the exchange
        // file.
        return withTypes.filter { it.first.id in eligible }
    }

    /**
     * Steps in order: a blank type throws or gives null; an explicit mapping is used as a full
     * IRI; skipUnmapped gives null; strict mode throws; otherwise the default namespace is joined
     * directly to the resolved name, so "UsedByRelationship" gives nsArchimate + "Serving".
     */
    private fun mapTypeIri(typeLocal: String?, explicit: Map<String, String>, defaultNs: String, strict: Boolean, skipUnmapped: Boolean, kind: String): IRI? {
        if (typeLocal.isNullOrBlank()) {
            if (strict) error("Missing xsi:type for $kind")
            return null
        }

        // The mapping and the default are keyed on the ontology type name.
        val local = ontologyTypeName(typeLocal, kind)
        val mapped = mappingFor(explicit, typeLocal, kind)
        // The mapping is found under the resolved name or the raw type, and a blank entry falls
        // through to the default.
        if (!mapped.isNullOrBlank()) return iri(mapped)

        // If skipUnmapped is set, return null for unmapped types (they will be filtered out)
        if (skipUnmapped) return null

        if (strict) error("No mapping for $kind type '$typeLocal' and strict mapping is enabled.")

        // Default behavior: Use the default namespace for types not in the mapping.
        return iri(defaultNs + local)
    }

    /**
     * Resolve a viewpoint name to its ArchiMate 3.2 viewpoint IRI in
     * [vpNamespace], or null when the name is absent or not recognised. The
     * name is lower-cased, reduced to letters and digits, and a trailing
     * "viewpoint" is dropped, so "Application Structure" and
     * "Applicationstructure" resolve alike.
     */
    private fun archimateViewpointIri(viewpoint: String?, vpNamespace: String): String? {
        // An absent or blank name gives null and is not counted by the caller.
        val raw = viewpoint?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val key = raw.lowercase().filter(Char::isLetterOrDigit).removeSuffix("viewpoint")
        return ARCHIMATE_VIEWPOINTS[key]?.let { vpNamespace + it }
    }

    /**
     * Warn, once per conversion, about view `viewpoint` names that could not
     * be resolved, with the number of views using each. Not fatal.
     */
    private fun reportUnknownViewpoints(unknown: Map<String, Int>) {
        if (unknown.isEmpty()) return
        // Sorted by count, most used first, giving for example "'Introductory' (2 views), 'Foo' (1
        // view)".
        val summary = unknown.entries
            .sortedByDescending { it.value }
            .joinToString(", ") { (name, count) -> "'$name' ($count view${if (count == 1) "" else "s"})" }
        // The first number is the total of views affected, summed over all unrecognised names.
        log.warn(
            "No arch:viewConformsToViewpoint emitted for {} view(s): the viewpoint name is not " +
            "one of ArchiMate 3.2's {}. Unrecognised: {}. Names like 'Introductory' or " +
            "'Business Function' are ArchiMate 2.x viewpoints that 3.x removed or renamed, and " +
            "there is no mechanical mapping to the current set, so the value is dropped rather " +
            "than guessed at. Recognised names: {}",
            unknown.values.sum(), ARCHIMATE_VIEWPOINTS.size, summary,
            ARCHIMATE_VIEWPOINTS.values.sorted().joinToString(", "),
        )
    }

    // Emit a Folder resource and recurse over its children. `idToIri`
    // resolves member refs to element/relationship/view IRIs.
    //
    // Each folder lists its subfolders and then its members as
    // schema:ListItem entries with `schema:position 1, 2, 3, …`; positions
    // continue across the subfolder → member boundary.
    private fun emitFolder(
        model: LinkedHashModel, config: ConverterConfig,
        ctxModel: IRI, modelIri: IRI,
        idToIri: Map<String, IRI>, ns: String,
        identified: MutableSet<IRI>,
        folder: ExchangeFolder,
        parentIri: IRI?,
    ) {
        // Derive the folder's IRI from the model namespace and the folder's id.
        val fIri = folderIri(ns, folder.id)

        // The folder's main name carries its language tag when it has one; other names follow, all
        // as schema:name, with no per-language filter.
        add(model, fIri, RDF.TYPE, iri(config.nsCore, "Folder"), ctxModel)
        folder.nameLang?.let { model.add(fIri, schemaOrgName, vf.createLiteral(folder.name, it), ctxModel) } ?: add(model, fIri, schemaOrgName, lit(folder.name), ctxModel)
        for (name in folder.otherNames) {
            name.lang?.let { model.add(fIri, schemaOrgName, vf.createLiteral(name.value, it), ctxModel) }
                ?: add(model, fIri, schemaOrgName, lit(name.value), ctxModel)
        }
        // The notation is the raw folder id, and the identifier below is written only once per
        // folder IRI.
        add(model, fIri, SKOS.NOTATION, lit(folder.id), ctxModel)
        // The folder's declared identifier, emitted at most once per folder IRI.
        folder.identifier?.let { if (identified.add(fIri)) add(model, fIri, DCTERMS.IDENTIFIER, lit(it), ctxModel) }

        // Wire up part-of relation: nested folder to parent, or root folder to model.
        if (parentIri != null) {
            // Only the folder-to-parent link is written; the parent lists the child through its
            // list items.
            add(model, fIri, DCTERMS.IS_PART_OF, parentIri, ctxModel)
        } else {
            add(model, fIri, DCTERMS.IS_PART_OF, modelIri, ctxModel)
        }

        // Thread one sequence down the folder: subfolders first, then members,
        // so positions continue across that boundary.
        var position = 1
        // Guards against duplicate entries; a skipped duplicate does not use up a position.
        val listed = LinkedHashSet<IRI>() // a duplicate member emits a folder's list entry once
        // Reads and advances the shared position. A folder with two subfolders and three members
        // gives positions 1 and 2 to the subfolders, then 3 to 5 to the members.
        fun listItem(memberIri: IRI) {
            // A duplicate member would otherwise mint the same item twice and
            // read back as two positions.
            if (!listed.add(memberIri)) return
            // The list item IRI comes from PartIri.listItem over the folder and the member.
            val li = PartIri.listItem(fIri, memberIri)
            model.add(fIri, schemaOrgItemListElement, li, ctxModel)
            model.add(li, RDF.TYPE, schemaOrgListItem, ctxModel)
            model.add(li, schemaOrgPosition, lit(position++), ctxModel)
            model.add(li, schemaOrgItem, memberIri, ctxModel)
        }
        // Subfolders are listed first, then members; a member id missing from idToIri falls back
        // to an element IRI built from the raw id.
        for (child in folder.children) listItem(folderIri(ns, child.id))
        for (memberId in folder.memberRefs) listItem(idToIri[memberId] ?: elementIri(ns, memberId))
        // Recursion happens after this folder's list, so a parent's statements precede its
        // children's in the model's insertion order.
        for (child in folder.children) {
            emitFolder(model, config, ctxModel, modelIri, idToIri, ns, identified, child, fIri)
        }
    }

    // Map every member id (element/relationship/view) to its containing folder's
    // IRI so a reverse dcterms:isPartOf link can be emitted on each member. Uses
    // the same folder IRI derivation as emitFolder so the link
    // targets the Folder resource emitted there.
    private fun indexFolder(ns: String, memberToFolderIri: MutableMap<String, IRI>, folder: ExchangeFolder) {
        // Later assignments overwrite earlier ones, so when a member is listed in both a parent
        // and a nested folder, the nested folder is kept, because it is visited after the parent's
        // members.
        val fIri = folderIri(ns, folder.id)
        for (memberId in folder.memberRefs) {
            memberToFolderIri[memberId] = fIri
        }
        for (child in folder.children) {
            indexFolder(ns, memberToFolderIri, child)
        }
    }

    // The nearest emitted ancestor of a node, climbing past ancestors that
    // were not emitted.
    private fun containerOf(
        emittedViewNodes: Set<String>,
        parentOf: Map<String, String?>,
        n: ExchangeViewNode,
    ): String? {
        // Climbs the parent chain past dropped nodes: with A containing B and B containing C, and
        // only A and C emitted, C's container is A; a chain with no emitted ancestor gives null.
        var parent = n.parentId
        while (parent != null && parent !in emittedViewNodes) parent = parentOf[parent]
        return parent
    }

    // A connection endpoint is a view node or another connection.
    private fun endIri(connectionIds: Set<String>, vIri: IRI, ref: String): IRI =
        if (ref in connectionIds) linkIri(vIri, ref) else nodeIri(vIri, ref)

    // The box of the node an endpoint names, as LineEnds needs it — or null
    // when the endpoint is a connection, or names a node whose bounds are
    // unknown or empty.
    private fun boxOf(
        connectionIds: Set<String>,
        nodesById: Map<String, ExchangeViewNode>,
        ref: String?,
    ): LineEnds.Box? {
        // Connections have no box, so the caller passes null for any endpoint that is a
        // connection.
        if (ref == null || ref in connectionIds) return null
        val n = nodesById[ref] ?: return null
        val x = n.x
        val y = n.y
        val w = n.w
        val h = n.h
        // Width and height must be positive, while x and y may be zero or negative; a node missing
        // any bound gets no box.
        return if (x != null && y != null && w != null && h != null && w > 0 && h > 0)
            LineEnds.Box(x, y, w, h) else null
    }

    // An endpoint counts as emitted when it is absent, an emitted node, or an
    // already emitted connection.
    private fun endEmitted(emittedViewNodes: Set<String>, emitted: Set<String>, ref: String?): Boolean =
        ref == null || ref in emittedViewNodes || ref in emitted
}
