/*
 * Groups every setting for one conversion run into a single immutable value: namespace strings,
 * path segments, switches for which triples to emit and how to treat unmapped types and
 * references, and the type mapping, run timestamp and optional provenance.
 */
package archi.linked.converter.archimate.rdf

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.TypeMapping
import java.io.File
import java.time.OffsetDateTime

/**
 * Callers must give every parameter without a default: base, modelId, nsCore, nsArchimate,
 * nsCoreVis, the five unqualified Boolean flags, typeMapping and runTimestamp. Being a data class,
 * it gives value equality and copy(), so a variant can change one flag and keep everything else,
 * including the shared typeMapping reference.
 */
data class ConverterConfig(
    val base: String,
    val modelId: String,
    val nsCore: String,
    val nsArchimate: String,
    val nsArchimateViewpoints: String = "https://meta.linked.archi/archimate3/viewpoints#",
    val nsCoreVis: String,
    val includeViews: Boolean,
    val skipVisualTriples: Boolean = false,
    val skipNoElementRef: Boolean = false,
    val emitDirectRelationshipTriples: Boolean,
    val strictTypeMapping: Boolean,
    val skipUnmapped: Boolean,
    val validateRefs: Boolean,
    val typeMapping: TypeMapping,
    val runTimestamp: OffsetDateTime,
    val pathModel: String = "model",
    val pathElement: String = "element",
    val pathRelationship: String = "relationship",
    val pathView: String = "view",
    /** Whether to emit core triples. Default true. */
    val emitCoreTriples: Boolean = true,
    /** Whether to emit line-end triples. Default true. */
    val emitLineEnds: Boolean = true,
    /** Optional per-model vocabulary namespace; null when not set. */
    val nsVocab: String? = null,
    /** Optional per-model global-id namespace; null when not set. */
    val nsGlobalId: String? = null,
    /** Optional Archi base URL; null when not set. */
    val archiBaseUrl: String? = null,
    /** Whether the output is pretty-printed. Default false. */
    val prettyPrint: Boolean = false,
    /** Source `.archimate` file; null when none is given. */
    val sourceFile: File? = null,
    /** Optional run-level provenance metadata; null when not set. */
    val runProvenance: ConversionProvenance.Run? = null,
    /** Language tag used to select the label of each term. Defaults to `"en"`. */
    val labelLanguage: String = "en",
)
