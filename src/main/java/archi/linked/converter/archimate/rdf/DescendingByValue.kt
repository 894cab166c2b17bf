/*
 * Ranks map entries by their Int value, largest first; keys are ignored and ties compare equal.
 */
package archi.linked.converter.archimate.rdf

/**
 * Orders map entries by their count, highest first.
 */
internal class DescendingByValue : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>) = compareValues(b.value, a.value)
}
