/*
 * One artifact that a conversion writes: a file, its format and the profile that picks which part
 * of the emitted graph goes into it. Built from the -o/--output values of the convert command.
 */
package archi.linked.converter.core

import java.io.File

/**
 * @property file where the artifact is written
 * @property format its serialisation
 * @property profile which statements of the emitted graph it holds
 */
data class OutputSpec(val file: File, val format: OutputFormat, val profile: Profile) {

    /**
     * What part of the emitted graph an artifact holds; [RdfIo] applies it.
     */
    enum class Profile(val id: String) {
        /** Everything. */
        FULL("full"),
        /** The diagrams and what is on them, without coordinates, sizes, routes and styling. */
        NO_GEOMETRY("no-geometry"),
        /** Which views exist, without their contents. */
        NO_VIEWS("no-views"),
        /** The architecture alone: the semantic and model graphs, without views. */
        NO_DIAGRAMS("no-diagrams");

        /** Whether the profile leaves anything out. */
        val isFiltering: Boolean get() = this != FULL

        companion object {
            fun byId(token: String): Profile? = entries.firstOrNull { it.id.equals(token, ignoreCase = true) }
        }
    }

    companion object {

        // A suffix token is a bare word: a path part such as "C:\out.ttl" has a dot or a slash.
        private val TOKEN = Regex("[A-Za-z][A-Za-z-]*")

        /**
         * Turns each `path[:FORMAT[:PROFILE]]` value into a spec. The format is the explicit
         * suffix, else [format], else the file's extension, else [default]. An unknown format or
         * profile fails naming the token; conflicts and guesses are told to [warn].
         */
        fun fromOptions(
            outputs: List<String>,
            format: String?,
            default: OutputFormat,
            warn: (String) -> Unit,
        ): List<OutputSpec> {
            val optionFormat = format?.let {
                OutputFormat.byName(it) ?: throw IllegalArgumentException("Unknown --format '$it'")
            }
            val specs = outputs.map { value ->
                val parts = value.split(':')
                val suffix = parts.drop(1).takeLast(2).takeLastWhile { TOKEN.matches(it) }
                val path = parts.dropLast(suffix.size).joinToString(":")
                require(path.isNotEmpty()) { "No file in output '$value'" }
                val file = File(path)
                val explicit = suffix.getOrNull(0)?.let {
                    OutputFormat.byName(it) ?: throw IllegalArgumentException("Unknown output format '$it' in '$value'")
                }
                val profile = suffix.getOrNull(1)?.let {
                    Profile.byId(it) ?: throw IllegalArgumentException("Unknown output profile '$it' in '$value'")
                } ?: Profile.FULL
                val byExtension = OutputFormat.byExtension(file)
                val chosen = explicit ?: optionFormat ?: byExtension ?: default.also {
                    warn("Output $path: no format named and extension '.${file.extension}' unknown; writing ${it.name}")
                }
                if (byExtension != null && byExtension != chosen) {
                    warn("Output $path is written as ${chosen.name}, though its extension says ${byExtension.name}")
                }
                OutputSpec(file, chosen, profile)
            }
            specs.groupBy { it.file.absoluteFile }.filterValues { it.size > 1 }.keys.forEach {
                warn("Output $it is named more than once; the last one written wins")
            }
            return specs
        }
    }
}
