/*
 * The convert options with which a run describes itself in the provenance graph.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance
import picocli.CommandLine
import java.io.File
import java.time.OffsetDateTime

/**
 * A picocli mixin: without --provenance or --source-commit a run writes only
 * prov:generatedAtTime.
 */
class ProvenanceOptions {

    @CommandLine.Option(names = ["--provenance"],
        description = ["Describe the run in the provenance graph: tool, version, start time and source."])
    var provenance: Boolean = false

    @CommandLine.Option(names = ["--source-commit"],
        description = ["Commit the input is at (implies --provenance); default: HEAD of the input's Git repository."])
    var sourceCommit: String? = null

    /**
     * The run for [input] converted by [toolName], or null when no provenance was asked for.
     */
    fun resolve(input: File, toolName: String): ConversionProvenance.Run? {
        if (!provenance && sourceCommit == null) return null
        return ConversionProvenance.Run(
            toolName = toolName,
            toolVersion = ManifestVersionProvider().version.first(),
            startedAt = OffsetDateTime.now(),
            commit = sourceCommit ?: GitProvenance.locate(input, null)?.commit,
        )
    }
}
