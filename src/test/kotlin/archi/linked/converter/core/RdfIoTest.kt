/*
 * Builds eight quads across model, semantic, views and prov graphs, then writes them as N-Quads
 * with RdfIo.writeAll under two profiles. Each file is read back to compare its graph names and
 * statement count. The callback reports a count for each spec, which is checked against the counts
 * read back from the files.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class RdfIoTest {

    @TempDir
    lateinit var dir: File

    private val vf = SimpleValueFactory.getInstance()
    private val core = "https://meta.linked.archi/core#"
    private val vis = "https://meta.linked.archi/core-vis#"

    @Test
    fun `profiles drop the view contents, or everything but the architecture`() {
        val m = vf.createIRI("https://e.org/m")
        val (model, semantic, views, prov) = listOf("model", "semantic", "views", "prov").map { vf.createIRI("https://e.org/g/$it") }
        val e = vf.createIRI("https://e.org/e")
        val v = vf.createIRI("https://e.org/v")
        val node = vf.createIRI("https://e.org/v#n")
        val graph = LinkedHashModel().apply {
            add(m, RDF.TYPE, vf.createIRI(core, "Model"), model)
            add(m, DCTERMS.HAS_PART, views, model)
            add(e, DCTERMS.IS_PART_OF, m, semantic)
            add(v, RDF.TYPE, vf.createIRI(core, "View"), semantic)
            add(v, DCTERMS.IS_PART_OF, m, semantic)
            add(e, vf.createIRI(core, "inView"), v, semantic)
            add(node, vf.createIRI(vis, "view"), v, views)
            add(m, vf.createIRI("http://www.w3.org/ns/prov#generatedAtTime"), vf.createLiteral("t"), prov)
        }
        val specs = listOf("no-views", "no-diagrams").map {
            OutputSpec(File(dir, "$it.nq"), OutputFormat.NQUADS, OutputSpec.Profile.byId(it)!!)
        }
        val counts = mutableMapOf<String, Int>()
        // The callback gets each spec with its count and stores it by profile id.
        RdfIo.writeAll(graph, specs, core, vis, false) { spec, n -> counts[spec.profile.id] = n }

        fun read(id: String) = File(dir, "$id.nq").inputStream().use { Rio.parse(it, "", RDFFormat.NQUADS) }
        // no-views: the views graph, its name and inView go; the view itself and provenance stay.
        assertEquals(setOf(model, semantic, prov), read("no-views").contexts())
        // 8 quads go in, and three are dropped: the node's view link, hasPart views and inView.
        // That leaves 5.
        assertEquals(5, read("no-views").size)
        // no-diagrams: only the model and semantic graphs, without the view.
        assertEquals(setOf(model, semantic), read("no-diagrams").contexts())
        // Only Model's type and e's isPartOf remain: the view's two quads and the prov quad go as
        // well, which leaves 2.
        assertEquals(2, read("no-diagrams").size)
        assertEquals(mapOf("no-views" to 5, "no-diagrams" to 2), counts)
    }
}
