package pele.diagrams.sequence

import kotlin.math.max
import pele.js.jsStr
import pele.svg.labelSvg
import pele.svg.num
import pele.text.Label

/** Horizontal breathing room around an actor's label. */
private const val PAD_X = 16.0

/** Vertical air above and below an actor's label. */
private const val PAD_Y = 10.0

/** Square extent of a figure glyph (actor, database). */
private const val GLYPH = 34.0

/** Gap between a figure's base and the label under it. */
private const val GLYPH_GAP = 4.0

/** Back-panel offset for the paper-stack actors (collections). */
private const val STACK = 5.0

/**
 * Horizontal radius of a queue's rounded end caps; both caps together add twice this to the width.
 */
private const val CAP = 6.0
private const val SHAPE = " fill=\"var(--_s)\" stroke=\"var(--_b)\""
private const val LINE = " fill=\"none\" stroke=\"var(--_b)\""

/** Actor declaration keywords → kind. Unknown names fall back to a plain participant box. */
private val KINDS = setOf(
    "participant",
    "actor",
    "boundary",
    "control",
    "entity",
    "database",
    "collections",
    "queue",
)

/** Figure actors — special glyph + label under, no enclosing box. */
private val FIGURES = setOf("actor", "boundary", "control", "entity", "database")

/**
 * Any unrecognised keyword renders as a plain participant box.
 */
fun actorKind(type: String): String = if (type in KINDS) type else "participant"

fun isFigure(kind: String): Boolean = kind in FIGURES

/** Intrinsic box size for an actor; `minW`/`minH` are lower bounds for boxed kinds. */
fun actorSize(
    kind: String,
    label: Label,
    minW: Double,
    minH: Double,
    paddingX: Double = PAD_X,
): ActorSize =
    when {
        // Figures ignore minW and minH; width is at least 40, and the label gap is only added when
        // the label has height.
        isFigure(kind) -> ActorSize(
            max(40.0, label.width + 8.0),
            GLYPH + (if (label.height > 0) GLYPH_GAP + label.height else 0.0),
        )
        else -> {
            // The collections back sheet extends the actor right and down; queue adds room for its end caps.
            val extra = if (kind == "collections") STACK else (if (kind == "queue") CAP * 2.0 else 0.0)
            // For a 30-wide label with default padding and collections, width is max(minW, 62) +
            // 5.
            ActorSize(
                max(minW, label.width + 2.0 * paddingX) + extra,
                max(minH, label.height + 2.0 * PAD_Y) + (if (kind == "collections") STACK else 0.0),
            )
        }
    }

private fun figure(
    kind: String,
    cx: Double,
    top: Double,
): String {
    val x = num(cx)
    // Glyph coordinates below are offsets from the top edge, within the 34-unit glyph square.
    val y = { dy: Double -> num(top + dy) }
    return when (kind) {
        "actor" -> "<circle cx=\"$x\" cy=\"${y(7.0)}\" r=\"6\" fill=\"var(--_s)\" stroke=\"var(--_b)\"/>" +
            "<path d=\"M$x,${y(13.0)}V${y(24.0)}M${num(cx - 10)},${y(17.0)}H${num(cx + 10)}" +
            "M${num(cx - 8)},${y(34.0)}L$x,${y(24.0)}L${num(cx + 8)},${y(34.0)}\"$LINE/>"
        "entity" -> "<circle cx=\"$x\" cy=\"${y(15.0)}\" r=\"11\"$SHAPE/>" +
            "<path d=\"M${num(cx - 11)},${y(30.0)}H${num(cx + 11)}\"$LINE/>"
        "boundary" -> {
            "<path d=\"M${num(cx - 19)},${y(6.0)}V${y(28.0)}M${num(cx - 19)},${y(17.0)}H${num(cx - 8)}\"$LINE/>" +
                "<circle cx=\"${num(cx + 3)}\" cy=\"${y(17.0)}\" r=\"11\"$SHAPE/>"
        }
        "control" -> {
            "<circle cx=\"$x\" cy=\"${y(21.0)}\" r=\"11\"$SHAPE/><path d=\"M${num(cx + 5)},${y(5.0)}L${num(
                cx - 1,
            )},${y(10.0)}L${num(cx + 5)},${y(15.0)}\"$LINE/>"
        }
        // database
        else -> {
            // Cylinder: filled body, then the near half of the top rim as a separate stroke.
            val left = num(cx - 14)
            // Rim arcs use radii 14 and 5, matching the 28-unit body width.
            val right = num(cx + 14)
            "<path d=\"M$left,${y(7.0)}V${y(27.0)}A14,5 0 0 0 $right,${y(27.0)}V${y(7.0)}A14,5 0 0 0 $left,${y(7.0)}" +
                "Z\" fill=\"var(--_s)\" stroke=\"var(--_b)\"/>" +
                "<path d=\"M$left,${y(7.0)}A14,5 0 0 0 $right,${y(7.0)}\"$LINE/>"
        }
    }
}

/** Actor glyph + label. `top` is the glyph's top edge for figures, the box's for the rest. */
fun drawActor(
    kind: String,
    cx: Double,
    top: Double,
    size: ActorSize,
    label: Label,
    icons: ((String) -> String)?,
    ink: String = "",
): String {
    val w = size.w
    val h = size.h
    val labelAttrs = " class=\"pele-label\""
    // Collections is checked before figures and boxes because its size already includes the stack
    // offset on both axes.
    if (kind == "collections") {
        // Paper stack: a back sheet offset up and to the right of the front one.
        val bw = w - STACK
        // Each sheet is the full size minus the offset, so the two together span exactly w by h.
        val bh = h - STACK
        val left = cx - w / 2.0
        return "<rect x=\"${num(left + STACK)}\" y=\"${num(top)}\" width=\"${num(bw)}\" height=\"${num(bh)}\"$SHAPE style=\"rx:var(--_r)\"/>" +
            "<rect x=\"${num(left)}\" y=\"${num(top + STACK)}\" width=\"${num(bw)}\" height=\"${num(bh)}\"$SHAPE style=\"rx:var(--_r)\"/>" +
            labelSvg(label, left + bw / 2.0, top + STACK + bh / 2.0, labelAttrs, icons)
    }
    if (isFigure(kind)) {
        // The label centre sits below the glyph and gap; only figures receive ink on their label.
        return figure(kind, cx, top) + labelSvg(label, cx, top + GLYPH + GLYPH_GAP + label.height / 2.0, labelAttrs + ink, icons)
    }
    val left = cx - w / 2.0
    return when (kind) {
        "queue" -> {
            // The right cap's start, so the outline plus the cap fits inside w.
            val right = left + w - CAP
            "<path d=\"M${num(left + CAP)},${num(top)}H${num(right)}A${CAP.jsStr()},${num(h / 2.0)} 0 0 1 ${num(right)},${num(
                top + h,
            )}" +
                "H${num(left + CAP)}A${CAP.jsStr()},${num(h / 2.0)} 0 0 1 ${num(left + CAP)},${num(top)}Z\"$SHAPE/>" +
                "<path d=\"M${num(right)},${num(top)}A${CAP.jsStr()},${num(h / 2.0)} 0 0 0 ${num(right)},${num(top + h)}\"$LINE/>" +
                labelSvg(label, cx - CAP / 2.0, top + h / 2.0, labelAttrs, icons)
        }
        else -> "<rect x=\"${num(left)}\" y=\"${num(top)}\" width=\"${num(w)}\" height=\"${num(h)}\"" +
            "$SHAPE style=\"rx:var(--_r)\"/>" +
            labelSvg(label, cx, top + h / 2.0, labelAttrs, icons)
    }
}
