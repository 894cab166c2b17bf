/*
 * Extensions that append a trailing slash, or a hash unless # or / already ends the string.
 */
package archi.linked.converter.archimate

internal fun String.ensureTrailingSlash(): String = if (endsWith("/")) this else "$this/"

internal fun String.ensureHashOrSlash(): String =
    if (endsWith("#") || endsWith("/")) this else "$this#"
