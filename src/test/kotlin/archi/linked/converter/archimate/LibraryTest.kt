/*
 * Drives the converter as a library rather than through the CLI. ExchangeParser reads the exchange
 * XML from the classpath, LinkedArchiEmitter.write serialises it to a byte stream using an
 * explicit ConverterConfig and format, and the bytes are parsed back with Rio so the triples can
 * be checked. The second test swaps in its own folder tree before writing, so that IRI encoding
 * can be tested on one known id.
 */
package archi.linked.converter.archimate

import archi.linked.converter.archimate.exchange.ExchangeFolder
import archi.linked.converter.archimate.exchange.ExchangeParser
import archi.linked.converter.archimate.rdf.ConverterConfig
import archi.linked.converter.archimate.rdf.LinkedArchiEmitter
import archi.linked.converter.core.TypeMapping
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The library call the README shows. */
class LibraryTest {

    private val config = ConverterConfig(
        base = "https://example.org/", modelId = "shop",
        nsCore = "https://meta.linked.archi/core#", nsArchimate = "https://meta.linked.archi/archimate3/onto#",
        nsCoreVis = "https://meta.linked.archi/core-vis#", includeViews = true,
        emitDirectRelationshipTriples = true, strictTypeMapping = false, skipUnmapped = false,
        validateRefs = true, typeMapping = TypeMapping.EMPTY, runTimestamp = OffsetDateTime.now(),
    )

    @Test
    fun `write turns an exchange model into Turtle`() {
        val exchange = javaClass.getResourceAsStream("/model.xml")!!.use { ExchangeParser.parse(it, includeViews = true) }
        val out = ByteArrayOutputStream()
        val stats = LinkedArchiEmitter.write(exchange, config, out, RDFFormat.TURTLE)

        // The fixture model.xml holds three elements and two relationships, and all of them are
        // emitted.
        assertEquals(3, stats.elementsEmitted)
        assertEquals(2, stats.relationshipsEmitted)
        val model = Rio.parse(out.toByteArray().inputStream(), "", RDFFormat.TURTLE)
        val vf = SimpleValueFactory.getInstance()
        assertTrue(model.contains(vf.createIRI("https://example.org/model/shop/element/e-app"), RDF.TYPE,
            vf.createIRI("https://meta.linked.archi/archimate3/onto#ApplicationComponent")))
    }

    @Test
    fun `a folder id is percent-encoded like every other id`() {
        // copy keeps the parsed model but replaces the folder tree with one folder whose id holds
        // a space, a slash and a hash, and which holds e-app.
        val exchange = javaClass.getResourceAsStream("/model.xml")!!.use { ExchangeParser.parse(it, includeViews = true) }
            .copy(folderTree = listOf(ExchangeFolder("my folder/a#b", "Mine", memberRefs = listOf("e-app"))))
        val out = ByteArrayOutputStream()
        LinkedArchiEmitter.write(exchange, config, out, RDFFormat.TURTLE)

        val model = Rio.parse(out.toByteArray().inputStream(), "", RDFFormat.TURTLE)
        val vf = SimpleValueFactory.getInstance()
        // Each unsafe character is escaped: the space becomes %20, the slash %2F and the hash %23.
        assertTrue(model.contains(vf.createIRI("https://example.org/model/shop/element/e-app"), DCTERMS.IS_PART_OF,
            vf.createIRI("https://example.org/model/shop/folder/my%20folder%2Fa%23b")))
    }
}
