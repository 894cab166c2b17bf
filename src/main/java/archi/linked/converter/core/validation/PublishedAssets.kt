/*
 * The SHACL shapes and ontologies that ship in the jar, each by name and classpath resource.
 */
package archi.linked.converter.core.validation

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

/**
 * The published Linked.Archi assets.
 */
object PublishedAssets {

    /**
     * A Turtle asset: [name] selects it on the command line, [resource] is where it lives on the
     * classpath.
     */
    data class Asset(val name: String, val resource: String) {
        /** Parses the asset. */
        fun load(): Model {
            val stream = PublishedAssets::class.java.getResourceAsStream(resource)
                ?: throw IllegalStateException("Asset $name is missing from the classpath: $resource")
            return stream.use { Rio.parse(it, "", RDFFormat.TURTLE) }
        }
    }

    val ARCHIMATE_RELATIONSHIP_SHAPES = Asset("archimate-relationship-shapes", "/linked-archi/archimate3-relationship-shapes.ttl")
    val ARCHIMATE_ELEMENT_SHAPES = Asset("archimate-element-shapes", "/linked-archi/archimate3-element-shapes.ttl")
    val CORE_SHAPES = Asset("core-shapes", "/linked-archi/core-shapes.ttl")
    val ARCHIMATE_ONTOLOGY = Asset("archimate-ontology", "/linked-archi/archimate3-ontology.ttl")
    val CORE_ONTOLOGY = Asset("core-ontology", "/linked-archi/core-ontology.ttl")
}
