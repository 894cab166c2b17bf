/*
 * Finds where a source file stands in Git, through the git command line.
 */
package archi.linked.converter.core

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Locates a file in its Git repository.
 */
object GitProvenance {

    /**
     * The file's repository (its origin remote, else the repository folder's name), its path in
     * the repository and [commit], else the repository's HEAD. Null when the file is in no
     * repository or git is absent.
     */
    fun locate(file: File, commit: String?): ConversionProvenance.SourceRef? {
        val dir = file.absoluteFile.parentFile ?: return null
        val top = git(dir, "rev-parse", "--show-toplevel")?.let(::File) ?: return null
        val path = file.canonicalFile.relativeTo(top.canonicalFile).invariantSeparatorsPath
        return ConversionProvenance.SourceRef(
            modelId = null,
            repository = git(dir, "remote", "get-url", "origin") ?: top.name,
            path = path,
            commit = commit ?: git(dir, "rev-parse", "HEAD"),
        )
    }

    // The trimmed output of a successful git command, else null.
    private fun git(dir: File, vararg args: String): String? = try {
        val process = ProcessBuilder(listOf("git", "-C", dir.path) + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().readText().trim()
        if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0 && output.isNotEmpty()) output else null
    } catch (e: IOException) {
        null
    }
}
