/*
 * Checks how DeclaredIdentity.modelId chooses a model id: an explicit id comes first, then a slug
 * from the file name, and it fails when an id is required but none is given.
 */
package archi.linked.converter.core

import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DeclaredIdentityTest {

    @Test
    fun `an explicit id wins, else the file name gives a safe slug`() {
        assertEquals("core", DeclaredIdentity.modelId("core", File("x/My Model.xml"), requireId = true, strict = false))
        // "My Model.v2.xml" loses its .xml extension, and the space turns into a hyphen while the
        // inner dot stays, which gives My-Model.v2.
        assertEquals("My-Model.v2", DeclaredIdentity.modelId(null, File("x/My Model.v2.xml"), requireId = false, strict = false))
    }

    @Test
    fun `require-id without an id fails`() {
        assertFailsWith<IllegalArgumentException> {
            DeclaredIdentity.modelId(null, File("m.xml"), requireId = true, strict = false)
        }
    }
}
