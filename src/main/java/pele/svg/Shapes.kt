/*
 * Builds SVG outlines for diagram nodes by name and answers layout questions about them. Each
 * SHAPES entry pairs a name with a ShapeDef that holds a size function, a draw function and, for
 * some shapes, an edge inset and a flat-side span. The size function turns a label's width and
 * height into a box and a label offset. The draw function turns that box, a body attribute string
 * and a line attribute string into markup centred on the origin. BY_NAME indexes the entries:
 * shapeSize and drawShape fall back to the plain rectangle for unknown names, while shapeInset,
 * shapeSpan, shapeHasLabel and shapeFilled treat unknown names as having no inset, no span, a
 * label and a fill. endSide and insetRoute work on routes stored as flat x,y lists and pull an
 * endpoint from a node's laid-out box onto its drawn outline.
 */
package pele.svg

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import pele.js.jsReplace
import pele.layout.CNode

/** Horizontal padding the label gets around its measured text. */
const val PAD_X = 18.0
/** Vertical padding the label gets around its measured text. */
const val PAD_Y = 12.0

/** Corner radius of a rounded box, kept off each end of its flat sides. */
private const val CORNER = 12.0

/** The attributes with square corners rounded, as [rounded] does. */
private fun String.rounded(): String = rounded(this)

// Insets and spans shared by several shapes.

private val flat: (Double, Double, Boolean) -> Double = { w, h, sideways ->
    (if (sideways) h else w) - 2 * CORNER
}
/**
 * Sides 1 and 3 are the left and right ones, so t runs vertically against the half-height with the
 * half-width as depth. For an ellipse 100 wide and 60 high, a top endpoint 30 off centre gives 30
 * × (1 − √(1 − 0.6²)) = 6.
 */
private val roundInset: (Double, Double, Int, Double) -> Double = { w, h, side, t ->
    if (side.odd()) bulge(t, h / 2, w / 2) else bulge(t, w / 2, h / 2)
}
/**
 * Keeps the middle 60 % of the axis as the span, since a round outline has no straight run.
 */
private val roundSpan: (Double, Double, Boolean) -> Double = { w, h, sideways ->
    (if (sideways) h else w) * 0.6
}
/**
 * Uses the same ry formula as the cylinder drawers, so the inset on top and bottom follows the cap
 * ellipse, and the straight walls on the left and right stand off by 0.
 */
private val capInset: (Double, Double, Int, Double) -> Double = { w, _, side, t ->
    if (side.odd()) 0.0 else bulge(t, w / 2, min(12.0, max(6.0, w / 14)))
}
/**
 * The slanted side runs from 0 to h/4 off the box, so its middle sits h/8 in; t is ignored.
 */
private val leanInset: (Double, Double, Int, Double) -> Double = { _, h, side, _ ->
    if (side.odd()) h / 8 else 0.0
}

/** A rectangle grown by the node padding — the common case. */
private val box: (Double, Double) -> ShapeSize = { tw, th ->
    ShapeSize(max(tw + 2 * PAD_X, 48.0), th + 2 * PAD_Y, 0.0)
}

/** Every shape by name, with its sizing, drawing, edge inset and flat-side span. */
private val SHAPES: List<Pair<String, ShapeDef>> = listOf(
    "rect" to ShapeDef(box, { w, h, a, _ -> rect(w, h, a.rounded()) }, span = flat),
    "rounded" to ShapeDef(box, { w, h, a, _ ->
        rect(w, h, a, " rx=\"${num(min(CORNER, h / 2))}\"")
    }, span = flat),
    // A pill: the corner radius is the half-height, so only the round ends stand off an edge.
    "stadium" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // The two round ends add half the height less 8, so a label 80 × 16 gives h = 40 and w =
        // 80 + 20 + 36 − 8 = 128.
        ShapeSize(tw + h * 0.5 + 2 * PAD_X - 8, h, 0.0)
    }, { w, h, a, _ -> rect(w, h, a, " rx=\"${num(h / 2)}\"") },
        inset = { _, h, side, t -> if (side.odd()) bulge(t, h / 2, h / 2) else 0.0 },
        span = { w, h, sideways -> if (sideways) h * 0.6 else w - h }),

    "fr-rect" to ShapeDef(padded(16.0, 0.0, 0.0), { w, h, a, l ->
        val d = w / 2 - 8
        // The two rules sit 8 in from each side, which the extra 16 of width from padded leaves
        // room for.
        rect(w, h, a.rounded()) +
            "<path d=\"M${num(-d)},${num(-h / 2)}V${num(h / 2)}M${num(d)},${num(-h / 2)}V${num(h / 2)}\" fill=\"none\"$l/>"
    }, span = flat),

    "cyl" to ShapeDef({ tw, th ->
        val w = max(tw + 2 * PAD_X, 56.0)
        // The cap depth is held between 6 and 12; a label 100 wide gives w = 136 and ry = 136 / 14
        // ≈ 9.71.
        val ry = min(12.0, max(6.0, w / 14))
        // The height gains both caps, and the label moves down ry/2 to sit in the body below the
        // visible top rim.
        ShapeSize(w, th + 2 * PAD_Y + 2 * ry, ry / 2)
    }, { w, h, a, l ->
        val rx = w / 2
        // The depth is worked out again from w by the same formula, so the drawn caps match the
        // size chosen above.
        val ry = min(12.0, max(6.0, w / 14))
        // Centre lines of the top and bottom cap ellipses, each ry in from the box edge so the
        // arcs reach it.
        val top = -h / 2 + ry
        val bot = h / 2 - ry
        "<path d=\"M${num(-rx)},${num(top)}A${num(rx)},${num(ry)} 0 0 1 ${num(rx)},${num(top)}" +
            "V${num(bot)}A${num(rx)},${num(ry)} 0 0 1 ${num(-rx)},${num(bot)}Z\"$a/>" +
            "<path d=\"M${num(-rx)},${num(top)}A${num(rx)},${num(ry)} 0 0 0 ${num(rx)},${num(top)}\"" +
            " fill=\"none\"$l/>"
    }, inset = capInset, span = { w, h, sideways ->
        if (sideways) h - 2 * PAD_Y - 12 else w * 0.6
    }),

    "circle" to ShapeDef({ tw, th ->
        val d = max(sqrt(tw * tw + th * th) + 2 * 8, 2 * 22.0)
        // The label's diagonal plus 8 on each side must fit inside, with a floor of 44; a label 60
        // × 80 gives 116.
        ShapeSize(d, d, 0.0)
    }, { w, _, a, _ -> "<circle r=\"${num(w / 2)}\"$a/>" }, inset = roundInset, span = roundSpan),
    "dbl-circ" to ShapeDef({ tw, th ->
        val d = max(sqrt(tw * tw + th * th) + 2 * 13, 2 * 27.0)
        // A 13 margin and a floor of 54 leave room for the inner ring drawn 5 inside the outer
        // one.
        ShapeSize(d, d, 0.0)
    }, { w, _, a, l ->
        "<circle r=\"${num(w / 2)}\"$a/><circle r=\"${num(w / 2 - 5)}\" fill=\"none\"$l/>"
    }, inset = roundInset, span = roundSpan),

    "ellipse" to ShapeDef({ tw, th ->
        ShapeSize(tw * 1.3 + 2 * PAD_X, th * 1.2 + 2 * PAD_Y, 0.0)
    }, { w, h, a, _ -> "<ellipse rx=\"${num(w / 2)}\" ry=\"${num(h / 2)}\"$a/>" },
        inset = roundInset, span = roundSpan),

    "diam" to ShapeDef({ tw, th ->
        val w = tw + 16
        // The diamond must hold the label box where its slanted sides cross it, so both axes grow
        // by 1.6 of the other.
        val h = th + 8
        // A label 64 × 16 gives w = 80, h = 24 and a diamond 118.4 × 74.
        ShapeSize(w + 1.6 * h, w / 1.6 + h, 0.0)
    }, { w, h, a, _ -> poly(0.0, -h / 2, w / 2, 0.0, 0.0, h / 2, -w / 2, 0.0, a = a) },
        inset = { w, h, side, t ->
            if (side.odd()) abs(t) * w / h else abs(t) * h / w
        }, span = { w, h, sideways -> (if (sideways) h else w) * 0.6 }),

    "hex" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // Half the height leaves room for a point of h/4 at each end.
        val w = tw + 2 * PAD_X + h / 2
        // The odd-side inset |t|/2 follows from this: the side runs in by h/4 over a half-height
        // of h/2.
        ShapeSize(w, h, 0.0)
    }, { w, h, a, _ ->
        val m = h / 4
        // Each end point sits m = h/4 beyond the top and bottom corners.
        poly(
            -w / 2 + m, -h / 2, w / 2 - m, -h / 2, w / 2, 0.0,
            w / 2 - m, h / 2, -w / 2 + m, h / 2, -w / 2, 0.0,
            a = a,
        )
    }, inset = { _, _, side, t -> if (side.odd()) abs(t) / 2 else 0.0 },
        span = { w, h, sideways -> if (sideways) h * 0.5 else w - h / 2 - 12.0 }),

    "odd" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // The extra h/4 is the depth of the notch cut into the left side.
        ShapeSize(tw + 2 * PAD_X + h / 4, h, 0.0)
    }, { w, h, a, _ ->
        val notch = h / 4
        // The fifth point pulls the left side in to a point at mid-height, which is the h/4 that
        // side 3 insets by.
        poly(
            -w / 2, -h / 2, w / 2, -h / 2, w / 2, h / 2,
            -w / 2, h / 2, -w / 2 + notch, 0.0, a = a,
        )
    }, inset = { _, h, side, _ -> if (side == 3) h / 4 else 0.0 },
        span = flatAcross { 0.0 }),

    // Quadrilaterals with a side drawn in by a quarter of the height.

    "lean-r" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // Half the height leaves room for a quarter-height slant at each end.
        ShapeSize(tw + 2 * PAD_X + h / 2, h, 0.0)
    }, { w, h, a, _ ->
        val s = h / 4
        // The top moves right by s and the bottom ends s short on the right, giving a
        // parallelogram leaning right.
        poly(
            -w / 2 + s, -h / 2, w / 2, -h / 2,
            w / 2 - s, h / 2, -w / 2, h / 2, a = a,
        )
    }, inset = leanInset, span = flatAcross { it / 4 }),
    "lean-l" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        ShapeSize(tw + 2 * PAD_X + h / 2, h, 0.0)
    }, { w, h, a, _ ->
        val s = h / 4
        // The top ends s short on the right and the bottom starts s in on the left, leaning the
        // other way.
        poly(
            -w / 2, -h / 2, w / 2 - s, -h / 2,
            w / 2, h / 2, -w / 2 + s, h / 2, a = a,
        )
    }, inset = leanInset, span = flatAcross { it / 4 }),
    "trap-b" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        ShapeSize(tw + 2 * PAD_X + h / 2, h, 0.0)
    }, { w, h, a, _ ->
        val s = h / 4
        // Both top corners move in by s, so the top is the short side.
        poly(
            -w / 2 + s, -h / 2, w / 2 - s, -h / 2,
            w / 2, h / 2, -w / 2, h / 2, a = a,
        )
    }, inset = leanInset, span = flatAcross { it / 4 }),
    "trap-t" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        ShapeSize(tw + 2 * PAD_X + h / 2, h, 0.0)
    }, { w, h, a, _ ->
        val s = h / 4
        // Both bottom corners move in by s, so the bottom is the short side.
        poly(
            -w / 2, -h / 2, w / 2, -h / 2,
            w / 2 - s, h / 2, -w / 2 + s, h / 2, a = a,
        )
    }, inset = leanInset, span = flatAcross { it / 4 }),

    "text" to ShapeDef({ tw, th -> ShapeSize(tw + 8, th + 8, 0.0) }, { w, h, _, _ ->
        rect(w, h, " fill=\"none\" stroke=\"none\"")
    }, span = flat, bare = true),

    // Fixed-size symbols without a label.

    "sm-circ" to ShapeDef(fixed(14.0, 14.0), { w, _, a, _ -> "<circle r=\"${num(w / 2)}\"$a/>" },
        inset = roundInset, span = roundSpan, noLabel = true),
    "f-circ" to ShapeDef(fixed(14.0, 14.0), { w, _, _, l ->
        "<circle r=\"${num(w / 2)}\" fill=\"var(--_l)\"$l/>"
    }, inset = roundInset, span = roundSpan, noLabel = true),
    "fr-circ" to ShapeDef(fixed(18.0, 18.0), { w, _, a, l ->
        "<circle r=\"${num(w / 2)}\"$a/><circle r=\"${num(w / 2 - 4)}\" fill=\"var(--_l)\"$l/>"
    }, inset = roundInset, span = roundSpan, noLabel = true),
    "fork" to ShapeDef(fixed(72.0, 8.0), { w, h, _, l ->
        rect(w, h, " fill=\"var(--_l)\"$l", " rx=\"2\"")
    }, span = { w, h, sideways -> (if (sideways) h else w) - 8 }, noLabel = true),

    "notch-rect" to ShapeDef(box, { w, h, a, _ ->
        val c = 10.0
        // Clips only the top-left corner, cutting back c along both edges that meet there.
        poly(
            -w / 2 + c, -h / 2, w / 2, -h / 2, w / 2, h / 2,
            -w / 2, h / 2, -w / 2, -h / 2 + c, a = a,
        )
    }, span = flat),

    "lin-rect" to ShapeDef(padded(8.0, 0.0, 0.0), { w, h, a, l ->
        "${rect(w, h, a.rounded())}<path d=\"M${num(-w / 2 + 8)},${num(-h / 2)}V${num(h / 2)}\"" +
            " fill=\"none\"$l/>"
    }, span = flat),

    "div-rect" to ShapeDef(padded(0.0, 8.0, 4.0), { w, h, a, l ->
        rect(w, h, a.rounded()) +
            "<path d=\"M${num(-w / 2)},${num(-h / 2 + 8)}H${num(w / 2)}\" fill=\"none\"$l/>"
    }, span = flat),

    "win-pane" to ShapeDef(padded(8.0, 8.0, 4.0), { w, h, a, l ->
        rect(w, h, a.rounded()) +
            "<path d=\"M${num(-w / 2 + 8)},${num(-h / 2)}V${num(h / 2)}" +
            "M${num(-w / 2)},${num(-h / 2 + 8)}H${num(w / 2)}\" fill=\"none\"$l/>"
    }, span = flat),

    "tri" to ShapeDef({ tw, th -> triSize(tw, th, flip = false) }, { w, h, a, _ ->
        poly(0.0, -h / 2, w / 2, h / 2, -w / 2, h / 2, a = a)
    }, inset = { w, _, side, _ -> if (side.odd()) w / 4 else 0.0 }),
    "flip-tri" to ShapeDef({ tw, th -> triSize(tw, th, flip = true) }, { w, h, a, _ ->
        poly(-w / 2, -h / 2, w / 2, -h / 2, 0.0, h / 2, a = a)
    }, inset = { w, _, side, _ -> if (side.odd()) w / 4 else 0.0 }),

    "sl-rect" to ShapeDef(padded(0.0, 10.0, 5.0), { w, h, a, _ ->
        poly(
            -w / 2, -h / 2 + 10, w / 2, -h / 2, w / 2, h / 2,
            -w / 2, h / 2, a = a,
        )
    }, inset = { _, _, side, _ -> if (side == 0) 5.0 else 0.0 }),

    "notch-pent" to ShapeDef(padded(0.0, 0.0, 0.0), { w, h, a, _ ->
        val c = 10.0
        // Clips both top corners by c, giving five sides with a flat base.
        poly(
            -w / 2 + c, -h / 2, w / 2 - c, -h / 2, w / 2, -h / 2 + c,
            w / 2, h / 2, -w / 2, h / 2, -w / 2, -h / 2 + c, a = a,
        )
    }, span = flat),

    "hourglass" to ShapeDef(fixed(32.0, 40.0), { w, h, a, _ ->
        poly(-w / 2, -h / 2, w / 2, -h / 2, -w / 2, h / 2, w / 2, h / 2, a = a)
    }, inset = { w, _, side, _ -> if (side.odd()) w / 2 else 0.0 }, noLabel = true),

    "delay" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // The right end is a half-circle of radius h/2; the width gains only h/4.
        ShapeSize(tw + 2 * PAD_X + h / 4, h, 0.0)
    }, { w, h, a, _ ->
        val r = h / 2
        "<path d=\"M${num(-w / 2)},${num(-r)}H${num(w / 2 - r)}" +
            "A${num(r)},${num(r)} 0 0 1 ${num(w / 2 - r)},${num(r)}H${num(-w / 2)}Z\"$a/>"
    }),

    "h-cyl" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // The cap width is a quarter of the height but no more than 12, and both caps are added to
        // the width.
        val rx = min(12.0, h / 4)
        ShapeSize(tw + 2 * PAD_X + 2 * rx, h, 0.0)
    }, { w, h, a, l ->
        val ry = h / 2
        // The same formula as the size function, so the caps fit the box it gave.
        val rx = min(12.0, h / 4)
        // lx and rr are the centres of the left and right cap ellipses, rx in from each edge.
        val lx = -w / 2 + rx
        // The body arcs bow outward to the box edge; the extra arc from rr bows inward and draws
        // the near face of the right end.
        val rr = w / 2 - rx
        "<path d=\"M${num(lx)},${num(-ry)}H${num(rr)}A${num(rx)},${num(ry)} 0 0 1 ${num(rr)},${num(ry)}" +
            "H${num(lx)}A${num(rx)},${num(ry)} 0 0 1 ${num(lx)},${num(-ry)}Z\"$a/>" +
            "<path d=\"M${num(rr)},${num(-ry)}A${num(rx)},${num(ry)} 0 0 0 ${num(rr)},${num(ry)}\"" +
            " fill=\"none\"$l/>"
    }),

    "cross-circ" to ShapeDef(fixed(44.0, 44.0), { w, _, a, l ->
        val r = w / 2
        // Scaling the radius by √0.5 puts the diagonals' ends on the circle at 45°, since e² + e²
        // = r².
        val e = r * sqrt(0.5)
        "<circle r=\"${num(r)}\"$a/><path d=\"M${num(-e)},${num(-e)}L${num(e)},${num(e)}" +
            "M${num(e)},${num(-e)}L${num(-e)},${num(e)}\" fill=\"none\"$l/>"
    }, inset = roundInset, span = roundSpan, noLabel = true),

    "st-rect" to ShapeDef(padded(8.0, 8.0, 4.0), { w, h, a, _ ->
        // Three offset copies, the last one drawn at the bottom left.
        val bw = w - 8
        // Each copy is 8 smaller than the box, so offsets of 0 to 8 keep all three within it.
        val bh = h - 8
        buildString {
            for (i in 0 until 3) {
                // x steps left by 4 and y steps down by 4 per copy, so i = 2 lands at the bottom
                // left and is drawn last, on top.
                val x = -w / 2 + (2 - i) * 4
                val y = -h / 2 + i * 4
                append(
                    "<rect x=\"${num(x)}\" y=\"${num(y)}\" width=\"${num(bw)}\" height=\"${num(bh)}\"" +
                        "${a.rounded()}/>"
                )
            }
        }
    }, span = { w, h, sideways -> (if (sideways) h else w) - 2 * CORNER - 8 }),

    "doc" to ShapeDef(padded(0.0, 10.0, -5.0), { w, h, a, _ -> wave(w, h, a) },
        inset = { _, _, side, _ -> if (side == 2) 10.0 else 0.0 }),

    "flag" to ShapeDef(padded(0.0, 16.0, 0.0), { w, h, a, _ ->
        val x = w / 2
        // The waves crest 8 above the top and dip 8 below the base around y, which is why the even
        // sides inset by 8.
        val y = h / 2 - 8
        // Each wave is two quadratic segments of 2q, so two reach the full width w.
        val q = w / 4
        "<path d=\"M${num(-x)},${num(-y)}q${num(q)},-10 ${num(2 * q)},0t${num(2 * q)},0V${num(y)}" +
            "q${num(-q)},10 ${num(-2 * q)},0t${num(-2 * q)},0Z\"$a/>"
    }, inset = { _, _, side, _ -> if (side.odd()) 0.0 else 8.0 }),

    "datastore" to ShapeDef(box, { w, h, a, l ->
        rect(w, h, a.jsReplace("stroke=\"var(--_b)\"", "stroke=\"none\"")) +
            "<path d=\"M${num(-w / 2)},${num(-h / 2)}H${num(w / 2)}" +
            "M${num(-w / 2)},${num(h / 2)}H${num(w / 2)}\" fill=\"none\"$l/>"
    }, span = flat),

    "folder" to ShapeDef({ tw, th ->
        ShapeSize(max(tw + 2 * PAD_X, 64.0), th + 2 * PAD_Y + 8, 4.0)
    }, { w, h, a, _ ->
        val rx = w / 2
        val ry = h / 2
        // The tab is 40 % of the width but never wider than 48, then slopes 8 down to the body's
        // top.
        val tab = min(w * 0.4, 48.0)
        path(
            "M${num(-rx)},${num(-ry)}H${num(-rx + tab)}L${num(-rx + tab + 8)},${num(-ry + 8)}" +
                "H${num(rx)}V${num(ry)}H${num(-rx)}Z", a,
        )
    }),

    "bucket" to ShapeDef(padded(20.0, 10.0, 3.0), { w, h, a, l ->
        // A rim at the top and a body tapering toward a curved foot.
        val rx = w / 2
        // The rim is a fixed ellipse 5 deep; the foot narrows by h/6 each side, whose middle gives
        // the h/12 side inset.
        val ry = 5.0
        val top = -h / 2 + ry
        val bot = h / 2 - ry
        val taper = h / 6
        path(
            "M${num(-rx)},${num(top)}A${num(rx)},${num(ry)} 0 0 1 ${num(rx)},${num(top)}" +
                "L${num(rx - taper)},${num(bot)}A${num(rx - taper)},${num(ry)} 0 0 1 " +
                "${num(-rx + taper)},${num(bot)}Z", a,
        ) + "<path d=\"M${num(-rx)},${num(top)}A${num(rx)},${num(ry)} 0 0 0 ${num(rx)},${num(top)}\"" +
            " fill=\"none\"$l/>"
    }, inset = { _, h, side, _ -> if (side.odd()) h / 12 else 0.0 }),

    "console" to ShapeDef({ tw, th ->
        val w = max(tw + 2 * PAD_X, 72.0)
        // The width has a floor of 72; the height gains 12 for the title bar, and the label moves
        // down 6 to stay centred below it.
        ShapeSize(w, th + 2 * PAD_Y + 12, 6.0)
    }, { w, h, a, l ->
        // A title bar holding a prompt chevron and a cursor.
        buildString {
            append(rect(w, h, a.rounded()))
            // This path's d attribute is left open; the next two appends continue it and only the
            // last closes the element, so they must stay in this order.
            append("<path d=\"M${num(-w / 2)},${num(-h / 2 + 12)}H${num(w / 2)}")
            // A chevron 3 wide and 5 tall, 7 in from the left inside the 12-high bar.
            append("M${num(-w / 2 + 7)},${num(-h / 2 + 4)}l3,2.5l-3,2.5")
            append("M${num(-w / 2 + 13)},${num(-h / 2 + 9)}h4\" fill=\"none\"$l/>")
        }
    }, span = flat),

    "browser" to ShapeDef({ tw, th ->
        val w = max(tw + 2 * PAD_X, 72.0)
        ShapeSize(w, th + 2 * PAD_Y + 12, 6.0)
    }, { w, h, a, l ->
        val top = -h / 2
        // The title bar is the top 12; the three dots sit 7 apart on its centre line at top + 6.
        buildString {
            append(rect(w, h, a.rounded()))
            append("<path d=\"M${num(-w / 2)},${num(top + 12)}H${num(w / 2)}\" fill=\"none\"$l/>")
            for (k in 0..2) append(
                "<circle cx=\"${num(-w / 2 + 8 + 7 * k)}\" cy=\"${num(top + 6)}\" r=\"1.5\"" +
                    " fill=\"none\"$l/>"
            )
        }
    }, span = flat),

    "person" to ShapeDef({ tw, th ->
        ShapeSize(max(tw + 2 * PAD_X, 56.0), th + 2 * PAD_Y + 26, 13.0)
    }, { w, h, a, _ ->
        val top = -h / 2
        "<rect x=\"${num(-w / 2)}\" y=\"${num(top + 26)}\" width=\"${num(w)}\" height=\"${num(h - 26)}\"" +
            " rx=\"12\"$a/><circle cy=\"${num(top + 14)}\" r=\"13\"$a/>"
    }),

    "bang" to ShapeDef(padded(28.0, 24.0, 0.0), { w, h, a, _ ->
        val n = 14
        // Holds 2n points as x,y pairs, 56 values for n = 14.
        val p = DoubleArray(2 * 2 * n) { i ->
            // Alternating full and 0.82 radius around the ellipse; even points are the long spikes.
            val k = i / 2
            // k is the point index; the angle starts at −90°, the top in SVG's downward y, and
            // goes once around in 28 steps.
            val ang = PI * k / n - PI / 2
            // Even points keep the full radius and odd ones drop to 0.82, so the outline zigzags
            // into spikes.
            val scale = if (k % 2 == 0) 1.0 else 0.82
            (if (i % 2 == 0) cos(ang) * (w / 2) else sin(ang) * (h / 2)) * scale
        }
        // The array is spread into poly's vararg, which reads it back as x,y pairs.
        poly(*p, a = a)
    }, inset = { _, _, _, _ -> 3.0 }),

    "cloud" to ShapeDef(padded(32.0, 24.0, 0.0), { w, h, a, _ ->
        val rx = w / 2
        val ry = h / 2
        // The end lobes use 0.55 of the half-height as radius; the body is arcs from bottom left
        // to bottom right, closed by a flat base.
        val r = ry * 0.55
        path(
            "M${num(-rx + r)},${num(ry)}" +
                "A${num(r)},${num(r)} 0 0 1 ${num(-rx + r * 0.6)},${num(-ry * 0.1)}" +
                "A${num(rx * 0.42)},${num(ry * 0.7)} 0 0 1 ${num(-rx * 0.1)},${num(-ry * 0.72)}" +
                "A${num(rx * 0.4)},${num(ry * 0.62)} 0 0 1 ${num(rx * 0.62)},${num(-ry * 0.42)}" +
                "A${num(r * 1.05)},${num(r * 1.05)} 0 0 1 ${num(rx - r)},${num(ry)}Z", a,
        )
    }, inset = { _, _, side, _ -> if (side.odd()) 2.0 else 1.0 }),

    "brace" to ShapeDef(padded(12.0, 0.0, 0.0), { w, h, _, l ->
        rect(w, h, " fill=\"none\" stroke=\"none\"") + brace(-w / 2 + 12, h, -1.0, l)
    }, bare = true),
    "brace-r" to ShapeDef(padded(12.0, 0.0, 0.0), { w, h, _, l ->
        rect(w, h, " fill=\"none\" stroke=\"none\"") + brace(w / 2 - 12, h, 1.0, l)
    }, bare = true),
    "braces" to ShapeDef(padded(24.0, 0.0, 0.0), { w, h, _, l ->
        rect(w, h, " fill=\"none\" stroke=\"none\"") + brace(-w / 2 + 12, h, -1.0, l) +
            brace(w / 2 - 12, h, 1.0, l)
    }, bare = true),

    "bolt" to ShapeDef(fixed(36.0, 56.0), { w, h, a, _ ->
        // A lightning bolt: two slanted halves offset at the middle.
        poly(
            w * 0.15, -h / 2,
            -w / 2, h * 0.08,
            -w * 0.05, h * 0.08,
            -w * 0.15, h / 2,
            w / 2, -h * 0.08,
            w * 0.05, -h * 0.08,
            a = a,
        )
    }, inset = { w, _, side, _ -> if (side.odd()) w / 4 else 0.0 }, noLabel = true),

    "lin-cyl" to ShapeDef({ tw, th ->
        val w = max(tw + 2 * PAD_X, 56.0)
        val ry = min(12.0, max(6.0, w / 14))
        // Eight more than the cylinder in height and 4 more in label drop, for the second rim line
        // under the top.
        ShapeSize(w, th + 2 * PAD_Y + 2 * ry + 8, ry / 2 + 4)
    }, { w, h, a, l ->
        val rx = w / 2
        val ry = min(12.0, max(6.0, w / 14))
        val top = -h / 2 + ry
        val bot = h / 2 - ry
        // Draws the front edge of a rim at y; it is used at top and at top + 8.
        val arc = { y: Double -> "M${num(-rx)},${num(y)}A${num(rx)},${num(ry)} 0 0 0 ${num(rx)},${num(y)}" }
        path(
            "M${num(-rx)},${num(top)}A${num(rx)},${num(ry)} 0 0 1 ${num(rx)},${num(top)}" +
                "V${num(bot)}A${num(rx)},${num(ry)} 0 0 1 ${num(-rx)},${num(bot)}Z", a,
        ) + "<path d=\"${arc(top)}${arc(top + 8)}\" fill=\"none\"$l/>"
    }, inset = capInset, span = { w, h, sideways ->
        if (sideways) h - 2 * PAD_Y - 20 else w * 0.6
    }),

    "curv-trap" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        // Adds 0.6h, which is the curved end's depth k = 0.3h on each side.
        ShapeSize(tw + 2 * PAD_X + h * 0.6, h, 0.0)
    }, { w, h, a, _ ->
        val rx = w / 2
        val ry = h / 2
        // The left end comes to a point at mid-height and the right end is a half-ellipse k wide.
        val k = h * 0.3
        path(
            "M${num(-rx + k)},${num(-ry)}H${num(rx - k)}" +
                "A${num(k)},${num(ry)} 0 0 1 ${num(rx - k)},${num(ry)}" +
                "H${num(-rx + k)}L${num(-rx)},0Z", a,
        )
    }),

    "docs" to ShapeDef(padded(8.0, 18.0, -1.0), { w, h, a, _ ->
        buildString {
            for (k in 0..2) {
                // k = 0, 1, 2 shift by (4,−4), (0,0) and (−4,4), so each sheet 8 smaller stays in
                // the box and the bottom-left one is drawn last, on top.
                append("<g transform=\"translate(${(1 - k) * 4},${(k - 1) * 4})\">")
                append(wave(w - 8, h - 8, a))
                append("</g>")
            }
        }
    }, inset = { _, _, side, _ -> if (side == 2) 10.0 else 0.0 }),

    "bow-rect" to ShapeDef({ tw, th ->
        val h = th + 2 * PAD_Y
        ShapeSize(tw + 2 * PAD_X + h * 0.4, h, 0.0)
    }, { w, h, a, _ ->
        // The left edge bows out to the box, the right edge bows in.
        val rx = w / 2
        val ry = h / 2
        // k is how far both curved sides reach; the right side's deepest point, h × 0.2 in at
        // mid-height, is the side 1 inset.
        val k = h * 0.2
        path(
            "M${num(-rx + k)},${num(-ry)}H${num(rx)}" +
                "A${num(k)},${num(ry)} 0 0 0 ${num(rx)},${num(ry)}" +
                "H${num(-rx + k)}A${num(k)},${num(ry)} 0 0 1 ${num(-rx + k)},${num(-ry)}Z", a,
        )
    }, inset = { _, h, side, _ -> if (side == 1) h * 0.2 else 0.0 }),

    "tag-rect" to ShapeDef(box, { w, h, a, l ->
        rect(w, h, a.rounded()) +
            "<path d=\"M${num(w / 2 - 12)},${num(h / 2)}" +
            "L${num(w / 2)},${num(h / 2 - 12)}\" fill=\"none\"$l/>"
    }, span = flat),

    "tag-doc" to ShapeDef(padded(0.0, 10.0, -5.0), { w, h, a, l ->
        "${wave(w, h, a)}<path d=\"M${num(w / 2 - 12)},${num(h / 2 - 14)}" +
            "L${num(w / 2)},${num(h / 2 - 26)}\" fill=\"none\"$l/>"
    }, inset = { _, _, side, _ -> if (side == 2) 10.0 else 0.0 }),

    "lin-doc" to ShapeDef(padded(8.0, 10.0, -5.0), { w, h, a, l ->
        "${wave(w, h, a)}<path d=\"M${num(-w / 2 + 8)},${num(-h / 2)}" +
            "V${num(h / 2 - 6)}\" fill=\"none\"$l/>"
    }, inset = { _, _, side, _ -> if (side == 2) 10.0 else 0.0 }),

    "collapsedGroup" to ShapeDef(padded(8.0, 8.0, -2.0), { w, h, a, _ ->
        // A second panel peeks out below the first, like a stack.
        "<rect x=\"${num(-w / 2 + 6)}\" y=\"${num(-h / 2 + 8)}\" width=\"${num(w - 12)}\" " +
            "height=\"${num(h - 8)}\"${a.rounded()}/>" +
            "<rect x=\"${num(-w / 2)}\" y=\"${num(-h / 2)}\" width=\"${num(w)}\" " +
            "height=\"${num(h - 4)}\"${a.rounded()}/>"
    }),
)

/**
 * Where two entries share a name, toMap keeps the later one.
 */
private val BY_NAME: Map<String, ShapeDef> = SHAPES.toMap()

/** The rectangle a name that is not a shape falls back to. */
private val FALLBACK = BY_NAME.getValue("rect")

/** A span for shapes whose top and bottom are cut back by [cut] of the height at each end; none sideways. */
private fun flatAcross(cut: (Double) -> Double): (Double, Double, Boolean) -> Double =
    { w, h, sideways -> if (sideways) 0.0 else w - 2 * cut(h) - 2 * CORNER }

/** How far an elliptical side of half-length [half] and depth [depth] falls back at offset [t] from its middle. */
private fun bulge(t: Double, half: Double, depth: Double): Double =
    depth * (1 - sqrt(1 - min(1.0, abs(t) / half).let { it * it }))

/**
 * Tests the low bit, so sides 1 and 3, the left and right, are odd.
 */
private fun Int.odd() = and(1) != 0

/** A symbol of fixed size, whatever its label. */
private fun fixed(w: Double, h: Double): (Double, Double) -> ShapeSize =
    { _, _ -> ShapeSize(w, h, 0.0) }

/**
 * Sizes a triangle with its apex up or, when flipped, its point down.
 */
private fun triSize(tw: Double, th: Double, flip: Boolean): ShapeSize {
    // Wide enough that the label fits between the slanted sides; the label sits low, toward the base.
    val w = max(1.6 * tw + 40, 80.0)
    // The width at depth y below the apex is w·y/h, so the label of width tw + 8 fits from y =
    // h(tw + 8)/w down to the base; setting that band to th + 10 gives h. As w ≥ 1.6tw + 40
    // exceeds tw + 8 for any tw ≥ 0, the divisor stays positive. Example: tw = 50, th = 20 gives w
    // = 120 and h ≈ 58.06.
    val h = (th + 10) / (1 - (tw + 8) / w)
    // Centres the label 10 above the base: in the example, 29.03 − 10 − 10 ≈ 9.03. The flipped
    // shape negates it, moving the label up toward the wide top.
    val drop = h / 2 - 10 - th / 2
    return ShapeSize(w, h, if (flip) -drop else drop)
}

private fun path(d: String, a: String) = "<path d=\"$d\"$a/>"

/**
 * Needs an even count of numbers read as x,y pairs; an odd count would read past the array's end.
 */
private fun poly(
    vararg p: Double,
    a: String,
): String =
    buildString {
        for (i in p.indices step 2) {
            if (i != 0) append(' ')
            append(num(p[i]))
            append(',')
            append(num(p[i + 1]))
        }
    }.let { "<polygon points=\"$it\"$a/>" }

/**
 * The box is centred on the origin; rx is written ahead of a.
 */
private fun rect(
    w: Double,
    h: Double,
    a: String,
    rx: String = "",
): String =
    "<rect x=\"${num(-w / 2)}\" y=\"${num(-h / 2)}\" width=\"${num(w)}\" height=\"${num(h)}\"$rx$a/>"

/** A size grown by the node padding plus [extraW] and [extraH], with the label moved down by [dy]. */
private fun padded(extraW: Double, extraH: Double, dy: Double): (Double, Double) -> ShapeSize =
    { tw, th -> ShapeSize(tw + 2 * PAD_X + extraW, th + 2 * PAD_Y + extraH, dy) }

private fun brace(
    x: Double,
    h: Double,
    dir: Double,
    line: String,
): String {
    // A curly brace over the full height at [x], its middle point turned toward [dir].
    val y = h / 2
    // Each curl is 6 across toward dir, so the middle tip sits 12 from x; the left brace at −w/2 +
    // 12 with dir −1 reaches −w/2 exactly.
    val k = 6 * dir
    // The runs between the curls go from −y + 6 to −6 and from 6 to y − 6, so they only run
    // downward when h is at least 24.
    return "<path d=\"M${num(x)},${num(-y)}q${num(k)},0 ${num(k)},6V-6q0,6 ${num(k)},6" +
        "q${num(-k)},0 ${num(-k)},6V${num(y - 6)}q0,6 ${num(-k)},6\" fill=\"none\"$line/>"
}

/** A box with a wavy bottom edge, the document shape. */
private fun wave(
    w: Double,
    h: Double,
    a: String,
): String {
    val left = -w / 2
    val top = -h / 2
    // The wavy bottom's baseline sits 10 above the box base, the 10 that the doc shapes inset side
    // 2 by.
    val bot = h / 2 - 10
    val q = w / 4
    // From the bottom right, a crest toward q and then a reflected trough carry the edge back to
    // the left side before closing.
    return "<path d=\"M${num(left)},${num(top)}H${num(-left)}V${num(bot)}" +
        "q${num(-q)},-12 ${num(-2 * q)},0t${num(-2 * q)},0Z\"$a/>"
}

/** The laid-out size of [shape] around a label of [tw] × [th], and the label's vertical offset. */
fun shapeSize(
    shape: String,
    tw: Double,
    th: Double,
): ShapeSize {
    // Names not in the table are sized as the rectangle.
    val def = BY_NAME[shape] ?: FALLBACK
    return def.size(tw, th)
}

/** The SVG of [shape] at [w] × [h] about the origin; [a] styles the body, [line] the extra strokes. */
fun drawShape(
    shape: String,
    w: Double,
    h: Double,
    a: String,
    line: String,
): String {
    // Names not in the table are drawn as the rectangle, matching shapeSize.
    val def = BY_NAME[shape] ?: FALLBACK
    return def.draw(w, h, a, line)
}

/** How far a shape stands off the laid-out box along [side] at offset [t] from its centre — zero
 *  where the path reaches the side's edge. */
fun shapeInset(
    shape: String,
    w: Double,
    h: Double,
    side: Int,
    t: Double = 0.0,
): Double {
    // No fallback here: an unknown name, or a shape without an inset, stands off by 0.
    val inset = BY_NAME[shape]?.inset
    return if (inset != null) inset(w, h, side, t) else 0.0
}

/** The length of the shape's flat side, across when not [sideways] and down otherwise; never negative. */
fun shapeSpan(
    shape: String,
    w: Double,
    h: Double,
    sideways: Boolean,
): Double {
    val span = BY_NAME[shape]?.span
    // Clamps at zero; for example, flat on a box 20 wide gives −4, returned as 0.
    return max(0.0, if (span != null) span(w, h, sideways) else 0.0)
}

/** Whether the shape carries a label. */
fun shapeHasLabel(shape: String): Boolean = BY_NAME[shape]?.noLabel != true

/** Whether the shape takes the node fill. */
fun shapeFilled(shape: String): Boolean = BY_NAME[shape]?.bare != true

/** Which side of the laid-out box [c] an edge's endpoint at [at] in [route] is on: 0 above, 1
 *  right, 2 below, 3 left, -1 off the boundary. */
fun endSide(
    route: List<Double>,
    at: Int,
    c: CNode,
): Int {
    // route is a flat list of x,y pairs, so at must index an x. The node's x and y are its centre,
    // measured against half its size.
    val dx = route[at] - c.x
    val dy = route[at + 1] - c.y
    return when {
        // Top and bottom are tested first, so an endpoint within 0.5 of a corner counts as above
        // or below.
        abs(abs(dy) - c.h / 2) < 0.5 -> if (dy < 0) 0 else 2
        abs(abs(dx) - c.w / 2) < 0.5 -> if (dx < 0) 3 else 1
        else -> -1
    }
}

/** Moves the endpoint at [at] in [route] from the laid-out box of [c] onto the outline of [view]'s
 *  shape, along the side it sits on. */
fun insetRoute(
    route: MutableList<Double>,
    at: Int,
    view: ShapeView,
    c: CNode,
) {
    // Group nodes keep their endpoints on the box.
    if (c.isGroup) return
    val side = endSide(route, at, c)
    // An endpoint off the box's boundary stays where it is.
    if (side == 0 || side == 2) {
        // The drawn shape may be smaller than the laid-out box; adding half the height difference
        // covers that gap. For c.h = 60, view.h = 50 and an inset of 3, out = 3 + 5 = 8.
        val out = shapeInset(view.shape, view.w, view.h, side, route[at] - c.x) + (c.h - view.h) / 2
        // The endpoint moves toward the centre: down on the top side and up on the bottom side.
        route[at + 1] += if (side == 0) out else -out
    } else if (side >= 0) {
        // For the left and right sides, t is the vertical offset, and the width difference is
        // added in the same way.
        val out = shapeInset(view.shape, view.w, view.h, side, route[at + 1] - c.y) + (c.w - view.w) / 2
        // Left endpoints move right and right endpoints move left, both toward the centre.
        route[at] += if (side == 3) out else -out
    }
}
