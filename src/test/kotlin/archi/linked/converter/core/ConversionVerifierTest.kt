/*
 * Builds a tiny model in memory and checks that reportOwnContract reports a qualified relationship
 * whose target has no Element type. Messages reach the test through a callback, so the test
 * collects them in a list.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConversionVerifierTest {

    private val vf = SimpleValueFactory.getInstance()
    private val core = "https://meta.linked.archi/core#"

    @Test
    fun `a relationship to nothing is reported, a sound one is not`() {
        val a = vf.createIRI("https://e.org/a")
        val b = vf.createIRI("https://e.org/b")
        val r = vf.createIRI("https://e.org/r")
        val model = LinkedHashModel().apply {
            add(a, RDF.TYPE, vf.createIRI(core, "Element"))
            add(r, RDF.TYPE, vf.createIRI(core, "QualifiedRelationship"))
            add(r, vf.createIRI(core, "source"), a)
            add(r, vf.createIRI(core, "target"), b)
        }
        val messages = mutableListOf<String>()
        // Each message is passed to messages::add, so the list holds all of them in order.
        ConversionVerifier.reportOwnContract(model, "m", core, "https://meta.linked.archi/core-vis#", messages::add)
        // b is the target but has no type yet, so exactly one message is expected, and it names b.
        assertEquals(1, messages.size)
        assertTrue("https://e.org/b" in messages.single())

        // Once b is typed as core:Element, both ends resolve, and a second run on the cleared list
        // must report nothing.
        model.add(b, RDF.TYPE, vf.createIRI(core, "Element"))
        messages.clear()
        ConversionVerifier.reportOwnContract(model, "m", core, "https://meta.linked.archi/core-vis#", messages::add)
        assertEquals(emptyList(), messages)
    }
}
