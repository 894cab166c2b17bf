/*
 * Reads the optional --type-mapping YAML file: namespace prefixes, the class IRIs that element,
 * relationship and view types map to, the direct and qualified predicates per relationship type,
 * and the property keys whose values are links rather than literals.
 */
package archi.linked.converter.core

import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException
import java.io.File

/**
 * A loaded type mapping. Every value is a full IRI: prefixed names in the file are expanded
 * through [namespaces] when it is loaded.
 */
class TypeMapping(
    val namespaces: Map<String, String> = emptyMap(),
    val elements: Map<String, String> = emptyMap(),
    val relationships: Map<String, String> = emptyMap(),
    val views: Map<String, String> = emptyMap(),
    val predicates: Map<String, String> = emptyMap(),
    val qualifiedPredicates: Map<String, String> = emptyMap(),
    private val objectProperties: Set<String> = emptySet(),
) {

    /**
     * Namespaces of the mapped IRIs that [namespaces] declares no prefix for, each bound to a
     * generated prefix `ns1`, `ns2`, … in the order the mapping first names them.
     */
    fun mappedNamespaces(): Map<String, String> {
        val declared = namespaces.values.toSet()
        return listOf(elements, relationships, views, predicates, qualifiedPredicates)
            .flatMap { it.values }
            .map { it.substring(0, maxOf(it.lastIndexOf('#'), it.lastIndexOf('/')) + 1) }
            .filter { it.isNotEmpty() && it !in declared }
            .distinct()
            .withIndex()
            .associate { (i, ns) -> "ns${i + 1}" to ns }
    }

    /** Whether values of the property [key] are links to resources, as 'object-properties:' says. */
    fun isObjectProperty(key: String): Boolean = key in objectProperties

    companion object {
        /** The mapping used without --type-mapping: nothing mapped, nothing declared. */
        val EMPTY = TypeMapping()

        /**
         * Loads [file]; an empty file gives [EMPTY]. A missing file or one that is not a YAML
         * mapping of the known sections fails with an IllegalArgumentException naming the file.
         */
        fun loadOrEmpty(file: File): TypeMapping {
            require(file.isFile) { "Type mapping file does not exist: ${file.absolutePath}" }
            val root = try {
                file.reader(Charsets.UTF_8).use { Yaml().load<Any?>(it) }
            } catch (e: YAMLException) {
                throw IllegalArgumentException("Type mapping file ${file.absolutePath} is not valid YAML: ${e.message}", e)
            } ?: return EMPTY
            require(root is Map<*, *>) { "Type mapping file ${file.absolutePath} must hold a YAML mapping of sections" }

            fun section(name: String): Map<String, String> = when (val s = root[name]) {
                null -> emptyMap()
                is Map<*, *> -> s.entries.associate { (k, v) -> k.toString() to v.toString() }
                else -> throw IllegalArgumentException("Section '$name' of ${file.absolutePath} must be a mapping")
            }

            val namespaces = section("namespaces")
            // A prefixed name such as "am:BusinessActor" expands through namespaces; absolute IRIs
            // and names with an undeclared prefix stay as written.
            fun expand(value: String): String {
                val prefix = value.substringBefore(':', "")
                return namespaces[prefix]?.let { it + value.substringAfter(':') } ?: value
            }
            fun iris(name: String) = section(name).mapValues { expand(it.value) }

            val objectProperties = when (val s = root["object-properties"]) {
                null -> emptySet()
                is Collection<*> -> s.map { it.toString() }.toSet()
                is Map<*, *> -> s.keys.map { it.toString() }.toSet()
                else -> setOf(s.toString())
            }
            return TypeMapping(
                namespaces = namespaces,
                elements = iris("elements"),
                relationships = iris("relationships"),
                views = iris("views"),
                predicates = iris("predicates"),
                qualifiedPredicates = iris("qualifiedPredicates"),
                objectProperties = objectProperties,
            )
        }
    }
}
