/*
 * Answers --version with the Implementation-Version of the jar this class was loaded from.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/**
 * picocli version provider reading the jar manifest; "unknown" when run from classes.
 */
class ManifestVersionProvider : CommandLine.IVersionProvider {

    override fun getVersion(): Array<String> =
        arrayOf(ManifestVersionProvider::class.java.`package`?.implementationVersion ?: "unknown")
}
