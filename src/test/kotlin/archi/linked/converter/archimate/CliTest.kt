/*
 * Runs the converter the way a user does, by passing argument arrays to CliRunner.run with a new
 * App, while stdout and stderr are captured into buffers. Each test then checks the exit code and
 * the printed lines, and parses the written RDF files back with Rio to assert on their triples and
 * named graphs. Every file is written under a fresh JUnit temp directory. The convert helper adds
 * the fixed base and model id, so resource IRIs in each test share the shop prefix held in ns.
 */
package archi.linked.converter.archimate

import archi.linked.converter.core.cli.CliRunner
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The jobs as a user runs them: through CliRunner and App. */
class CliTest {

    /**
     * JUnit injects a new temporary directory before each test, so output files never collide
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    private val vf = SimpleValueFactory.getInstance()
    private val ns = "https://example.org/model/shop/"
    /**
     * Resolved again on each access; the !! fails the test at once if model.xml is not on the test
     * classpath.
     */
    private val model: File get() = File(javaClass.getResource("/model.xml")!!.toURI())

    /** Runs the CLI; returns the exit code and what it printed on stdout and stderr. */
    private fun run(vararg args: String): Triple<Int, String, String> {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // The original streams are saved first and restored in finally, so a throwing run cannot
        // leave later tests printing into a dead buffer.
        val (oldOut, oldErr) = System.out to System.err
        // Autoflush is on so the buffers already hold everything printed when they are read after
        // the run.
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            return Triple(CliRunner.run(App(), arrayOf(*args)), out.toString(), err.toString())
        } finally {
            System.setOut(oldOut)
            System.setErr(oldErr)
        }
    }

    /**
     * Extra arguments go after the fixed ones, and only the exit code is returned; input defaults
     * to the classpath model.
     */
    private fun convert(vararg extra: String, input: File = model): Int = run(
        "convert", "-i", input.path, "--base", "https://example.org", "--model-id", "shop", *extra
    ).first

    /**
     * The parser is chosen by file extension, for example .trig or .ttl; get() throws if the
     * extension is unknown to Rio.
     */
    private fun read(file: File): Model =
        file.inputStream().use { Rio.parse(it, "", Rio.getParserFormatForFileName(file.name).get()) }

    @Test
    fun `convert writes each output in its format and profile`() {
        val trig = File(dir, "out/m.trig")
        val ttl = File(dir, "m.ttl")
        // The second output uses the path:FORMAT:profile form, which asks for Turtle with the
        // no-geometry profile; the first uses only the path.
        val (code, _, err) = run("convert", "-i", model.path, "--base", "https://example.org", "--model-id", "shop",
            "-o", trig.path, "-o", "${ttl.path}:TURTLE:no-geometry")
        assertEquals(0, code, err)
        // One "Converted OK" line is expected per -o output, which makes two here.
        assertEquals(2, err.lines().count { it.startsWith("Converted OK") })

        val full = read(trig)
        val actor = vf.createIRI(ns, "element/e-actor")
        assertTrue(full.contains(actor, SKOS.PREF_LABEL, vf.createLiteral("Customer", "en")))
        val serves = vf.createIRI(ns, "relationship/r-serves")
        val core = "https://meta.linked.archi/core#"
        assertTrue(full.contains(serves, vf.createIRI(core, "source"), vf.createIRI(ns, "element/e-svc")))
        assertTrue(full.contains(serves, vf.createIRI(core, "target"), actor))
        // The full TriG output is expected to hold exactly four named graphs.
        assertEquals(4, full.contexts().size)

        val vis = "https://meta.linked.archi/core-vis#"
        val plain = read(ttl)
        // The no-geometry profile drops bounds and style but keeps the archElement link from
        // diagram nodes to the element.
        assertTrue(full.contains(null, vf.createIRI(vis, "bounds-x"), null))
        assertFalse(plain.contains(null, vf.createIRI(vis, "bounds-x"), null))
        assertFalse(plain.contains(null, vf.createIRI(vis, "style"), null))
        assertTrue(plain.contains(null, vf.createIRI(vis, "archElement"), actor))
    }

    @Test
    fun `a missing input is one error line and a failure`() {
        val (code, _, err) = run("convert", "-i", File(dir, "none.xml").path, "--base", "https://x/", "-o", "x.trig")
        assertNotEquals(0, code)
        // The whole of stderr must be this one line, with the input given as an absolute path.
        assertEquals(listOf("Error: Input file does not exist: ${File(dir, "none.xml").absolutePath}"),
            err.lines().filter { it.isNotBlank() })
    }

    @Test
    fun `validate passes converted output and reports a missing label`() {
        val ttl = File(dir, "m.ttl")
        assertEquals(0, convert("-o", ttl.path))
        assertEquals(0, run("validate", ttl.path).first)

        val broken = File(dir, "broken.ttl")
        // Dropping every line that holds the "Customer" literal removes the actor's label, which
        // the labels shapes then flag.
        broken.writeText(ttl.readLines().filterNot { "\"Customer\"" in it }.joinToString("\n"))
        val (code, out, _) = run("validate", broken.path, "--shapes", "labels")
        // A validation failure exits with 1 and lists each result on stdout, which names the focus
        // node and the path.
        assertEquals(1, code)
        assertTrue(out.lines().any { "${ns}element/e-actor" in it && "prefLabel" in it }, out)
        assertNotEquals(0, run("validate", broken.path, "--shapes", "nonsense").first)
    }

    @Test
    fun `provenance is written only when asked for`() {
        val plain = File(dir, "plain.trig")
        val described = File(dir, "described.trig")
        assertEquals(0, convert("-o", plain.path))
        // Outside a Git repository the source is named by the model id.
        val outside = model.copyTo(File(dir, "model.xml"))
        assertEquals(0, convert("-o", described.path, "--provenance", input = outside))
        val modelIri = vf.createIRI(ns.dropLast(1))
        assertTrue(read(plain).contains(modelIri, PROV.GENERATED_AT_TIME, null))
        assertFalse(read(plain).contains(modelIri, PROV.WAS_GENERATED_BY, null))
        val prov = read(described)
        // single() also asserts that exactly one activity is linked.
        val activity = prov.filter(modelIri, PROV.WAS_GENERATED_BY, null).objects().single()
        assertTrue(prov.contains(activity as Resource, PROV.USED, null))
        assertTrue(prov.contains(null, DCTERMS.IDENTIFIER, vf.createLiteral("shop")))

        // Inside one, by its path there and the commit.
        val repo = File(dir, "repo").apply { mkdirs() }
        // Runs git against the repo folder, waits for it to finish, and returns its trimmed
        // stdout.
        fun git(vararg args: String) = ProcessBuilder(listOf("git", "-C", repo.path) + args).start()
            .apply { waitFor() }.inputStream.bufferedReader().readText().trim()
        model.copyTo(File(repo, "model.xml"))
        git("init", "-q")
        git("add", ".")
        // The identity is passed with -c so the commit succeeds without any global Git
        // configuration.
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "m")
        val located = File(dir, "located.trig")
        assertEquals(0, convert("-o", located.path, "--provenance", input = File(repo, "model.xml")))
        val source = read(located)
        // The location is relative to the repository root, so it is just "model.xml".
        assertTrue(source.contains(null, PROV.AT_LOCATION, vf.createLiteral("model.xml")))
        // The recorded version must equal the hash of the commit that was just made.
        assertTrue(source.contains(null, DCTERMS.HAS_VERSION, vf.createLiteral(git("rev-parse", "HEAD"))))
    }

    @Test
    fun `help lists the commands and version answers`() {
        val (code, out, _) = run("--help")
        assertEquals(0, code)
        assertTrue("convert" in out && "validate" in out)
        val (vCode, vOut, _) = run("--version")
        assertEquals(0, vCode)
        assertTrue(vOut.isNotBlank())
    }
}
