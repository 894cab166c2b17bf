/*
 * Checks how OutputSpec.fromOptions turns each -o value into a file, a format and a profile, which
 * warnings it sends to the callback, and that a bad token fails with IllegalArgumentException.
 */
package archi.linked.converter.core

import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class OutputSpecTest {

    @Test
    fun `format comes from the suffix, then --format, then the extension, then the default`() {
        val warnings = mutableListOf<String>()
        // The format is chosen in this order: a.ttl takes JSONLD from its suffix, b.nt gives
        // NTRIPLES and c.ttl gives TURTLE from their extensions, and d.out has no known extension,
        // so it falls back to TRIG.
        val specs = OutputSpec.fromOptions(
            listOf("a.ttl:JSONLD:no-views", "b.nt", "c.ttl", "d.out"), null, OutputFormat.TRIG, warnings::add)
        assertEquals(listOf(OutputFormat.JSONLD, OutputFormat.NTRIPLES, OutputFormat.TURTLE, OutputFormat.TRIG),
            specs.map { it.format })
        assertEquals(File("a.ttl"), specs[0].file)
        assertEquals(OutputSpec.Profile.NO_VIEWS, specs[0].profile)
        assertEquals(OutputSpec.Profile.FULL, specs[1].profile)
        assertEquals(2, warnings.size, "the JSON-LD .ttl and the unknown .out are warned about")

        // --format nquads overrides the extension of x.ttl, but the TRIG suffix on y.nq still wins
        // over it.
        val byOption = OutputSpec.fromOptions(listOf("x.ttl", "y.nq:TRIG"), "nquads", OutputFormat.TRIG) {}
        assertEquals(listOf(OutputFormat.NQUADS, OutputFormat.TRIG), byOption.map { it.format })
    }

    @Test
    fun `an unknown format or profile names the bad token`() {
        val format = assertFailsWith<IllegalArgumentException> {
            OutputSpec.fromOptions(listOf("m.ttl:TURTEL"), null, OutputFormat.TRIG) {}
        }
        assertTrue("TURTEL" in format.message!!)
        val profile = assertFailsWith<IllegalArgumentException> {
            OutputSpec.fromOptions(listOf("m.ttl:TURTLE:no-shapes"), null, OutputFormat.TRIG) {}
        }
        assertTrue("no-shapes" in profile.message!!)
        // An unknown --format value fails as well, not only a bad suffix.
        assertFailsWith<IllegalArgumentException> { OutputSpec.fromOptions(listOf("m.ttl"), "yaml", OutputFormat.TRIG) {} }
    }
}
