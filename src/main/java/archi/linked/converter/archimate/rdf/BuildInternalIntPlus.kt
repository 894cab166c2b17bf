/*
 * Adds two Ints, held as a function value.
 */
package archi.linked.converter.archimate.rdf

internal val buildInternalIntPlus: (Int, Int) -> Int = Int::plus
