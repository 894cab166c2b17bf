/*
 * Configures the shared validate command for ArchiMate by choosing which published shape and
 * ontology assets to load by default and which short aliases map to shape IRIs. The overrides only
 * return fixed lists and maps, and the class keeps no state of its own.
 */
package archi.linked.converter.archimate

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets
import picocli.CommandLine

/**
 * Validate an RDF file against the published Linked.Archi SHACL shapes —
 * the `archimate` variant of the `validate` CLI. Default shapes: the
 * ArchiMate element + relationship shapes plus the core shapes.
 */
@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate an RDF file against the published Linked.Archi SHACL shapes."]
)
class ValidateCommand : BaseValidateCommand() {

    override val converterId: String = "archimate"

    /**
     * Relationship shapes come first, then element shapes, then core shapes, and the "all" token
     * below expands in the same order.
     */
    override fun defaultShapeAssets(): List<PublishedAssets.Asset> = listOf(
        PublishedAssets.ARCHIMATE_RELATIONSHIP_SHAPES,
        PublishedAssets.ARCHIMATE_ELEMENT_SHAPES,
        PublishedAssets.CORE_SHAPES,
    )

    override fun defaultOntologyAssets(): List<PublishedAssets.Asset> = listOf(
        PublishedAssets.ARCHIMATE_ONTOLOGY,
        PublishedAssets.CORE_ONTOLOGY,
    )

    /**
     * Both "element-labels" and "labels" resolve to one IRI, the namespace below plus
     * "ArchiMateElementShape".
     */
    override fun shapeAliases(): Map<String, List<String>> {
        val archimateElementShapes = listOf(
            "${ARCHIMATE_ELEMENT_SHAPES_NS}ArchiMateElementShape",
        )
        return mapOf(
            "element-labels" to archimateElementShapes,
            "labels" to archimateElementShapes,
        )
    }

    // "all" expands to every default shape asset; other tokens pass through unchanged.
    override fun expandShapeAliases(tokens: List<String>): List<String> = tokens
        .flatMap { token ->
            if (token == "all") {
                // These are asset names, not IRIs, and distinct() drops repeats, so "all,all"
                // yields three entries and any duplicate plain token appears once.
                listOf(
                    PublishedAssets.ARCHIMATE_RELATIONSHIP_SHAPES.name,
                    PublishedAssets.ARCHIMATE_ELEMENT_SHAPES.name,
                    PublishedAssets.CORE_SHAPES.name,
                )
            } else {
                listOf(token)
            }
        }
        .distinct()

    private companion object {
        // Ends in "#", so appending a local name directly gives a full shape IRI.
        const val ARCHIMATE_ELEMENT_SHAPES_NS =
            "https://meta.linked.archi/archimate3/element-shapes#"
    }
}
