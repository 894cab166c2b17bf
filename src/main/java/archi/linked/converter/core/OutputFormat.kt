/*
 * The RDF serialisations the converter writes, each tied to its rdf4j format and file extensions.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.rio.RDFFormat
import java.io.File

/**
 * An output format. Formats without named graphs write the same triples and lose only the graph
 * names.
 */
enum class OutputFormat(val rdfFormat: RDFFormat, vararg val extensions: String) {
    TRIG(RDFFormat.TRIG, "trig"),
    TURTLE(RDFFormat.TURTLE, "ttl", "turtle"),
    JSONLD(RDFFormat.JSONLD, "jsonld", "json"),
    RDFXML(RDFFormat.RDFXML, "rdf", "xml", "owl"),
    NTRIPLES(RDFFormat.NTRIPLES, "nt"),
    NQUADS(RDFFormat.NQUADS, "nq", "nquads");

    companion object {
        /** The format named [token], ignoring case, or null. */
        fun byName(token: String): OutputFormat? = entries.firstOrNull { it.name.equals(token, ignoreCase = true) }

        /** The format whose extension [file] has, or null. */
        fun byExtension(file: File): OutputFormat? =
            file.extension.lowercase().let { ext -> entries.firstOrNull { ext in it.extensions } }
    }
}
