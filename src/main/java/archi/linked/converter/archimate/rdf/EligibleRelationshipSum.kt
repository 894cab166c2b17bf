package archi.linked.converter.archimate.rdf

/**
 * Adds two counts; used when tallying relationship candidates per type.
 */
internal val eligibleRelationshipSum: (Int, Int) -> Int = Int::plus
