package pele.diagrams.er

import pele.js.jsStr
import pele.svg.num

public const val MARKER_LENGTH = 18.0

/** Half-length of a cardinality bar, perpendicular to the line. */
private const val BAR = 5.0

/** How far the foot's tip sits from the connection point, along the line axis. */
private const val FOOT_LENGTH = 10.0

/** The foot half-width at its base. */
private const val FOOT = 6.0

/** The optional-side ring radius. */
private const val RING = 3.5

/**
 * The SVG for a cardinality marker: [type] drawn at (x, y), outward along the unit axis
 * (dx, dy). The ring and the parent diamond are filled with `var(--_bg)` so they cover the line.
 */
public fun erMarker(type: String, x: Double, y: Double, dx: Double, dy: Double): String {
  // Orthonormal basis: along = outward axis, perp = across the line.
  val at: (Double, Double) -> String =
    { along, perp -> "${num(x - dx * along - dy * perp)},${num(y - dy * along + dx * perp)}" }
  // A bar crossing the line at the given distance along the axis, running from -BAR to +BAR across
  // it (10 units wide).
  val perp: (Double) -> String = { along ->
    "M${at(along, -BAR)}L${at(along, BAR)}"
  }
  // Crow's foot: two base corners FOOT either side of the line, joined through a tip FOOT_LENGTH
  // along the axis.
  val foot = "M${at(0.0, -FOOT)}L${at(FOOT_LENGTH, 0.0)}L${at(0.0, FOOT)}"
  val ring: (Double) -> String =
    { along ->
      """<circle class="pele-marker" cx="${num(x - dx * along)}" cy="${num(y - dy * along)}" """ +
        """r="${jsStr(RING)}" fill="var(--_bg)"/>"""
    }
  // An unknown type yields an empty string, so no marker is drawn.
  return when (type) {
    "md_parent" -> {
      // Identifying parent: diamond hull, tip at the endpoint.
      val half = "M${at(0.0, 0.0)}L${at(6.0, 4.0)}L${at(12.0, 0.0)}L${at(6.0, -4.0)}Z"
      """<path class="pele-marker" d="$half" fill="var(--_bg)"/>"""
    }
    "only_one" -> "<path class=\"pele-marker\" d=\"${perp(6.0)}${perp(10.0)}\"/>"
    "zero_or_one" -> "<path class=\"pele-marker\" d=\"${perp(6.0)}\"/>" + ring(13.5)
    "one_or_more" -> "<path class=\"pele-marker\" d=\"$foot${perp(13.5)}\"/>"
    "zero_or_more" -> "<path class=\"pele-marker\" d=\"$foot\"/>" + ring(14.0)
    else -> ""
  }
}
