/*
 * Checks TypeMapping.loadOrEmpty. A YAML file loads with prefixed names expanded through its
 * namespaces block; an empty file yields the EMPTY instance; and a missing or unparseable file
 * throws IllegalArgumentException.
 */
package archi.linked.converter.core

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class TypeMappingTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `a YAML file loads with prefixed names expanded`() {
        val file = File(dir, "map.yaml")
        file.writeText("""
            namespaces:
              ex: https://ex.org/onto#
            elements:
              BusinessActor: ex:Party
            relationships:
              Serving: https://other.org/Serves
            object-properties:
              - ex:owner
        """.trimIndent())
        val mapping = TypeMapping.loadOrEmpty(file)
        assertEquals("https://ex.org/onto#Party", mapping.elements["BusinessActor"])
        assertEquals("https://other.org/Serves", mapping.relationships["Serving"])
        // The object property is found by the prefixed form written in the file.
        assertTrue(mapping.isObjectProperty("ex:owner"))
        // Only the undeclared namespace of the full IRI is listed. It is cut at the last slash and
        // given the generated prefix ns1, and the declared ex does not appear.
        assertEquals(mapOf("ns1" to "https://other.org/"), mapping.mappedNamespaces())
    }

    @Test
    fun `an empty file is empty, a missing or broken one fails`() {
        // assertSame requires the shared EMPTY instance itself, not just an equal mapping.
        assertSame(TypeMapping.EMPTY, TypeMapping.loadOrEmpty(File(dir, "empty.yaml").apply { writeText("") }))
        assertFailsWith<IllegalArgumentException> { TypeMapping.loadOrEmpty(File(dir, "none.yaml")) }
        // The flow sequence is never closed, so the YAML does not parse, and this must surface as
        // IllegalArgumentException.
        val broken = File(dir, "broken.yaml").apply { writeText("elements: [a, b\n") }
        assertFailsWith<IllegalArgumentException> { TypeMapping.loadOrEmpty(broken) }
    }
}
