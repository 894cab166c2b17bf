/*
 * Places the two ends of a connector on rectangular boxes. route calls lineEnds, which aims each
 * end at the nearest bendpoint or, without bendpoints, aims both ends at the overlapReference of
 * non-overlapping boxes. endOnBounds then maps each aim point onto the box edges. Ends that stay
 * null are dropped from the route unless the caller supplies them.
 */
package archi.linked.converter.archimate.rdf

/**
 * Where a connector's two ends should sit on their shapes, worked out from the boxes alone.
 */
object LineEnds {

    /**
     * Integer rectangle given by its top-left corner; right and bottom are recomputed on each read
     * as x + w and y + h.
     */
    data class Box(val x: Int, val y: Int, val w: Int, val h: Int) {
        val right get() = x + w
        val bottom get() = y + h
    }

    data class Point(val x: Double, val y: Double) {
        constructor(x: Int, y: Int) : this(x.toDouble(), y.toDouble())
    }

    data class Ends(val start: Point?, val end: Point?)

    /**
     * The middle of the span between the two boxes on each axis, using integer division.
     */
    fun overlapReference(a: Box, b: Box): Point = Point(
            (maxOf(a.x, b.x) + minOf(a.right, b.right)) / 2,
            (maxOf(a.y, b.y) + minOf(a.bottom, b.bottom)) / 2)

    /**
     * The comparisons are strict, so boxes that only touch, such as a.right of 10 and b.x of 10,
     * do not count as overlapping.
     */
    fun overlapsBoth(a: Box, b: Box): Boolean =
            a.x < b.right && b.x < a.right && a.y < b.bottom && b.y < a.bottom

    /**
     * The point on the bounds of [box] that faces [reference].
     */
    fun endOnBounds(box: Box, reference: Point): Point {
        /** -1 left/above, 1 right/below. */
        fun side(place: Int, low: Int, high: Int): Double =
                if (place < 0) low.toDouble() else high.toDouble()

        // On each axis, a reference before the low edge is -1, from the low edge up to but not
        // including right or bottom is 0, and anything else is 1.
        val column = if (reference.x < box.x) -1 else if (reference.x < box.right) 0 else 1
        val row = if (reference.y < box.y) -1 else if (reference.y < box.bottom) 0 else 1
        return when {
            column == 0 && row != 0 -> Point(reference.x, side(row, box.y, box.bottom))
            row == 0 && column != 0 -> Point(side(column, box.x, box.right), reference.y)
            // A reference outside the box on both axes gets the nearest corner.
            column != 0 && row != 0 -> Point(side(column, box.x, box.right),
                    side(row, box.y, box.bottom))
            else -> {
                // With the reference inside the box, each axis moves to the edge on the
                // reference's side of the centre. For example, box 0,0,10,10 and reference (3,5)
                // give (0,5).
                val centreX = box.x + box.w / 2.0
                val centreY = box.y + box.h / 2.0
                // A reference on the centre, or NaN, stays on the centre for that axis.
                Point(
                    when { reference.x < centreX -> box.x.toDouble();
                           reference.x > centreX -> box.right.toDouble();
                           else -> centreX },
                    when { reference.y < centreY -> box.y.toDouble();
                           reference.y > centreY -> box.bottom.toDouble();
                           else -> centreY })
            }
        }
    }

    /**
     * With bendpoints, each end faces its nearest bendpoint; without, both ends face the
     * [overlapReference] of the two boxes. A missing box, or boxes that overlap, give null ends.
     */
    fun lineEnds(
            source: Box?, target: Box?, bends: List<Point>): Ends {
        if (bends.isNotEmpty()) {
            return Ends(
                    source?.let { endOnBounds(it, bends.first()) },
                    target?.let { endOnBounds(it, bends.last()) })
        }
        if (source == null || target == null) return Ends(null, null)
        // Boxes that only touch pass this check, and their reference then lies on the shared edge.
        if (overlapsBoth(source, target)) return Ends(null, null)
        val reference = overlapReference(source, target)
        return Ends(endOnBounds(source, reference), endOnBounds(target, reference))
    }

    /**
     * The full route: start, bendpoints, end. Ends in [given] take precedence over the worked ones.
     */
    fun route(
            source: Box?, target: Box?, bends: List<Point>, given: Ends = Ends(null, null)): List<Point> {
        val worked = lineEnds(source, target, bends)
        // A given end replaces the worked one, and ends that are still null are left out, so the
        // list may hold only the bendpoints.
        return listOfNotNull(given.start ?: worked.start) + bends + listOfNotNull(given.end ?: worked.end)
    }
}
