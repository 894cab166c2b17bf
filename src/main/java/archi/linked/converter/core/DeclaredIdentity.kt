/*
 * Chooses the model id, the slug that names the model in every IRI the converter mints.
 */
package archi.linked.converter.core

import java.io.File

/**
 * The model id is declared with --model-id, or else derived from the input file name.
 */
object DeclaredIdentity {

    private val UNSAFE = Regex("[^A-Za-z0-9._~-]+")

    /**
     * Returns [explicit] when given. Otherwise, unless [requireId] is set, the base name of
     * [file] without its extension, with each run of characters that are not safe in an IRI
     * path segment replaced by '-'. With [strict], an explicit id must already be such a safe
     * segment.
     */
    fun modelId(explicit: String?, file: File, requireId: Boolean, strict: Boolean): String {
        explicit?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            require(!strict || !UNSAFE.containsMatchIn(id)) {
                "Model id '$id' is not a safe IRI path segment (use letters, digits, '.', '_', '~', '-')"
            }
            return id
        }
        require(!requireId) {
            "No model id given: pass --model-id, or drop --require-id to derive it from ${file.name}"
        }
        val derived = file.name.substringBeforeLast('.').replace(UNSAFE, "-").trim('-')
        require(derived.isNotEmpty()) { "Cannot derive a model id from ${file.name}: pass --model-id" }
        return derived
    }
}
